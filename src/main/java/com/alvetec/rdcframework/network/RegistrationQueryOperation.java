/*
 * Queries the server for the current account's registration state. It clears the model's status,
 * HTML content and deposit limit, posts the account fields as a multipart form over a pinned HTTPS
 * connection, and lets RegistrationParser write the response into DepositModel. The constructor
 * raises NetworkQueue's operation count, run's finally lowers it on every exit, and the outcome
 * goes to an optional callback as onError or onSuccess.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/* package */ class RegistrationQueryOperation implements Runnable {

    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final DepositModel mModel;

    /* package */ RegistrationQueryOperation(final NetworkQueue.NetworkQueueCallback callback) {
        mCallback = callback;
        mModel = DepositModel.sharedInstance();

        // Paired with the decrement in run's finally; an operation that is never run keeps the
        // count raised.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    @Override
    public void run() {
        try {
            // Get the DepositAccount.
            final DepositAccount account = mModel.getCurrentAccount().getValue();

            // Unlike the accept and EUA operations, a missing account is reported as "Invalid
            // state" instead of being skipped silently.
            if (account == null || !account.isValid()) {
                if(mCallback != null) {
                    mCallback.onError(new Exception("Invalid state"));
                }
            } else {
                // Cleared before the request so that a failed or partial response cannot leave
                // values from an earlier query; a caller reading the model after an error sees
                // UNKNOWN, null and 0.
                synchronized (DepositModel.class) {
                    mModel.registrationStatus = DepositModel.RDCRegistrationStatus.UNKNOWN;
                    mModel.htmlContent = null;
                    mModel.depositLimit = 0;
                }

                // Create a multipart/form-data boundary string.
                final String boundary = MultipartForm.createBoundary();

                // Configure a connection to the registration query endpoint on the RDC server and set
                // the request's Content-Type header.
                final String urlString = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_REGISTRATION_QUERY"));
                final URL url = new URL(urlString);
                final URLConnection connection = MultipartForm.createConnection(url);
                connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

                // The handshake comes first, so the fields below go only to a pinned host.
                connection.connect();

                // A non-HTTPS connection makes the cast throw, and the catch below reports it.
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

                final String profile = account.profile;

                // profile is the only optional field; a null profile is left out rather than sent.
                if(profile != null) {
                    form.writeField("profile", profile);
                }

                // mode is "test" when testMode is set, and "prod" otherwise.
                form.writeField("mode", mModel.testMode ? "test" : "prod");

                // Send to the server.
                form.close();

                if(mModel.debugMode) {
                    Log.d("RDCFramework", String.format("RegistrationQueryOperation: post %s", connection.getURL().toString()));
                }

                // Parse and process and any returned data.
                final RegistrationParser parser = new RegistrationParser();

                // The parser sets registrationStatus from LoginValidation and fills htmlContent
                // and depositLimit from the elements present; any that are absent keep the cleared
                // values.
                parser.onParse(connection.getInputStream());

                connection.getInputStream().close();

                if(mCallback != null) {
                    // mError is set only by a non-OK InputValidation, a SystemError element or a
                    // failed parse; anything else reports success.
                    if (parser.mError != null) {
                        mCallback.onError(new Exception(parser.mError));
                    } else {
                        mCallback.onSuccess();
                    }
                }
            }
        } catch(final Exception exception) {
            // Also reached when building the URL fails or any stream operation throws; the
            // exception goes to onError.
            exception.printStackTrace();

            if(mCallback != null) {
                mCallback.onError(exception);
            }
        } finally {

            NetworkQueue.getInstance().decrementOperationCount();
        }
    }
}
