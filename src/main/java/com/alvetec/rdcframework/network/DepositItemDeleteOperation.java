package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Deposit item remote delete operation.
 */
public class DepositItemDeleteOperation implements Runnable
{
    private final Deposit mDeposit;
    private final DepositItem mItem;
    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final DepositModel mModel;

    /**
     * Remote delete.
     *
     * @param deposit  Deposit.
     * @param item     Item.
     * @param callback Callback.
     */
    DepositItemDeleteOperation (Deposit deposit, DepositItem item, NetworkQueue.NetworkQueueCallback callback)
    {
        this.mDeposit = deposit;
        this.mItem = item;
        this.mCallback = callback;
        this.mModel = DepositModel.sharedInstance ();

        // Counted at construction; the finally in run always releases it.
        NetworkQueue.getInstance ().incrementOperationCount ();
    }

    @Override
    public void run ()
    {
        try
        {
            final DepositAccount account = mModel.getCurrentAccount ().getValue ();

            // Returns without any callback, so callers waiting for a result get neither.
            if (mDeposit == null || account == null)
                return;

            // Verify a valid state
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
            String urlStr = String.format ("%s/%s", mModel.serverURL, mModel.getSetting ("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE"));
            URL url = new URL (urlStr);
            URLConnection connection = MultipartForm.createConnection (url);

            // Set content type
            connection.setRequestProperty ("Content-Type",
                                           MultipartForm.getContentType (boundary));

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

            // Item information
            form.writeField ("deposit_id", String.format (Locale.US, "%d", mDeposit.deposit.getDepositId ()));
            form.writeField ("item_id", String.format (Locale.US, "%d", mItem.getItemId ()));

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

            // The response is read only after the pin check passes.
            InputStream inputStream = connection.getInputStream ();
            if (mModel.debugMode)
                Log.d ("RDCFramework", String.format ("DepositItemDeleteOperation: post %s", connection.getURL ().toString ()));

            // Parse for results
            DepositItemDeleteOperation$DepositItemDeleteParser parser = new DepositItemDeleteOperation$DepositItemDeleteParser (mItem);
            parser.onParse (inputStream);

            // Close the stream
            inputStream = connection.getInputStream ();
            inputStream.close ();

            // Propagate handler
            if (mCallback != null)
            {
                // Without a callback the parse result is dropped.
                if (parser.success)
                    mCallback.onSuccess ();
                else
                    mCallback.onError (new Exception ("Invalid state"));
            }
        }
        catch (Exception e)
        {
            // Only I/O failures mark the item with ConnectionError; other exceptions just reach
            // the callback.
            if (e instanceof IOException)
                mItem.addResultFront ("ConnectionError");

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
