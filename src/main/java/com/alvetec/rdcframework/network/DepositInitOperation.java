/*
 * Runs one deposit-init request on a network queue worker. It checks that a deposit and a valid,
 * registered account exist, opens the connection and confirms the certificate pin. It then posts
 * the account credentials, mode, device source and deposit ID as a multipart form. The XML reply
 * goes through DepositInitParser, which writes the returned Deposit_ID into the deposit, collects
 * Item entries and watches the validation elements. After the reply, the model updates the deposit
 * and the parser's sync compares remote items with local ones, queueing item updates or deletes
 * through NetworkQueue. The queue's operation count is raised in the constructor and lowered in
 * run's finally block.
 */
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
import com.alvetec.rdcframework.model.DepositItem;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Scanner;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The count raised in the constructor is lowered only in run's finally block, so each constructed
 * instance is expected to be run exactly once to keep the queue's count balanced.
 */
class DepositInitOperation implements Runnable
{
    /**
     * May be null; every report below is guarded by a null check.
     */
    private final NetworkQueue.NetworkQueueCallback mCallback;
    /**
     * Package-private so DepositInitParser can read the deposit, set its Deposit_ID and mark it
     * initialized.
     */
    final Deposit mDeposit;
    /**
     * Shared model singleton, read for the current account, settings, server URL and the debug and
     * test flags.
     */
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

