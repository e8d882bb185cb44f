/*
 * Starts the example host for registered member 100001 and checks its first screen: the account
 * picker with two accounts, checking selected and savings second, and the take-photos button
 * shown. The host is stopped only once every assertion has passed.
 */
package com.alvetec.rdcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.stubs.DepositServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DepositScreenTest {
    @Test
    public void hostShowsAccountPickerAndFirstItem() {
        // Registered status is what makes the take-photos button appear; RegistrationTest shows it
        // is absent while the member is unregistered.
        ExampleHostActivity.server().member("100001").status = DepositServer.Registration.REGISTERED;
        ActivityController<ExampleHostActivity> host = Host.start();
        ExampleHostActivity activity = host.get();

        Spinner picker = activity.findViewById(R.id.pickerAccount);
        assertEquals(2, picker.getAdapter().getCount());
        assertEquals("Checking ...7801", ((DepositAccount) picker.getSelectedItem()).accountTitle);
        assertEquals("Savings ...7802", ((DepositAccount) picker.getAdapter().getItem(1)).accountTitle);
        assertTrue(activity.findViewById(R.id.buttonTakePhotos).isShown());
        Host.stop(host);
    }
}
