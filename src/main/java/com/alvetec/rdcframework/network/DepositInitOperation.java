package com.alvetec.rdcframework.network;

import android.content.res.Configuration;
import android.util.Log;

import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the deposit-init form for one deposit, parses the reply into it, then reconciles local
 * items against the server's list.
 */
class DepositInitOperation implements Runnable
{
    private final NetworkQueue.NetworkQueueCallback mCallback;
    final Deposit mDeposit;
    final DepositModel mModel;

    /**
     * Instantiate.
     * @param callback Callback.
     */
    DepositInitOperation (Deposit deposit, final NetworkQueue.NetworkQueueCallback callback)
    {
        this.mDeposit = deposit;
        this.mCallback = callback;
        this.mModel = DepositModel.sharedInstance ();

        // Counted at construction, not in run, so the count covers queued operations too; the
        // finally in run always balances it, even on early returns.
        NetworkQueue.getInstance ().incrementOperationCount ();
    }

    @Override
    public void run ()
    {
        try
        {
            final DepositAccount account = mModel.getCurrentAccount ().getValue ();

            // Returns without invoking the callback, so a caller waiting on onSuccess/onError gets
            // neither; only the operation count is released.
            if (mDeposit == null || account == null)
                return;

            // Every request needs a registered session and a valid account, since the base fields
            // below are copied from it.
            if (mModel.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid ())
            {
                if (mCallback != null)
                    mCallback.onError (new Exception ("Invalid state"));

                return;
            }

            // Check that we haven't been canceled
            if (Thread.interrupted ())
            {
                if (mCallback != null)
                    mCallback.onError (new Exception ("Thread interrupted"));

                return;
            }

            // Generate the multipart boundary which we use to separate fields
            String boundary = MultipartForm.createBoundary ();

            // Configure connection
            String urlStr = String.format ("%s/%s", mModel.serverURL, mModel.getSetting ("RDC_SETTING_URL_DEPOSIT_INIT"));
            URL url = new URL (urlStr);
            // The cast to HttpsURLConnection before the pin check assumes this returns an HTTPS
            // connection; a plain HTTP URL would throw ClassCastException and reach the catch.
            URLConnection connection = MultipartForm.createConnection (url);

            // Set content type
            connection.setRequestProperty ("Content-Type",
                                           MultipartForm.getContentType (boundary));

            // The body must be fully written and closed before connect and before any response is
            // read.
            OutputStream outputStream = connection.getOutputStream ();
            MultipartForm form = new MultipartForm (outputStream, boundary);

            // Write base arguments
            form.writeField ("requestor", account.requestor);
            form.writeField ("session", account.session);
            form.writeField ("timestamp", Long.toString (account.timestamp));
            form.writeField ("routing", account.routing);
            form.writeField ("member", account.member);
            form.writeField ("account", account.account);
            form.writeField ("MAC", account.MAC);

            // Mode
            String mode = mModel.testMode ? "test" : "prod";
            form.writeField ("mode", mode);

            // Device type
            int screenSize = mModel.getApplicationContext ().getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Anything smaller than a large-screen layout reports source 3, large and extra-large
            // report 5.
            String source = (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) ? "3" : "5";
            form.writeField ("source", source);

            // Deposit ID
            form.writeField ("deposit_id", String.format (Locale.US, "%d", mDeposit.deposit.getDepositId ()));

            // Close form
            form.flush ();
            form.close ();

            // Invoke HTTP connection
            connection.connect ();

            // Verify certificate
            if (!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection))
            {
                if (mCallback != null)
                    mCallback.onError (new Exception ("Certificate pinning error"));

                return;
            }

            // Read the response only after the pin check, so no data from an unpinned server is
            // parsed.
            InputStream inputStream = connection.getInputStream ();
            if (mModel.debugMode)
                Log.d ("RDCFramework", String.format ("DepositInitOperation: post %s", connection.getURL ().toString ()));

            // Parse for results
            DepositInitOperation$DepositInitParser parser = new DepositInitOperation$DepositInitParser (this);
            parser.onParse (inputStream);

            // Close the stream
            inputStream = connection.getInputStream ();
            inputStream.close ();

            // Update deposit on host
            mModel.updateDeposit (mDeposit);

            // Synchronize to the local deposit
            parser.sync ();

            // A validation error is reported only after sync has run, so queued item updates are
            // not held back by it.
            if (parser.error != null)
            {
                if (mCallback != null)
                    mCallback.onError (new Exception (parser.error));

                return;
            }

            if (mCallback != null)
                mCallback.onSuccess ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();

            // Propagate the error to caller
            if (mCallback != null)
                mCallback.onError (e);
        }
        finally
        {
            NetworkQueue.getInstance ().decrementOperationCount ();
        }
    }
}
