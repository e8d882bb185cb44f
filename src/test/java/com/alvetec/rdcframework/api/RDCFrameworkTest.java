/*
 * Exercises the public RDCFramework calls a host app makes: the keychain, registration status,
 * playground mode, a host picker adapter, button styling, reset, deleteAll, releaseAll and the
 * broadcasts sent to the host. Tests that need the deposit screen go through start, which sets
 * member 100001's registration on the shared deposit server before the example host starts. Tests
 * that only need the context-free calls go through library, which installs the keystore provider
 * and points the library's settings at that server. After each test the member is made
 * unregistered again and releaseAll runs, so a test does not start from the shared model another
 * test left.
 */
package com.alvetec.rdcframework.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.stubs.AndroidKeyStoreProvider;
import com.alvetec.stubs.DepositServer.Registration;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The calls a host app makes on RDCFramework, from the example host against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RDCFrameworkTest {
    /** The host's own account picker: a public (Context, ArrayList) constructor, as the library asks. */
    public static class HostPicker extends ArrayAdapter<DepositAccount> {
        /**
         * Only this (Context, ArrayList) signature is used, because the test hands the class, not
         * an instance, to setPickerAdapter.
         */
        public HostPicker(Context context, ArrayList<DepositAccount> accounts) {
            super(context, android.R.layout.simple_spinner_item, accounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because simple_spinner_item is a layout made of a single TextView.
            TextView view = (TextView) super.getView(position, convertView, parent);
            // The prefix lets the test tell rows built by this adapter from those of the library's
            // own picker.
            view.setText("Host picker: " + getItem(position).accountTitle);
            return view;
        }
    }

    @After
    public void release() {
        // The server is shared by the process, so the status set by start is put back to
        // unregistered for the next test.
        ExampleHostActivity.server().member("100001").status = Registration.UNREGISTERED;
        // Drops the shared model, so the next test gets a new DepositModel from sharedInstance, as
        // the releaseAll test shows.
        RDCFramework.releaseAll();
        Host.settle();
    }

    @Test
    public void keychainRoundTripsEncryptedAcrossARestart() throws Exception {
        Context context = library();
        RDCFramework.setKeychain("host.token", "s3cret");
        RDCFramework.setKeychainData("host.blob", new byte[] {1, 2, 3});
        // The raw preference value must not contain the plaintext, so the keychain writes it to
        // RDCSettings in an encrypted form.
        assertFalse(prefs(context).getString("host.token", "").contains("s3cret"));

        // releaseAll followed by a fresh library setup plays the app restarting; both values must
        // still read back, so the keychain survives what releaseAll drops.
        RDCFramework.releaseAll();      // the app starts again
        library();
        assertEquals("s3cret", RDCFramework.getKeychain("host.token"));
        assertArrayEquals(new byte[] {1, 2, 3}, RDCFramework.getKeychainData("host.blob"));
        // After deletion both the string entry and the byte entry read back as null.
        RDCFramework.deleteKeychain("host.token");
        RDCFramework.deleteKeychain("host.blob");
        assertNull(RDCFramework.getKeychain("host.token"));
        assertNull(RDCFramework.getKeychainData("host.blob"));
    }

    @Test
    public void registrationStatusIsTheServersAnswer() {
        ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
        // The status is the one start put on the server for member 100001.
        assertEquals(RDCRegistrationStatus.REGISTERED, RDCFramework.getRegistrationStatus(host.get()));
        Host.stop(host);
    }

    @Test
    public void playgroundIsRegisteredInTestMode() throws Exception {
        Context context = library();
        // testMode is set false first, so the testMode assertion below can only pass if
        // enablePlayground turned it on.
        RDCFramework.setRDCSettings(context, new JSONObject().put("testMode", false));
        RDCFramework.enablePlayground(context);
        assertEquals(RDCRegistrationStatus.REGISTERED, RDCFramework.getRegistrationStatus(context));
        assertTrue(DepositModel.sharedInstance().testMode);
    }

    @Test
    public void hostsOwnPickerAdapterShowsTheAccounts() throws Exception {
        library();
        // Set before the host starts, so the picker on the deposit screen is built with this
        // adapter.
        RDCFramework.setPickerAdapter(HostPicker.class);
        ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
        Spinner picker = host.get().findViewById(R.id.pickerAccount);
        assertTrue(picker.getAdapter() instanceof HostPicker);
        // The two accounts are those the example host's properties hand over; the first, the
        // checking account, is the selected one.
        assertEquals(2, picker.getAdapter().getCount());
        assertEquals("Host picker: Checking ...7801", ((TextView) picker.getSelectedView()).getText().toString());
        Host.stop(host);
    }

    @Test
    public void buttonStyleCallbackStylesTheScreensButtons() {
        List<String> styled = new ArrayList<>();
        // Records each styled button as the style plus its resource entry name, so the asserts can
        // check which style each button received.
        RDCFramework.setMaterialButtonStyleCallback(new UISchema.MaterialButtonStyleCallback() {
            @Override public void setMaterialButtonOutlinedStyle(Context context, MaterialButton button) {
                styled.add("outlined " + context.getResources().getResourceEntryName(button.getId()));
            }
            @Override public void setMaterialButtonStyle(Context context, MaterialButton button) {
                styled.add("filled " + context.getResources().getResourceEntryName(button.getId()));
            }
        });
        try {
            ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
            // The recorded list is the failure message, showing every button that was styled.
            assertTrue(styled.toString(), styled.contains("outlined buttonTakePhotos"));
            assertTrue(styled.toString(), styled.contains("filled buttonSubmit"));
            Host.stop(host);
        } finally {
            // Cleared even when an assert fails, so later tests in the process do not keep adding
            // to this list.
            RDCFramework.setMaterialButtonStyleCallback(null);
        }
    }

    @Test
    public void resetClearsTheScreenHintsOnly() throws Exception {
        Context context = library();
        // The screen hints reset is expected to remove, cameraMode among them; each is written
        // first so that its absence afterwards is a real change.
        String[] hints = {"settings.deposit.showFrontInstruction", "settings.deposit.showBackInstruction",
                "settings.deposit.showFrontTooltip", "settings.deposit.showBackTooltip",
                "settings.deposit.showAddItemTooltip", "settings.deposit.showErrorDetailsTooltip",
                "settings.deposit.cameraMode"};
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String hint : hints)
            editor.putBoolean(hint, false);
        // commit writes synchronously, so the values are in place before reset runs.
        editor.commit();
        // The keychain stores into the same preferences file, so this entry surviving reset shows
        // that only the hints are removed.
        RDCFramework.setKeychain("host.token", "kept");

        RDCFramework.reset(context);
        for (String hint : hints)
            assertFalse(hint, prefs(context).contains(hint));
        assertEquals("kept", RDCFramework.getKeychain("host.token"));
    }

    @Test
    public void deleteAllEmptiesStoredDepositsAndHistory() {
        ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
        DepositModel model = DepositModel.sharedInstance();
        DepositAccount account = model.getCurrentAccount().getValue();
        // observed attaches a forever observer, since a LiveData may only start updating while it
        // has an active observer and the waits below poll its value.
        LiveData<Deposit> deposit = observed(model.getDepositByMember(account));
        LiveData<List<DepositHistory>> history = observed(model.getDepositHistory(account));
        Host.until(() -> deposit.getValue() != null);
        // A history entry with a set deposit id is inserted by hand so that deleteAll has history
        // to clear.
        DepositHistory past = new DepositHistory(account.member);
        past.depositId = 1001;
        model.insertDepositHistoryList(Collections.singletonList(past));
        Host.until(() -> history.getValue() != null && history.getValue().size() == 1);

        // The host is taken through destroy before deleteAll, which is then called with the
        // destroyed activity as its context.
        host.pause().stop().destroy();
        RDCFramework.deleteAll(host.get());
        // Both must empty: the deposit reads back null while the history becomes an empty list,
        // not null.
        Host.until(() -> deposit.getValue() == null && history.getValue().isEmpty());
    }

    @Test
    public void releaseAllLetsGoOfTheAccountsAndRegistration() {
        ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
        // Taken before the stop so the asserts inspect the instance that was in use, not the new
        // one sharedInstance hands out afterwards.
        DepositModel model = DepositModel.sharedInstance();
        Host.stop(host);        // ends with releaseAll

        // The old instance ends with an unknown status, selected index -1 and no accounts, and
        // sharedInstance now returns a different object.
        assertEquals(RDCRegistrationStatus.UNKNOWN, model.registrationStatus);
        assertEquals(-1, (int) model.getSelectedAccountIndex().getValue());
        assertTrue(model.getDepositAccounts().getValue().isEmpty());
        assertNotSame(model, DepositModel.sharedInstance());
    }

    @Test
    public void registrationAndUserEventBroadcastsReachTheHost() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.alvetec.deposit.RegQueryComplete");
        filter.addAction("com.alvetec.deposit.UserEventNotification");
        // The exported flag is passed explicitly, as recent Android releases require a flag when
        // registering a receiver at run time.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        ActivityController<ExampleHostActivity> host = start(Registration.REGISTERED);
        List<Object> seen = new ArrayList<>();
        // User event broadcasts carry their kind in the eventType extra, while the registration
        // broadcast is known by its action, so each intent is reduced to whichever identifies it.
        for (Intent intent : received)
            seen.add(intent.hasExtra("eventType") ? intent.getSerializableExtra("eventType") : intent.getAction());
        assertTrue(seen.toString(), seen.contains("com.alvetec.deposit.RegQueryComplete"));
        // Selecting the account during start is expected to send the selectAccount user event.
        assertTrue(seen.toString(), seen.contains(EventManager.RDCUserEvents.selectAccount));
        context.unregisterReceiver(receiver);
        Host.stop(host);
    }

    // --- helpers --------------------------------------------------------------------------------

    private static ActivityController<ExampleHostActivity> start(Registration status) {
        // Set before Host.start, so the host finds this status on the server when it starts.
        ExampleHostActivity.server().member("100001").status = status;
        return Host.start();
    }

    /** What a host does before the calls that take no context: the keystore is the device's. */
    private static Context library() throws Exception {
        // Installed before any keychain call, both on the first setup and on the restart in the
        // keychain test, so encryption uses the keystore the device would have.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        // Only serverURL is given, which is enough for the calls that take no context to find the
        // library configured.
        RDCFramework.setRDCSettings(context, new JSONObject().put("serverURL", ExampleHostActivity.server().url()));
        return context;
    }

    private static SharedPreferences prefs(Context context) {
        // The library's own preferences file, opened directly to check what it stored and what
        // reset removed.
        return context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
    }

    private static <T> LiveData<T> observed(LiveData<T> data) {
        // The empty observer is never removed; it only keeps the LiveData active for the rest of
        // the test.
        data.observeForever(value -> { });
        return data;
    }
}
