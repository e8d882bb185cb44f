/*
 * Posts the current account's credentials to the configured EUA endpoint as a multipart form over
 * HTTPS, and reports the result through an optional callback. It follows the same sequence as the
 * accept operation. The constructor raises NetworkQueue's operation count, and run checks the
 * account, checks the certificate pin before writing, sends the fields, and lets
 * RegistrationParser store the response into DepositModel; the finally block lowers the count.
 * Unlike the accept and query requests, the form carries no membername, email or mode field, and
 * there is no interrupt check.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/* package */ class RegistrationGetEUAOperation implements Runnable {

    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final DepositModel mModel;

    /* package */ RegistrationGetEUAOperation(final NetworkQueue.NetworkQueueCallback callback) {
        mCallback = callback;
        mModel = DepositModel.sharedInstance();

        // This is balanced only by the decrement in run's finally, so each constructed operation
        // must be run for the count to come back down.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    @Override
    public void run() {
        try {
            final DepositAccount account = mModel.getCurrentAccount().getValue();

            // A null account skips both the request and the callback; an account that fails
            // isValid is reported as "Invalid state".
            if (account != null) {
                if (!account.isValid()) {
                    if(mCallback != null) {
                        mCallback.onError(new Exception("Invalid state"));
                    }
                } else {
                    // Create a multipart/form-data boundary string.
                    final String boundary = MultipartForm.createBoundary();

                    // Configure a connection to the EUA endpoint on the RDC server and set the
                    // request's Content-Type header.
                    final String urlString = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_GET_EUA"));
                    final URL url = new URL(urlString);
                    final URLConnection connection = MultipartForm.createConnection(url);

                    connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

                    // The handshake comes first, so the fields below go only to a pinned host.
                    connection.connect();

                    // A non-HTTPS URL makes this cast throw, and the outer catch turns that into
                    // onError.
                    if(!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection)) {
                        if(mCallback != null) {
                            mCallback.onError(new Exception("Certificate pinning error"));
                        }

                        // Quit now since we don't have a valid connection.
                        return;
                    }

                    // Assemble the request message body.
                    final OutputStream stream = connection.getOutputStream();
                    // Fields are written only after the pin check, so a failed pin never sends the
                    // account's session or MAC.
                    final MultipartForm form = new MultipartForm(stream, boundary);
                    form.writeField("requestor", account.requestor);
                    form.writeField("session", account.session);
                    form.writeField("timestamp", Long.toString(account.timestamp));
                    form.writeField("routing", account.routing);
                    form.writeField("member", account.member);
                    form.writeField("account", account.account);
                    form.writeField("MAC", account.MAC);

                    // Send to the server.
                    form.close();

                    if(mModel.debugMode) {
                        Log.d("RDCFramework", String.format("RegistrationGetEUAOperation: post %s", connection.getURL().toString()));
                    }

                    // Parse any returned data.
                    final RegistrationParser parser = new RegistrationParser();

                    // The parser Base64-decodes any EUAContents element in the response into the
                    // model's htmlContent.
                    parser.onParse(connection.getInputStream());

                    connection.getInputStream().close();

                    // As in the accept and query operations, an error the parser recorded fails the
                    // request.
                    if(mCallback != null) {
                        if (parser.mError != null) {
                            mCallback.onError(new Exception(parser.mError));
                        } else {
                            mCallback.onSuccess();
                        }
                    }
                }
            }
        } catch(final Exception exception) {
            // Covers malformed URLs and connection or stream failures; the exception itself goes
            // to onError.
            exception.printStackTrace();

            if(mCallback != null) {
                mCallback.onError(exception);
            }
        } finally {

            NetworkQueue.getInstance().decrementOperationCount();
        }
    }
}
