/*
 * Sends a registration-accept request for the model's current account as a multipart form over
 * HTTPS, and reports the outcome through an optional callback. The constructor adds the operation
 * to NetworkQueue's count. run, which executes once, checks the certificate pin, posts the account
 * fields, hands the response to RegistrationParser, and then calls onError or onSuccess. The
 * parser writes whatever the response carries into the shared DepositModel, and the finally block
 * lowers the count on every exit path.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/* package */ class RegistrationAcceptOperation implements Runnable {

    /**
     * Optional; every use is null-checked, so a null callback makes the request run without
     * reporting anything.
     */
    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final DepositModel mModel;

    /* package */ RegistrationAcceptOperation(final NetworkQueue.NetworkQueueCallback callback) {
        mCallback = callback;
        mModel = DepositModel.sharedInstance();

        // The count goes up here and only comes down in run's finally block, so an operation that
        // is built but never run leaves the count raised.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    @Override
    public void run() {
        try {
            // Get the DepositAccount.
            final DepositAccount account = mModel.getCurrentAccount().getValue();

            // With no current account, run returns without calling the callback at all; only the
            // finally block runs.
            if (account != null) {
                if (!account.isValid()) {
                    if(mCallback != null) {
                        mCallback.onError(new Exception("Invalid state"));
                    }
                } else {
                    // Create a multipart/form-data boundary string.
                    final String boundary = MultipartForm.createBoundary();

                    // Configure a connection to the registration accept endpoint on the RDC server and set
                    // the request's Content-Type header.
                    final String urlString = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_REGISTRATION_ACCEPT"));
                    final URL url = new URL(urlString);
                    final URLConnection connection = MultipartForm.createConnection(url);
                    connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

                    // The handshake comes first, so the fields below go only to a pinned host.
                    connection.connect();

                    // The cast throws ClassCastException for a non-HTTPS URL, and the outer catch
                    // reports that through onError.
                    if(!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection)) {
                        if(mCallback != null) {
                            mCallback.onError(new Exception("Certificate pinning error"));
                        }

                        // Quit now since we don't have a valid connection.
                        return;
                    }

                    // Assemble the request message's body.
                    final OutputStream stream = connection.getOutputStream();
                    final MultipartForm form = new MultipartForm(stream, boundary);

                    form.writeField("requestor", account.requestor);
                    form.writeField("session", account.session);
                    form.writeField("timestamp", Long.toString(account.timestamp));
                    form.writeField("routing", account.routing);
                    form.writeField("member", account.member);
                    form.writeField("account", account.account);
                    form.writeField("MAC", account.MAC);
                    form.writeField("membername", account.userName);
                    form.writeField("email", account.userEmail);
                    // mode is "test" when the model's testMode flag is set, and "prod" otherwise.
                    form.writeField("mode", mModel.testMode ? "test" : "prod");

                    // Send to the server.
                    form.close();

                    // Oh dear! Bail if the thread was interrupted.
                    if (Thread.interrupted()) {
                        // Thread.interrupted also clears the flag; the body has already been sent
                        // by now, so only the response handling is skipped.
                        if(mCallback != null) {
                            mCallback.onError(new Exception("Thread interrupted"));
                        }
                        return;
                    }

                    if(mModel.debugMode) {
                        Log.d("RDCFramework", String.format("RegistrationAcceptOperation: post %s", connection.getURL().toString()));
                    }

                    // Parse and process and any returned data.
                    final RegistrationParser parser = new RegistrationParser();

                    // Parse failures do not throw here; the parser records them in mError, and
                    // mError decides which callback runs below.
                    parser.onParse(connection.getInputStream());

                    connection.getInputStream().close();

                    if(mCallback != null) {
                        // Only an error the parser recorded fails the request; a bad value the
                        // parser merely prints, such as a non-numeric DepositLimit, still leads to
                        // onSuccess.
                        if (parser.mError != null) {
                            mCallback.onError(new Exception(parser.mError));
                        } else {
                            mCallback.onSuccess();
                        }
                    }
                }
            }
        } catch(final Exception exception) {
            // Any exception from building the URL, connecting, writing or reading lands here and
            // is passed to onError.
            exception.printStackTrace();

            if(mCallback != null) {
                mCallback.onError(exception);
            }
        } finally {

            NetworkQueue.getInstance().decrementOperationCount();
        }
    }
}