        // Counted at construction rather than when run starts, so a queued but not yet running
        // operation already counts.
        NetworkQueue.getInstance ().incrementOperationCount ();
    }

    @Override
    public void run ()
    {
        try
        {
            // The account's value can be null when no account is current; the check below turns
            // that into an "Invalid state" error.
            final DepositAccount account = mModel.getCurrentAccount ().getValue ();

            if (mDeposit == null || account == null)
            {
                if (mCallback != null)
                    mCallback.onError (new Exception ("Invalid state"));

                return;
            }

            // Registration and account validity are checked before any network work, so an
            // unregistered client never builds a connection.
            if (mModel.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid ())
            {
                if (mCallback != null)
                    mCallback.onError (new Exception ("Invalid state"));

                return;
            }

            // Check that we haven't been canceled
            if (Thread.interrupted ())
            {
                // Thread.interrupted() also clears the interrupt flag, so the cancellation is
                // reported here once and later code on this thread does not see it.
                if (mCallback != null)
                    mCallback.onError (new Exception ("Thread interrupted"));

                return;
            }

            // Generate the multipart boundary which we use to separate fields
            String boundary = MultipartForm.createBoundary ();

            // Configure connection
            String urlStr = String.format ("%s/%s", mModel.serverURL, mModel.getSetting ("RDC_SETTING_URL_DEPOSIT_INIT"));
            // The server URL and the endpoint path from the model's settings are joined with one
            // slash; a malformed result makes new URL throw MalformedURLException, which the catch
            // below reports.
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
                // The cast above needs an HTTPS connection; any other kind throws
                // ClassCastException into the catch block. Returning here comes before any form
                // field is written, so the credentials are not sent when the pin check fails.
                if (mCallback != null)
                    mCallback.onError (new Exception ("Certificate pinning error"));

                return;
            }

            // The body must be fully written and closed before any response is read.
            OutputStream outputStream = connection.getOutputStream ();
            // Fields appear in the body in the order of the writeField calls below.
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
            // SCREENLAYOUT_SIZE_MASK keeps only the size bits; undefined, small and normal screens
            // give "3", large and xlarge give "5". For example, a normal-size phone sends "3" and
            // an xlarge tablet sends "5".
            String source = (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) ? "3" : "5";
            form.writeField ("source", source);

            // Deposit ID
            form.writeField ("deposit_id", String.format (Locale.US, "%d", mDeposit.deposit.getDepositId ()));

            // Close form
            form.flush ();
            form.close ();

            // Reading the input stream gets the response; for an HTTP error status
            // HttpURLConnection throws an IOException here, which the catch reports.
            InputStream inputStream = connection.getInputStream ();
            if (mModel.debugMode)
                Log.d ("RDCFramework", String.format ("DepositInitOperation: post %s", connection.getURL ().toString ()));

            // Parse for results
            DepositInitParser parser = new DepositInitParser (this);
            // Parsing fills the parser's item list and error, and may already set the deposit's ID
            // and initialized flag before updateDeposit runs.
            parser.onParse (inputStream);

            // Close the stream
            inputStream = connection.getInputStream ();
            inputStream.close ();

            // Update deposit on host
            mModel.updateDeposit (mDeposit);

            // Synchronize to the local deposit
            parser.sync ();

            // The error is checked only after updateDeposit and sync, so a reply with a failed
            // validation element still updates the deposit and may queue item work before the
            // error is reported.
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
            // Any failure from URL building, I/O, the cast or sync ends up here and goes to the
            // callback.
            e.printStackTrace ();

            // Propagate the error to caller
            if (mCallback != null)
                mCallback.onError (e);
        }
        finally
        {
            // Runs on every path, including each early return above.
            NetworkQueue.getInstance ().decrementOperationCount ();
        }
    }

    /**
     * SAX handler for the init reply. It collects one map per Item and sets error when a
     * validation element is not OK. It is used by constructing it with the operation, calling
     * onParse once, then sync.
     */
    public static class DepositInitParser extends DefaultHandler
    {
        /**
         * Null means no validation failure was seen; set to "SystemError" by endElement or a
         * failed parse.
         */
        public String error;

        /**
         * Gives the handlers access to the deposit being initialized and to the shared model.
         */
        final DepositInitOperation operation;
        private XMLReader m_XR;
        /**
         * Text buffer for the current element; cleared at every start and end tag.
         */
        private StringBuilder m_ElementValue;
        /**
         * Non-null only between an element's start and end tags; characters appends only then, so
         * text after a closing tag is dropped.
         */
        private String m_ElementName;

        // parsing state
        final private ArrayList items = new ArrayList();
        /**
         * Current Item map, replaced at each Item start tag and added to items at its end tag; the
         * child elements write into it.
         */
        HashMap item;

        /**
         * Instantiate.
         *
         * @param op Operation.
         */
        public DepositInitParser (DepositInitOperation op)
        {
            super ();

            this.operation = op;

            try
            {
                // create internal object
                SAXParserFactory SPF = SAXParserFactory.newInstance ();
                SPF.setNamespaceAware (true);
                SAXParser sp = SPF.newSAXParser ();

                // create an XML
                m_XR = sp.getXMLReader ();

                // do not resolve external entities
                try
                {
                    // Features a parser does not support throw, and those exceptions are ignored
                    // so setup continues.
                    m_XR.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (Exception ignored)
                {
                }

                m_XR.setContentHandler (this);

                // allocate output value string builder
                m_ElementValue = new StringBuilder (2048);

                // initialize
                error = null;
            }
            catch (Exception e)
            {
                // If setup fails, m_XR stays null, so the parse call in onParse throws and onParse
                // sets error to "SystemError".
                e.printStackTrace ();
            }
        }

        /**
         * Parse.
         */
        public void onParse (final InputStream stream)
        {
            try
            {
                if (operation.mModel.debugMode)
                {
                    // The "\\A" delimiter matches only the start of input, so next() returns the
                    // whole reply; an empty reply gives "", which fails to parse and sets error.
                    @SuppressWarnings ("resource") Scanner s = new Scanner (stream, "UTF-8").useDelimiter ("\\A");
                    StringBuilder sb = new StringBuilder (s.hasNext () ? s.next () : "");
                    stream.close ();
                    // Parsing a string copy lets the raw reply be logged after the stream is
                    // closed.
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
                // A reply that cannot be parsed is an error, whatever state was gathered so far.
                error = "SystemError";
                e.printStackTrace ();
            }
        }

        /*
         * Event Handlers
         */
        @Override
        public void startDocument ()
        {
            m_ElementName = null;
            m_ElementValue.setLength (0);
        }

        @Override
        public void endDocument ()
        {
        }

        /**
         * Handler called as an element within the content data is parsed.
         */
        @Override
        public void startElement (String namespaceURI, String localName, String qname, Attributes atts)
        {
            // localName is used because the factory is namespace aware; the qualified name is
            // ignored.
            m_ElementName = localName;
            m_ElementValue.setLength (0);

            if (localName.equals ("Item"))
                this.item = new HashMap ();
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
                    case "Item":
                        // The map was filled by the child elements read since the matching Item
                        // start tag.
                        items.add (item);
                        break;
                    case "Item_ID":
                        item.put ("itemId", m_ElementValue.toString ());
                        break;
                    case "Amount":
                        item.put ("amount", m_ElementValue.toString ());
                        break;
                    case "hasFrontImage":
                        item.put ("hasFrontImage", m_ElementValue.toString ());
                        break;
                    case "hasBackImage":
                        item.put ("hasBackImage", m_ElementValue.toString ());
                        break;
                    case "Deposit_ID":
                        if (operation.mDeposit != null)
                        {
                            // Non-numeric text throws NumberFormatException, which the catch below
                            // only prints, so the deposit keeps its old ID and initialized flag.
                            operation.mDeposit.setDepositId (Long.parseLong (m_ElementValue.toString ()));
                            operation.mDeposit.setInitialized (true);
                        }
                        break;
                }

                // Any text other than exactly "OK" sets error, even "OK" with surrounding
                // whitespace; nothing resets error to null afterwards.
                if (localName.equals ("LoginValidation") || localName.equals ("InputValidation"))
                {
                    if (!m_ElementValue.toString ().equals ("OK"))
                        error = "SystemError";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }

            // clear state
            m_ElementName = null;
            m_ElementValue.setLength (0);
        }

        /**
         * Handler called when character data is encountered within an element.
         */
        @Override
        public void characters (char ch[], int start, int length)
        {
            // The parser may deliver one element's text in several chunks, so it is appended
            // instead of assigned.
            if (m_ElementName != null)
                m_ElementValue.append (ch, start, length);
        }

        /**
         * Sync initial deposit items with delta changes we've immediately identified.
         */
        public void sync ()
        {
            // Locals
            final DepositAccount account = operation.mModel.getCurrentAccount ().getValue ();

            // An uninitialized deposit means no Deposit_ID was applied, so there is nothing to
            // reconcile.
            if (operation.mDeposit == null || account == null || !operation.mDeposit.isInitialized ())
                return;

            // Handle freshly created deposit case
            if (items.size () == 0 && operation.mDeposit.items.size () == 1)
            {
                DepositItem item = operation.mDeposit.items.get (0);
                if (!item.isBackImagePresent () && !(item.getAmount () > 0.00))
                    return;

                if (operation.mModel.debugMode)
                    Log.d ("RDCFramework", String.format ("DepositInitOperation sync:update: %s", item.toString ()));

                NetworkQueue.getInstance ().sendDepositItemUpdate (operation.mDeposit,
                                                                   item,
                                                                   DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.ALL,
                                                                   null);
                return;
            }

            // Handle local inconsistencies
            if (operation.mDeposit.items.size () != items.size () && operation.mDeposit.items.size () != items.size () + 1)
            {
                for (DepositItem item : operation.mDeposit.items)
                {
                    // Items with no image and no positive amount are not sent.
                    if (!item.isFrontImagePresent () && !item.isBackImagePresent () && !(item.getAmount () > 0.00))
                        continue;

                    if (operation.mModel.debugMode)
                        Log.d ("RDCFramework", String.format ("DepositInitOperation sync:update2: %s", item.toString ()));

                    NetworkQueue.getInstance ().sendDepositItemUpdate (operation.mDeposit,
                                                                       item,
                                                                       DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.ALL,
                                                                       null);
                }

                // Check for locally deleted items
                for (HashMap itemDesc : (ArrayList<HashMap>) items)
                {
                    String itemIdStr = (String) itemDesc.get ("itemId");
                    // An Item without Item_ID throws NullPointerException out of sync into run's
                    // catch, and any later items are not processed.
                    Objects.requireNonNull (itemIdStr);
                    Long itemId = Long.parseLong (itemIdStr);
                    DepositItem depositItem = operation.mDeposit.getItemWithItemId (itemId);
                    if (depositItem == null)
                    {
                        if (operation.mModel.debugMode)
                            Log.d ("RDCFramework", String.format ("DepositInitOperation sync:remote delete %d", itemId));

                        // Fire remote delete
                        NetworkQueue.getInstance ().sendDepositItemDelete (operation.mDeposit,
                                                                           new DepositItem (account.member, itemId, 0.0, 0.0),
                                                                           null);
                    }
                }

                return;
            }

            // Deep check of remote items against local
            for (HashMap itemDesc : (ArrayList<HashMap>) items)
            {
                // Skip remote items that are not present locally
                String itemIdStr = (String) itemDesc.get ("itemId");
                Objects.requireNonNull (itemIdStr);
                long itemId = Long.parseLong (itemIdStr);
                DepositItem depositItem = operation.mDeposit.getItemWithItemId (itemId);
                if (depositItem == null)
                    continue;

                // Check if we have an update pending for this item
                if (NetworkQueue.getInstance ().isItemUpdateRunning (depositItem))
                {
                    if (operation.mModel.debugMode)
                        Log.d ("RDCFramework", String.format ("DepositInitOperation sync:ok update queued: %s", depositItem.toString ()));

                    continue;
                }

                // Pull relevant data
                String amount = (String) itemDesc.get ("amount");
                String frontFlag = (String) itemDesc.get ("hasFrontImage");
                Objects.requireNonNull (frontFlag);
                // Flags are parsed as integers: "0" is false, any other integer is true, and
                // non-numeric text throws NumberFormatException.
                boolean hasFrontImage = (Integer.parseInt (frontFlag) != 0);
                String backFlag = (String) itemDesc.get ("hasBackImage");
                Objects.requireNonNull (backFlag);
                boolean hasBackImage = (Integer.parseInt (backFlag) != 0);

                if (operation.mModel.debugMode)
                {
                    Log.d ("RDCFramework", String.format ("DepositInitOperation sync:remoteItem itemId=%d amount=%.2f front=%s back=%s",
                                                          itemId,
                                                          Double.parseDouble (amount),
                                                          hasFrontImage ? "YES" : "NO",
                                                          hasBackImage ? "YES" : "NO"));
                }

                // Determine if we need to fire the update operation
                if ((depositItem.getAmount () != Double.parseDouble (amount)) ||
                    (depositItem.isFrontImagePresent () && !hasFrontImage) ||
                    (depositItem.isBackImagePresent () && !hasBackImage))
                {
                    // Amounts are compared as exact doubles, so local 12.50 against remote "12.5"
                    // matches. A local image that the server lacks triggers an update, but a
                    // remote image missing locally does not. Only the first mismatched item is
                    // updated, and the method then returns.
                    if (operation.mModel.debugMode)
                        Log.d ("RDCFramework", String.format ("DepositInitOperation sync:update ALL %s", depositItem.toString ()));

                    // Update the ALL
                    NetworkQueue.getInstance ().sendDepositItemUpdate (operation.mDeposit,
                                                                       depositItem,
                                                                       DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.ALL,
                                                                       null);

                    // Stop at the first update
                    return;
                }
            }
        }
    }
}
