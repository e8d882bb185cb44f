/*
 * Sends a remote delete for one deposit item. After checking that the deposit and a valid,
 * registered account exist, it opens the connection, checks the certificate pin and posts the
 * account credentials with the deposit and item IDs as a multipart form. The XML reply goes
 * through DepositItemDeleteParser, whose success flag decides whether the callback gets onSuccess
 * or an error. Connection failures and failed reply elements are recorded on the item through
 * addResultFront. The queue's operation count is raised in the constructor and lowered in run's
 * finally block.
 */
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
import java.io.StringReader;
import java.util.Scanner;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deposit item remote delete operation.
 */
public class DepositItemDeleteOperation implements Runnable
{
    private final Deposit mDeposit;
    /**
     * Its ID is sent, and it receives result strings when the connection or the reply fails.
     */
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

        // Matched by the decrement in run's finally block, so each instance is expected to be run
        // once.
        NetworkQueue.getInstance ().incrementOperationCount ();
    }

    @Override
    public void run ()
    {
        try
        {
            final DepositAccount account = mModel.getCurrentAccount ().getValue ();

            // Unlike the state check below, this early return reports nothing to the callback.
            if (mDeposit == null || account == null)
                return;

            // Verify a valid state
            if (mModel.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid ())
            {
                // Checked before any network work, so no request is built for an unregistered
                // client or invalid account.
                if (mCallback != null)
                    mCallback.onError (new Exception ("Invalid state"));

                return;
            }

            // Check that we haven't been canceled
            if (Thread.interrupted ())
            {
                // Thread.interrupted() clears the flag as it reads it, so the cancellation is
                // reported only here.
                if (mCallback != null)
                    mCallback.onError (new Exception ("Thread interrupted"));

                return;
            }

            // Generate the multipart boundary which we use to separate fields
            String boundary = MultipartForm.createBoundary ();

            // Configure connection
            String urlStr = String.format ("%s/%s", mModel.serverURL, mModel.getSetting ("RDC_SETTING_URL_DEPOSIT_ITEM_DELETE"));
            // A malformed joined URL throws MalformedURLException, which the catch below reports.
            URL url = new URL (urlStr);
            URLConnection connection = MultipartForm.createConnection (url);

            // Set content type
            connection.setRequestProperty ("Content-Type",
                                           MultipartForm.getContentType (boundary));

            // Invoke HTTP connection; the fields below go only to a pinned host
            connection.connect ();

            // Verify certificate
            if (!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection))
            {
                // Returning here comes before any form field is written, so the credentials are
                // not posted when the pin check fails.
                if (mCallback != null)
                    mCallback.onError (new Exception ("Certificate pinning error"));

                return;
            }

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
            // Locale.US keeps the ID in ASCII digits whatever the device locale is.
            form.writeField ("item_id", String.format (Locale.US, "%d", mItem.getItemId ()));

            // Close form
            form.flush ();
            form.close ();

            // An HTTP error status makes this throw an IOException, which the catch turns into a
            // "ConnectionError" result on the item.
            InputStream inputStream = connection.getInputStream ();
            if (mModel.debugMode)
                Log.d ("RDCFramework", String.format ("DepositItemDeleteOperation: post %s", connection.getURL ().toString ()));

            // Parse for results
            DepositItemDeleteParser parser = new DepositItemDeleteParser (mItem);
            // onParse catches its own failures, so a bad reply leaves success false instead of
            // reaching the catch below.
            parser.onParse (inputStream);

            // Close the stream
            inputStream = connection.getInputStream ();
            inputStream.close ();

            // Propagate handler
            if (mCallback != null)
            {
                // success is true only if the reply held a Success element or an OK
                // InputValidation or SystemError element; an empty or unrecognized reply gives
                // "Invalid state".
                if (parser.success)
                    mCallback.onSuccess ();
                else
                    mCallback.onError (new Exception ("Invalid state"));
            }
        }
        catch (Exception e)
        {
            // Only IOExceptions, such as connection or read failures, mark the item; other
            // exceptions are only reported to the callback.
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

    /**
     * Parser for item delete results.
     */
    public static class DepositItemDeleteParser extends DefaultHandler
    {
        /**
         * Once set to true it is never reset, so a later failing element adds a SystemError result
         * to the item while success stays true.
         */
        public boolean success = false;

        /**
         * Used only for its debugMode flag in onParse.
         */
        private DepositModel mDepositModel;
        private DepositItem mDepositItem;
        private XMLReader m_XR;
        private StringBuilder m_ElementValue;
        private String m_ElementName;

        /**
         * Instantiate.
         *
         * @param item Item state.
         */
        public DepositItemDeleteParser (DepositItem item)
        {
            super ();

            try
            {
                // Initialize model context
                mDepositModel = DepositModel.sharedInstance ();

                // Item that receives error results
                this.mDepositItem = item;

                // Create internal object
                SAXParserFactory SPF = SAXParserFactory.newInstance ();
                SPF.setNamespaceAware (true);
                SAXParser sp = SPF.newSAXParser ();

                // Create an XML
                m_XR = sp.getXMLReader ();

                // Do not resolve external entities
                try
                {
                    m_XR.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (Exception ignored)
                {
                }

                m_XR.setContentHandler (this);

                // Allocate output value string builder
                m_ElementValue = new StringBuilder (2048);

                // Start with a failed result
                success = false;
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

        /**
         * Handler called when character data is encountered within an element.
         */
        @Override
        public void characters (char ch[], int start, int length)
        {
            if (m_ElementName != null)
                m_ElementValue.append (ch, start, length);
        }

        @Override
        public void endDocument ()
        {
        }

        /**
         * Handler called for when the end of an element within the content data is reached.
         */
        @Override
        public void endElement (String namespaceURI, String localName, String qname)
        {
            try
            {
                switch (localName)
                {
                    // InputValidation and SystemError count as success only when their text is OK;
                    // otherwise the item gets a SystemError result. LoginValidation and PreProcessing
                    // leave it false.
                    case "Success":
                        // The Success element counts whatever its text is.
                        success = true;
                        break;
                    case "LoginValidation":
                    case "PreProcessing":
                        Log.w ("RDCFramework", String.format ("DepositItemDeleteOperation: %s", localName));
                        break;
                    case "InputValidation":
                    case "SystemError":
                        // The comparison is exact, so text with surrounding whitespace counts as a
                        // failure.
                        if (m_ElementValue.toString ().equals ("OK"))
                            success = true;
                        else
                            mDepositItem.addResultFront ("SystemError");
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }

            // Clear state
            m_ElementName = null;
            m_ElementValue.setLength (0);
        }

        /**
         * Parse.
         */
        public void onParse (final InputStream stream)
        {
            try
            {
                if (mDepositModel.debugMode)
                {
                    // The "\\A" delimiter returns the whole reply in one token; an empty reply
                    // gives "", which fails to parse and adds a SystemError result.
                    @SuppressWarnings ("resource") Scanner s = new Scanner (stream, "UTF-8").useDelimiter ("\\A");
                    StringBuilder sb = new StringBuilder (s.hasNext () ? s.next () : "");
                    stream.close ();
                    m_XR.parse (new InputSource (new StringReader (sb.toString ())));
                    Log.d ("RDCFramework", sb.toString ());
                }
                else
                {
                    m_XR.parse (new InputSource (stream));
                }
            }
            catch (Exception e)
            {
                // If the constructor failed, m_XR is null and the parse call throws, so the item
                // also gets a SystemError result on this path.
                mDepositItem.addResultFront ("SystemError");
                e.printStackTrace ();
            }
        }

        /*
         * XML parser event handlers
         */
        @Override
        public void startDocument ()
        {
            m_ElementName = null;
            m_ElementValue.setLength (0);
        }

        /**
         * Handler called as an element within the content data is parsed.
         */
        @Override
        public void startElement (String namespaceURI, String localName, String qname, Attributes atts)
        {
            // characters appends text only while this is non-null, and endElement clears it again.
            m_ElementName = localName;
            m_ElementValue.setLength (0);
        }
    }
}
