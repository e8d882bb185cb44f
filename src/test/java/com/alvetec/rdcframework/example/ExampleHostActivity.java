/*
 * Acts as a host app that embeds the deposit library. On creation it installs the device's
 * keystore provider and camera, loads a default front photo, builds a toolbar above a container
 * and adds the library's deposit fragment there. The fragment gets JSON properties naming the
 * deposit server and handing over two accounts. The server is kept in a static field, started
 * lazily by the synchronized server method, so every host and test in the process share one
 * instance and whatever state was set on it.
 */
package com.alvetec.rdcframework.example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.stubs.AndroidKeyStoreProvider;
import com.alvetec.stubs.CameraStandIn;
import com.alvetec.stubs.DepositServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host app's part, done as an app that embeds the library does it: it configures the library
 * for its deposit server, hands over two accounts and shows the deposit screen under its own
 * toolbar. Here the server is the stand-in from stubs/, started once per process.
 */
public class ExampleHostActivity extends AppCompatActivity {
    /**
     * Shared by every activity instance and test in the process; a value one test sets on it stays
     * until something resets it.
     */
    private static DepositServer server;

    /** The deposit server this host talks to, started with the first host. */
    public static synchronized DepositServer server() {
        // Started on the first call and reused after it; the method is synchronized so two first
        // calls at once cannot start two servers.
        if (server == null) {
            server = DepositServer.start();
            server.trustInThisJvm();
        }
        return server;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device: its keystore and its camera
        AndroidKeyStoreProvider.install();
        CameraStandIn.install(this);
        // A front photo is loaded as the default capture, so a camera opened without a photo set
        // by the test still sees a check.
        CameraStandIn.setPhoto(CheckPhotos.jpeg(CheckPhotos.front("Pat Example")));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        setSupportActionBar(toolbar);
        setTitle("Example Bank");
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs the container's id, and generateViewId gives one not used
        // by other generated views.
        container.setId(View.generateViewId());
        // Zero height with weight 1 makes the container fill all the space left below the toolbar.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        Fragment fragment = RDCFramework.getRDCFragment(this, depositProperties());
        // commitNow runs the transaction at once instead of queuing it, so the fragment is
        // attached when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
    }

    /**
     * Builds the JSON the library reads: settings with testMode on and the server's URL, a UI
     * schema with animations off, and two accounts with index 0 selected.
     */
    static JSONObject depositProperties() {
        try {
            return new JSONObject()
                    .put("rdcSettings", new JSONObject()
                            .put("title", "Example Bank")
                            .put("testMode", true)
                            .put("serverURL", server().url()))
                    .put("uiSchema", new JSONObject()
                            .put("showAnimations", false))
                    .put("accountSettings", new JSONObject()
                            .put("depositAccounts", new JSONArray()
                                    .put(account("100001", "1234567801", "Checking ...7801"))
                                    .put(account("100002", "1234567802", "Savings ...7802")))
                            .put("selectedAccount", 0));
        } catch (JSONException e) {
            // JSONObject.put only throws for a null name or a non-finite number, which these
            // constant values never are, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds one account entry; the session and MAC values are derived from the member, so the two
     * accounts never share them.
     */
    static JSONObject account(String member, String account, String title) throws JSONException {
        return new JSONObject()
                .put("member", member)
                .put("account", account)
                .put("accountType", 1)
                .put("accountTitle", title)
                .put("userName", "Pat Example")
                .put("userEmail", "pat@example.com")
                .put("requestor", "example-host")
                .put("routing", "011000015")
                .put("session", "session-" + member)
                .put("timestamp", 1765500000L)
                .put("MAC", "mac-" + member);
    }
}
