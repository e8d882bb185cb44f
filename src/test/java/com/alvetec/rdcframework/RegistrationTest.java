package com.alvetec.rdcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alvetec.rdcframework.activities.DepositFragment;
import com.alvetec.rdcframework.activities.RegistrationActivity;
import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.stubs.AndroidKeyStoreProvider;
import com.alvetec.stubs.DepositServer;
import com.alvetec.stubs.DepositServer.Registration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The registration jobs: the account row's states, the terms screen and the account payload. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final long HELD_ID = 900;

    @After
    public void resetMembers() {
        for (String id : new String[] {"100001", "100002"}) {
            DepositServer.Member member = ExampleHostActivity.server().member(id);
            member.status = Registration.UNREGISTERED;
            member.depositLimit = 5000.00;
            member.history.removeIf(deposit -> deposit.id == HELD_ID);
        }
        // A test that failed half way leaves the library set up for its host.
        RDCFramework.releaseAll();
        Host.settle();
    }

    @Test
    public void accountRowShowsServerStateAndSelectingAnotherAccountQueriesIt() {
        // Checking is registered with a 3000 limit and one held deposit, and savings is pending.
        DepositServer.Member checking = member("100001", Registration.REGISTERED);
        checking.depositLimit = 3000.00;
        DepositServer.Deposit held = new DepositServer.Deposit(HELD_ID, "1234567801", "test");
        held.status = DepositServer.HELD_FOR_REVIEW;
        checking.history.add(held);
        member("100002", Registration.PENDING);
        ActivityController<ExampleHostActivity> host = Host.start();
        Activity activity = host.get();

        TextView limit = activity.findViewById(R.id.labelDepositLimit);
        assertTrue(limit.isShown());
        // The limit is formatted with thousands grouping, so 3000.00 shows as $3,000.00.
        assertEquals("Deposit limit: $3,000.00", limit.getText().toString());
        // A registered member sees the limit instead of a status label.
        assertFalse(activity.findViewById(R.id.labelRegistrationStatus).isShown());
        TextView badge = menu(activity).findItem(1101).getActionView().findViewById(R.id.bubble);
        // The badge on item 1101 shows the member's count of deposits held for review.
        assertEquals(String.valueOf(checking.heldForReview()), badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        ((Spinner) activity.findViewById(R.id.pickerAccount)).setSelection(1);
        Host.settle();
        assertEquals("Savings ...7802", DepositModel.sharedInstance().getCurrentAccount().getValue().accountTitle);
        assertEquals(RDCRegistrationStatus.PENDING, DepositModel.sharedInstance().registrationStatus);
        assertEquals(activity.getString(R.string.rdc_deposit_reg_pending), statusLabel(activity));
        assertFalse(activity.findViewById(R.id.labelDepositLimit).isShown());
        // A pending member gets no item 1101 in the menu.
        assertNull(menu(activity).findItem(1101));
        Host.stop(host);
    }

    @Test
    public void unregisteredMemberSeesTheTermsAndAccepts() throws Exception {
        member("100001", Registration.UNREGISTERED);
        termsShown(false);          // a fresh process: the terms open by themselves once
        ActivityController<ExampleHostActivity> host = Host.start();
        assertEquals(host.get().getString(R.string.rdc_deposit_unregistered), statusLabel(host.get()));
        // The take-photos view does not exist at all for an unregistered member, not merely
        // hidden.
        assertNull(host.get().findViewById(R.id.buttonTakePhotos));

        // With tcShown false the terms open on their own, so the next started activity is the
        // terms page.
        ActivityController<RegistrationActivity> terms = openTerms(host);
        assertTrue(page(terms).contains("keep each deposited check for 30 days"));

        // an accept the server refuses is told, and the terms stay to accept again
        DepositAccount account = DepositModel.sharedInstance().getCurrentAccount().getValue();
        String session = account.session;
        // A blank session makes the server refuse the accept; the session is put back before the
        // second tap.
        account.session = "";
        terms.get().findViewById(R.id.rdc_accept_agreement).performClick();
        Host.settle();
        assertFalse(terms.get().isFinishing());
        assertEquals("Invalid data", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The bottom bar with the accept and decline buttons stays shown after the refusal.
        assertTrue(terms.get().findViewById(R.id.bottomBar).isShown());
        account.session = session;
        terms.get().findViewById(R.id.rdc_accept_agreement).performClick();
        Host.settle();

        assertTrue(terms.get().isFinishing());
        assertEquals(Registration.REGISTERED, ExampleHostActivity.server().member("100001").status);
        assertEquals(RDCRegistrationStatus.REGISTERED, DepositModel.sharedInstance().registrationStatus);
        assertTrue(host.get().findViewById(R.id.buttonTakePhotos).isShown());
        // Once registered, the menu has both items, 1101 and 1102.
        assertNotNull(menu(host.get()).findItem(1101));
        assertNotNull(menu(host.get()).findItem(1102));
        terms.pause().stop().destroy();
        Host.stop(host);
    }

    @Test
    public void declineClosesTheTermsWithoutRegistering() throws Exception {
        member("100001", Registration.UNREGISTERED);
        // With tcShown true the terms do not open on their own; tapping the status label opens
        // them instead.
        termsShown(true);
        ActivityController<ExampleHostActivity> host = Host.start();
        host.get().findViewById(R.id.labelRegistrationStatus).performClick();
        ActivityController<RegistrationActivity> terms = openTerms(host);

        terms.get().findViewById(R.id.rdc_decline_agreement).performClick();
        Host.settle();
        assertTrue(terms.get().isFinishing());
        assertEquals(Registration.UNREGISTERED, ExampleHostActivity.server().member("100001").status);
        assertEquals(RDCRegistrationStatus.UNREGISTERED, DepositModel.sharedInstance().registrationStatus);
        terms.pause().stop().destroy();
        Host.stop(host);
    }

    @Test
    public void pendingAndDisabledMembersSeeTheirPages() throws Exception {
        termsShown(true);
        // Each case gives the server status, the status label's string resource and a sentence the
        // page must contain.
        Object[][] cases = {
                {Registration.PENDING, R.string.rdc_deposit_reg_pending, "Your enrollment is waiting for approval."},
                {Registration.DISABLED, R.string.rdc_deposit_reg_disabled, "Mobile deposit is disabled for your membership."}};
        for (Object[] c : cases) {
            member("100001", (Registration) c[0]);
            ActivityController<ExampleHostActivity> host = Host.start();
            assertEquals(host.get().getString((Integer) c[1]), statusLabel(host.get()));
            host.get().findViewById(R.id.iconRegistrationInfo).performClick();
            ActivityController<RegistrationActivity> page = openTerms(host);

            assertTrue(page(page).contains((String) c[2]));
            // These pages show no bottom bar, so there is nothing to accept or decline.
            assertFalse(page.get().findViewById(R.id.bottomBar).isShown());
            page.pause().stop().destroy();
            Host.stop(host);
        }
    }

    @Test
    public void selectedAccountMinusOneRestoresTheLastAccount() throws Exception {
        member("100001", Registration.REGISTERED);
        ActivityController<ExampleHostActivity> host = Host.start();
        ((Spinner) host.get().findViewById(R.id.pickerAccount)).setSelection(1);
        Host.settle();
        Host.stop(host);

        // The app starts again: same accounts, "the last one used".
        Context context = RuntimeEnvironment.getApplication();
        // Sets the library up again as a new app start would: settings first, then the same
        // accounts with selectedAccount -1.
        RDCFramework.setRDCSettings(context, new JSONObject().put("serverURL", ExampleHostActivity.server().url()));
        RDCFramework.setAccounts(context, accounts(-1, account("100001", "1234567801"), account("100002", "1234567802")));
        Host.settle();
        assertEquals("1234567802", DepositModel.sharedInstance().getCurrentAccount().getValue().account);
        RDCFramework.releaseAll();
        Host.settle();
    }

    @Test
    public void payloadWithAnAccountMissingARequiredFieldSetsNoAccounts() throws Exception {
        member("100001", Registration.REGISTERED);
        ActivityController<ExampleHostActivity> host = Host.start();
        // Each required field is removed in turn from the second account; the whole list must come
        // out empty, not just the broken account.
        for (String field : new String[] {"member", "account", "accountType"}) {
            JSONObject broken = account("100003", "1234567803");
            broken.remove(field);
            RDCFramework.setAccounts(host.get(), accounts(0, account("100004", "1234567804"), broken));
            Host.settle();
            assertTrue(field, DepositModel.sharedInstance().getDepositAccounts().getValue().isEmpty());
        }
        Host.stop(host);
    }

    @Test
    public void registrationQueryErrors() throws Exception {
        // The server's InputValidation names the empty MAC: the query and the terms request report an error.
        JSONObject emptyMac = account("100005", "1234567805").put("MAC", "");
        assertEquals("Invalid data", queryError(emptyMac, false));
        assertEquals("Invalid data", queryError(emptyMac, true));
        // Without a MAC the account is not valid: the query is refused before it is sent.
        JSONObject noMac = account("100005", "1234567805");
        noMac.remove("MAC");
        assertEquals("Invalid state", queryError(noMac, false));
    }

    // --- helpers --------------------------------------------------------------------------------

    private static DepositServer.Member member(String id, Registration status) {
        DepositServer.Member member = ExampleHostActivity.server().member(id);
        member.status = status;
        return member;
    }

    /** DepositFragment opens the terms by itself once per process; this sets where that stands. */
    private static void termsShown(boolean shown) throws Exception {
        // tcShown is a private static field, so it is set by reflection with a null target.
        Field field = DepositFragment.class.getDeclaredField("tcShown");
        field.setAccessible(true);
        field.setBoolean(null, shown);
    }

    private static ActivityController<RegistrationActivity> openTerms(ActivityController<ExampleHostActivity> host) {
        // The assertion fails if the next started activity is not the terms screen.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RegistrationActivity> terms = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        Host.settle();
        return terms;
    }

    private static String page(ActivityController<RegistrationActivity> terms) {
        WebView web = terms.get().findViewById(R.id.webView);
        // The page text is the HTML the screen passed to loadDataWithBaseURL, read through the
        // WebView's shadow.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String statusLabel(Activity activity) {
        return ((TextView) activity.findViewById(R.id.labelRegistrationStatus)).getText().toString();
    }

    private static Menu menu(Activity activity) {
        // The toolbar is the first child of the first view under the content root, as in
        // DepositHistoryTest.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((Toolbar) root.getChildAt(0)).getMenu();
    }

    /** Sends a registration query (or terms request) for a lone account and returns the error it reports. */
    private static String queryError(JSONObject account, boolean terms) throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        RDCFramework.setRDCSettings(context, new JSONObject().put("serverURL", ExampleHostActivity.server().url()));
        RDCFramework.setAccounts(context, accounts(0, account));
        Host.settle();
        // An AtomicReference lets the callback store the result; success stores none, so a null
        // result means neither callback ran.
        AtomicReference<String> error = new AtomicReference<>();
        NetworkQueue.NetworkQueueCallback callback = new NetworkQueue.NetworkQueueCallback() {
            @Override public void onSuccess() { error.set("none"); }
            @Override public void onError(Exception exception) { error.set(exception.getMessage()); }
        };
        if (terms)
            NetworkQueue.getInstance().sendRegistrationGetEUA(callback);
        else
            NetworkQueue.getInstance().sendRegistrationQuery(callback);
        Host.settle();
        // The library is released after each query so the next call or test sets it up afresh.
        RDCFramework.releaseAll();
        Host.settle();
        return error.get();
    }

    private static JSONObject accounts(int selected, JSONObject... accounts) throws JSONException {
        // selectedAccount indexes depositAccounts; -1 asks for the last account used.
        return new JSONObject().put("depositAccounts", new JSONArray(Arrays.asList(accounts))).put("selectedAccount", selected);
    }

    private static JSONObject account(String member, String account) throws JSONException {
        // Every field an account carries; session and MAC are built from the member id, so each
        // account's values differ.
        return new JSONObject().put("member", member).put("account", account).put("accountType", 1)
                .put("requestor", "example-host").put("routing", "011000015").put("session", "session-" + member)
                .put("timestamp", 1765500000L).put("MAC", "mac-" + member);
    }
}
