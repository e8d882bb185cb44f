/*
 * Shows the registration agreement for the shared deposit model in a WebView and lets a user whose
 * status is UNREGISTERED accept or decline it. onCreate reads mModel.registrationStatus, adds the
 * bottom accept/decline bar only for UNREGISTERED, configures the WebView, and then routes to one
 * onRegistration* method per status. Each of those methods builds a full HTML page through
 * onShowContent. onRegistrationView and onAccept go through the NetworkQueue singleton, move their
 * results onto the main thread, and then act on the model's status as it stands afterwards. The
 * WebView stays hidden until its chrome client reports that the load is complete.
 */
package com.alvetec.rdcframework.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.dialogs.WorkingDialog;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

@SuppressWarnings("WeakerAccess")
public class RegistrationActivity extends AppCompatActivity {

    /**
     * Always the same object as this, assigned in onCreate; the anonymous callbacks and listeners
     * use it as their Context.
     */
    RegistrationActivity mContext;
    DepositModel mModel;
    private UISchema mSchema;
    WebView mWebView;
    ProgressBar mProgress;
    /**
     * Set while a network request is outstanding and set back to null once dismissed, so a later
     * callback finds nothing left to dismiss.
     */
    WorkingDialog mWorkingDialog;
    /**
     * Hidden on every path except the UNREGISTERED branch of onCreate, and hidden again whenever a
     * status page replaces the agreement.
     */
    LinearLayout bottomBar;

