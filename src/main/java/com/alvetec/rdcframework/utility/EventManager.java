/*
 * Defines the user actions the deposit flow can report, each with a dotted string id, and
 * broadcasts them to the app. sendUserEventNotification wraps the enum constant in an Intent with
 * a fixed action, so any receiver registered for that action gets it under the "eventType" extra.
 * The application context comes from the DepositModel singleton at send time.
 */
package com.alvetec.rdcframework.utility;

import android.content.Context;
import android.content.Intent;

import com.alvetec.rdcframework.model.DepositModel;

import java.util.HashMap;
import java.util.Map;

public class EventManager {

    /**
     * Ids group sub-actions under a common prefix, such as the front, back, cancel, accept and
     * delete steps of taking photos.
     */
    public enum RDCUserEvents {
        selectAccount("rdc.selectAccount"),
        takePhotos("rdc.takePhotos"),
        takePhotosFront("rdc.takePhotos.front"),
        takePhotosBack("rdc.takePhotos.back"),
        takePhotosCancel("rdc.takePhotos.cancel"),
        takePhotosAccept("rdc.takePhotos.accept"),
        takePhotosDelete("rdc.takePhotos.delete"),
        setCameraModeAutomatic("rdc.setCameraMode.automatic"),
        setCameraModeManual("rdc.setCameraMode.manual"),
        setCameraFlashOn("rdc.setCameraFlash.on"),
        setCameraFlashOff("rdc.setCameraFlash.off"),
        setCameraFlashAuto("rdc.setCameraFlash.auto"),
        viewCameraInstructionFront("rdc.viewFrontInstruction"),
        viewCameraInstructionBack("rdc.viewBackInstruction"),
        viewCameraPreview("rdc.viewCameraPreview"),
        setFrontInstructionDoNotShowOn("rdc.setFrontInstructionDoNotShow.on"),
        setFrontInstructionDoNotShowOff("rdc.setFrontInstructionDoNotShow.off"),
        setBackInstructionDoNotShowOn("rdc.setBackInstructionDoNotShow.on"),
        setBackInstructionDoNotShowOff("rdc.setBackInstructionDoNotShow.off"),
        deleteItem("rdc.deleteItem"),
        viewItemErrors("rdc.viewItemErrors"),
        addItem("rdc.addItem"),
        submitDeposit("rdc.submitDeposit"),
        submitDepositCancel("rdc.submitDeposit.cancel"),
        viewTerms("rdc.viewTerms"),
        viewTermsAccept("rdc.viewTerms.accept"),
        viewTermsDecline("rdc.viewTerms.decline"),
        viewHistory("rdc.viewHistory"),
        viewHistoryItem("rdc.viewHistoryItem"),
        deleteHistoryItem("rdc.deleteHistoryItem"),
        deleteUndoHistoryItem("rdc.deleteUndoHistoryItem");

        private final String eventId;

        RDCUserEvents(String eventId){
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }

        /**
         * Built once when the enum class loads, with one entry per constant keyed by its string
         * id.
         */
        private static final Map map = new HashMap();

        static {
            for(RDCUserEvents userEvent : RDCUserEvents.values()) {
                map.put(userEvent.eventId, userEvent);
            }
        }
    }

    public static void sendUserEventNotification(RDCUserEvents userEvent) {
        try {
            Intent intent = new Intent("com.alvetec.deposit.UserEventNotification");
            // The enum constant itself is the extra, passed as a Serializable, so receivers read
            // it back as an RDCUserEvents value rather than a string.
            intent.putExtra("eventType", userEvent);
            Context appContext = DepositModel.sharedInstance().getApplicationContext();
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
