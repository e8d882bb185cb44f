package com.alvetec.rdcframework;

import static com.alvetec.rdcframework.SubmitDepositTest.confirm;
import static com.alvetec.rdcframework.SubmitDepositTest.fillItem;
import static com.alvetec.rdcframework.SubmitDepositTest.tapSubmit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvetec.rdcframework.activities.DepositHistoryActivity;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.stubs.DepositServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DepositHistoryTest {
    private final DepositServer.Member member = ExampleHostActivity.server().member("100001");
    /**
     * Set by start; a test that fails before calling start leaves it null when stopHost runs.
     */
    private ActivityController<ExampleHostActivity> host;

    @After
    public void stopHost() {
        Host.stop(host);
    }

    @Test
    public void historyListsDepositsWithStatusDateAmountAndCount() throws Exception {
        ExampleHostActivity activity = start();
        DepositServer.Deposit deposit = submit(activity, 2512.34);

        DepositHistoryActivity history = openHistory(activity).get();
        Host.until(() -> row(history, 0, R.id.textLabel).equals("Held for Review #" + deposit.id));

        // seconds since the epoch, shown in the device's time zone
        String submitted = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date(deposit.released * 1000));
        assertEquals("Submitted " + submitted, row(history, 0, R.id.textSubtitle));
        // The amount is shown with a dollar sign and thousands grouping, so 2512.34 becomes
        // $2,512.34.
        assertEquals("$2,512.34", row(history, 0, R.id.valueLabel));
        // One fillItem call makes one check, so the count is singular.
        assertEquals("1 check", row(history, 0, R.id.valueSubtitle));

        // a status the screen has no icon for is listed too
        deposit.status = "Returned";
        // The new status is only set on the server object, so the screen can show it only after a
        // refresh queries the history again.
        pullToRefresh(history);
        Host.until(() -> row(history, 0, R.id.textLabel).equals("Returned #" + deposit.id));
    }

    @Test
    public void emptyHistoryShowsLabelAndPullToRefreshQueriesAgain() throws Exception {
        // A copy is kept so the finally block can put the deposits back even when an assertion
        // fails, since the member record is read again by other tests.
        List<DepositServer.Deposit> earlier = new ArrayList<>(member.history);
        member.history.clear();
        try {
            ExampleHostActivity activity = start();
            DepositHistoryActivity history = openHistory(activity).get();
            TextView empty = history.findViewById(R.id.labelEmpty);
            Host.until(() -> empty.getText().toString().equals("No deposits found."));

            DepositServer.Deposit deposit = submit(activity, 7.50);
            pullToRefresh(history);

            // The empty label is hidden once the refreshed query returns a row.
            Host.until(() -> empty.getVisibility() == View.GONE);
            // A 7.50 deposit is not held, so its label starts with Accepted.
            assertEquals("Accepted #" + deposit.id, row(history, 0, R.id.textLabel));
        } finally {
            member.history.addAll(earlier);
        }
    }

    @Test
    public void reportIsOfferedToPdfViewerThroughFileProviderAndRemovedWhenHistoryCloses() throws Exception {
        // With checkActivities on, Robolectric's startActivity throws when no activity matches the
        // intent, which is what drives the screen into its no-viewer toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ExampleHostActivity activity = start();
        DepositServer.Deposit deposit = submit(activity, 20.00);
        ActivityController<DepositHistoryActivity> controller = openHistory(activity);
        DepositHistoryActivity history = controller.get();
        Host.until(() -> row(history, 0, R.id.textLabel).equals("Accepted #" + deposit.id));

        // with no PDF viewer installed
        rowView(history, 0).performClick();
        Host.until(() -> "No app that can open PDF files is installed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.ViewerActivity");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(history.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(history.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        rowView(history, 0).performClick();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // use effectively final locals.
        Intent[] view = new Intent[1];
        Host.until(() -> (view[0] = shadowOf(history).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The report is offered as a content URI from the library's FileProvider authority, not as
        // a file path.
        assertEquals("com.alvetec.rdcframework.RDCFileProvider", view[0].getData().getAuthority());
        // Without the read grant the viewer could not open the content URI.
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File reports = new File(history.getFilesDir(), "pdf");
        // The URI's last segment names the file inside the pdf folder under the app's files
        // directory.
        File report = new File(reports, view[0].getData().getLastPathSegment());
        assertTrue(report.getName().startsWith(deposit.id + "-"));
        // Arrays.copyOf pads a file shorter than four bytes with zeros, so a short file fails this
        // comparison instead of throwing.
        assertEquals("%PDF", new String(Arrays.copyOf(readAll(report), 4), StandardCharsets.US_ASCII));

        // After the history screen is destroyed, the pdf folder must hold no files.
        controller.pause().stop().destroy();
        Host.settle();
        assertEquals(0, reports.list().length);
    }

    @Test
    public void swipingHeldDepositDeletesItOnServerUnlessUndone() {
        ExampleHostActivity activity = start();
        // One above the member's review threshold, so the deposit comes back Held for Review.
        DepositServer.Deposit deposit = submit(activity, member.reviewThreshold + 1);
        DepositHistoryActivity history = openHistory(activity).get();
        String label = "Held for Review #" + deposit.id;
        Host.until(() -> row(history, 0, R.id.textLabel).equals(label));

        // The row leaves the list as soon as the swipe ends, before any server call is checked.
        swipe(history);
        assertNotEquals(label, row(history, 0, R.id.textLabel));
        // Tapping the snackbar action undoes the swipe.
        history.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Five seconds of looper time pass before the status is read, so the deposit must still be
        // held after the undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertEquals(label, row(history, 0, R.id.textLabel));
        assertEquals(DepositServer.HELD_FOR_REVIEW, deposit.status);

        swipe(history);
        // With no undo, the same five seconds end with the server marking the deposit deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.until(() -> DepositServer.DELETED.equals(deposit.status));
        Host.until(() -> !row(history, 0, R.id.textLabel).equals(label));
    }

    /**
     * The IOException is wrapped in an unchecked exception so the read can sit inside an
     * assertion.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ExampleHostActivity start() {
        // Registered first, so the host opens the deposit screen rather than the enrollment state
        // that RegistrationTest checks.
        member.status = DepositServer.Registration.REGISTERED;
        host = Host.start();
        return host.get();
    }

    /** Makes a one-check deposit through the deposit screen and returns it as the server keeps it. */
    private DepositServer.Deposit submit(ExampleHostActivity activity, double amount) {
        fillItem(activity, amount);
        // tapSubmit's result is handed to confirm, and settle then lets the submission reach the
        // server before its history is read.
        confirm(activity, tapSubmit(activity));
        Host.settle();
        return member.history.get(0);
    }

    /** Taps the deposit review item in the host's toolbar and starts the screen it opens. */
    private static ActivityController<DepositHistoryActivity> openHistory(ExampleHostActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The toolbar is the first child of the first view under the content root;
        // RegistrationTest finds the menu the same way.
        Toolbar toolbar = (Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The click goes to the item's action view, not to the menu item.
        toolbar.getMenu().findItem(1101).getActionView().performClick();
        // Robolectric only records started activities, so the history screen is built from the
        // recorded intent; setup takes it through create, start and resume.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DepositHistoryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DepositHistoryActivity.class, intent).setup();
    }

    private static View rowView(DepositHistoryActivity history, int position) {
        RecyclerView list = history.findViewById(R.id.listDeposits);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the list has not laid out a holder for that position yet.
        return holder == null ? null : holder.itemView;
    }

    private static String row(DepositHistoryActivity history, int position, int id) {
        View row = rowView(history, position);
        TextView text = row == null ? null : row.findViewById(id);
        // An empty string instead of null lets the Host.until conditions call equals safely before
        // the list fills.
        return text == null ? "" : text.getText().toString();
    }

    /**
     * What the refresh layout does once the user has pulled the list down: its gesture ends in a
     * view animation that only drawn frames finish, and Robolectric draws none.
     */
    private static void pullToRefresh(DepositHistoryActivity history) throws ReflectiveOperationException {
        // Reads the layout's private listener field by reflection and calls onRefresh directly, so
        // this depends on that field keeping its name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(history.findViewById(R.id.swipeContainer))).onRefresh();
    }

    /** A finger put on the first row and moved right across most of it, then the swipe let finish. */
    private static void swipe(DepositHistoryActivity history) {
        View row = rowView(history, 0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch starts 5% into the row at half its height and moves 90% of the width; a 400 px
        // row is pressed 20 px in and released at 380 px.
        float x = at[0] + row.getWidth() * 0.05f;
        float y = at[1] + row.getHeight() / 2f;
        float dx = row.getWidth() * 0.9f;
        // Events go to the decor view so they reach the list through normal touch dispatch.
        View window = history.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart on the main looper's clock give the gesture a velocity and let
        // each step be handled.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        // One more second of looper time lets the swipe finish before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