    /**
     * On Q and later the page chooses its colours itself through a prefers-color-scheme media
     * query; on older versions the current day/night mode from VIPViewUtils picks fixed colours
     * when the CSS is built.
     */
    private String getWebViewCSS() {
        String rval;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rval = "<style type=\"text/css\">body { font-family: sans-serif; font-size: small; margin: 16pt; } h1 { font-size: 110%; } p { font-size: medium; } @media (prefers-color-scheme: dark) { body { background-color: black!important; color: white!important; } } </style>\n";
        } else {
            String bgColor = (VIPViewUtils.getDayNightMode(mContext) == Configuration.UI_MODE_NIGHT_NO)
                    ? "background-color: white; color: black;"
                    : "background-color: black; color: white;";
            // Because this string goes through String.format, 110%% becomes 110%; the Q branch is
            // not formatted, so it writes a single % directly.
            rval = String.format("<style type=\"text/css\">body { font-family: sans-serif; font-size: small; margin: 16pt; %s } h1 { font-size: 110%%; } p { font-size: medium; } </style>\n", bgColor);
        }
        return rval;
    }

    /**
     * Shows a spinner and sends the acceptance. What happens next depends on
     * mModel.registrationStatus once the request ends, not only on which callback fires.
     */
    final void onAccept() {
        EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewTermsAccept);
        mWorkingDialog = new WorkingDialog(mContext, null, getResources().getString(R.string.rdc_pleasewait), ProgressDialog.STYLE_SPINNER);
        mWorkingDialog.show();
        NetworkQueue.getInstance().sendRegistrationAccept(new NetworkQueue.NetworkQueueCallback() {
            @Override
            public void onError(Exception exception) {
                final Runnable updateUI = new Runnable() {
                    @Override
                    public void run() {
                        if (RegistrationActivity.this.mWorkingDialog != null) {
                            RegistrationActivity.this.mWorkingDialog.dismiss();
                            RegistrationActivity.this.mWorkingDialog = null;
                        }
                        // Even on error the status decides the outcome. A status that already
                        // reads REGISTERED closes the activity, and PENDING switches to the
                        // pending page, just as on success.
                        switch (mModel.registrationStatus) {
                            case REGISTERED:
                                bottomBar.setVisibility(View.GONE);
                                finish();
                                break;
                            case PENDING:
                                mContext.invalidateOptionsMenu();
                                onRegistrationPending();
                                break;
                            // For any other status, such as UNREGISTERED after a failed accept,
                            // the user is told, and the terms and their buttons stay on screen
                            // for another try.
                            default:
                                VIPViewUtils.showError(mContext, getResources().getString(R.string.rdc_error), exception.getMessage());
                                break;
                        }
                    }
                };
                // Network callbacks may arrive off the main thread, so dialog, bottom bar and
                // WebView work is posted to the main thread executor.
                AppExecutors.getInstance().mainThread().execute(updateUI);
            }

            @Override
            public void onSuccess() {
                final Runnable updateUI = new Runnable() {
                    @Override
                    public void run() {
                        if (RegistrationActivity.this.mWorkingDialog != null) {
                            RegistrationActivity.this.mWorkingDialog.dismiss();
                            RegistrationActivity.this.mWorkingDialog = null;
                        }
                        // The bar is hidden for every status here, so a status still UNREGISTERED
                        // after success leaves the agreement on screen without buttons.
                        bottomBar.setVisibility(View.GONE);
                        switch (mModel.registrationStatus) {
                            case REGISTERED:
                                finish();
                                break;
                            case PENDING:
                                // Rebuilds the options menu. Because the status is no longer
                                // UNREGISTERED, onCreateOptionsMenu no longer adds the close item.
                                mContext.invalidateOptionsMenu();
                                onRegistrationPending();
                                break;
                            default:
                                break;
                        }
                    }
                };
                AppExecutors.getInstance().mainThread().execute(updateUI);
            }
        });
    }

    /**
     * The three status pages differ only in their string resource. The title given to
     * onShowContent ends up in the activity title once the page finishes loading.
     */
    private void onRegistrationDisabled() {
        onShowContent(getResources().getString(R.string.rdc_deposit_reg_disabled));
        bottomBar.setVisibility(View.GONE);
    }

    final void onRegistrationPending() {
        onShowContent(getResources().getString(R.string.rdc_deposit_reg_pending));
        bottomBar.setVisibility(View.GONE);
    }

    private void onRegistrationUnknown() {
        onShowContent(getResources().getString(R.string.rdc_deposit_reg_unknown));
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Reuses htmlContent already held by the model. Only when it is null does it ask the network
     * queue and show a spinner until the reply comes.
     */
    private void onRegistrationView() {
        if (mModel.htmlContent != null) {
            onShowContent(getResources().getString(R.string.rdc_deposit_registration));
        } else {
            mWorkingDialog = new WorkingDialog(mContext, null, getResources().getString(R.string.rdc_pleasewait), ProgressDialog.STYLE_SPINNER);
            mWorkingDialog.show();
            NetworkQueue.getInstance().sendRegistrationGetEUA(new NetworkQueue.NetworkQueueCallback() {
                @Override
                public void onError(Exception exception) {
                    final Runnable updateUI = new Runnable() {
                        @Override
                        public void run() {
                            // Failures while dismissing the dialog are swallowed so that the page
                            // below is still shown.
                            try {
                                if (RegistrationActivity.this.mWorkingDialog != null) {
                                    RegistrationActivity.this.mWorkingDialog.dismiss();
                                    RegistrationActivity.this.mWorkingDialog = null;
                                }
                            } catch (Exception e) {
                            }
                            // The error path shows the same page as success. The body is whatever
                            // htmlContent the model now holds, or the fallback chosen in
                            // onShowContent.
                            onShowContent(getResources().getString(R.string.rdc_deposit_registration));
                        }
                    };
                    AppExecutors.getInstance().mainThread().execute(updateUI);
                }

                @Override
                public void onSuccess() {
                    final Runnable updateUI = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (RegistrationActivity.this.mWorkingDialog != null) {
                                    RegistrationActivity.this.mWorkingDialog.dismiss();
                                    RegistrationActivity.this.mWorkingDialog = null;
                                }
                            } catch (Exception e) {
                            }
                            onShowContent(getResources().getString(R.string.rdc_deposit_registration));
                        }
                    };
                    AppExecutors.getInstance().mainThread().execute(updateUI);
                }
            });
        }
    }

    /**
     * Wraps the model's content in a complete HTML document with the given title, a viewport tag
     * that allows zooming up to 2x, and the CSS from getWebViewCSS.
     */
    final void onShowContent(String title) {
        // Body choice: htmlContent if it is not null; otherwise a paragraph holding
        // rdc_accounts_none when the status is UNKNOWN; otherwise an empty body. For example, a
        // PENDING status with null htmlContent gives only the pending title and no text.
        String s = String.format("%s\n%s\n<head><title>%s</title>%s\n%s</head>\n<body>%s</body></html>\n",
                "<!DOCTYPE html>",
                "<html xmlns=\"http://opengraphprotocol.org/schema/\" lang=\"en\" xml:lang=\"en\">",
                title,
                "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=2.0\" />",
                getWebViewCSS(),
                (mModel.htmlContent != null) ? mModel.htmlContent : (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.UNKNOWN) ? String.format("<p>%s</p>", mContext.getResources().getString(R.string.rdc_accounts_none)) : ""
                );
        // With a null base URL the WebView loads the page as about:blank. Any relative links in
        // htmlContent therefore have nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The model is handed this context before its shared instance is fetched on the next line.
        DepositModel.setApplicationContext(this);
        mModel = DepositModel.sharedInstance();
        mSchema = UISchema.sharedInstance();
        // A schema theme is applied only for a positive resource id, and before setContentView so
        // that the layout is inflated with it.
        if (mSchema.themeResourceId > 0) {
            this.setTheme(mSchema.themeResourceId);
        }

        setContentView(R.layout.rdc_activity_registration);

        bottomBar = findViewById(R.id.bottomBar);
        // Only UNREGISTERED users get the accept and decline buttons, styled and coloured from the
        // schema's primary colours.
        if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
            bottomBar.setBackgroundColor(mSchema.getColorPrimary(this));
            MaterialButton acceptButton = findViewById(R.id.rdc_accept_agreement);
            mSchema.setMaterialButtonStyle(this, acceptButton, false);
            MaterialButton declineButton = findViewById(R.id.rdc_decline_agreement);
            mSchema.setMaterialButtonStyle(this, declineButton, false);
            acceptButton.setTextColor(mSchema.getColorOnPrimary(this));
            declineButton.setTextColor(mSchema.getColorOnPrimary(this));

            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAccept();
                }
            });
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining only records the event and closes; nothing is sent over the
                    // network.
                    EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewTermsDecline);

                    finish();
                }
            });
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        VIPViewUtils.setToolbarSchema(this, toolbar);

        mContext.setTitle(getResources().getString(R.string.rdc_registration_title));

        mProgress = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        // Kept invisible while the progress bar shows, until onProgressChanged reaches 100.
        mWebView.setVisibility(View.INVISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        // LOAD_NO_CACHE makes the WebView ignore its cache when it loads resources.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        VIPViewUtils.setWebSettingsForceDark(this, webSettings);

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Remembers the last reported progress so the completion step runs only on a change to
            // 100. For example, reports of 40, 100, 100 reveal the page and copy the title once,
            // on the first 100.
            private int progressValue = 0;

            public void onProgressChanged(WebView view, int progress) {
                mProgress.setProgress(progress);
                if (progress >= 100 && progress != progressValue) {
                    mProgress.setVisibility(View.GONE);

                    mWebView.setVisibility(View.VISIBLE);
                    // Copies the title set in onShowContent's title tag into the toolbar,
                    // replacing the generic registration title set in onCreate.
                    String title = mWebView.getTitle();
                    if (title != null) {
                        setTitle(title);
                    }
                }
                progressValue = progress;

            }
        });


        mWebView.setWebViewClient(new WebViewClient() {
            // The older callback, which receives the error as a code and a description string. It
            // shows the description in a short toast.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(mContext, "Error Loading Registration: " + description, Toast.LENGTH_SHORT).show();
            }

            // On M and later this variant can also report failures of individual resources, not
            // only the page, and each failure shows a toast.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method
                super.onReceivedError(view, req, rerr);
                Toast.makeText(mContext, "Error Loading Registration: " + rerr.getDescription(), Toast.LENGTH_SHORT).show();
            }


            // Returning false keeps every link the user follows loading inside this WebView
            // instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // REGISTERED shares the agreement path with UNREGISTERED, so registered users can read the
        // terms again, but without the accept and decline bar.
        switch (mModel.registrationStatus) {
            case REGISTERED:
            case UNREGISTERED:
                onRegistrationView();
                break;
            case PENDING:
                onRegistrationPending();
                break;
            case UNKNOWN:
                onRegistrationUnknown();
                break;
            case DISABLED:
                onRegistrationDisabled();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close item exists only while the user can still accept or decline. Its id 1103 must
        // match the check in onOptionsItemSelected.
        if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
            String title = getResources().getString(R.string.rdc_close);
            MenuItem item = menu.add(Menu.NONE, 1103, 1, title);

            if (mSchema.hasBarButtonColor()) {
                item.setIcon(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_close, UISchema.sharedInstance().getColorBarButton(this)));
            } else {
                item.setIcon(R.drawable.rdc_close);
            }
            // ALWAYS keeps the item in the toolbar, not in the overflow menu; WITH_TEXT lets the
            // title appear beside the icon when there is room.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both the close item and the toolbar's up arrow simply finish the activity, with no
        // decline event sent. The method returns false in every case.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == 1103 || id == android.R.id.home) {
            finish();
        }

        return false;
    }
}
