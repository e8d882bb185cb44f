/*
 * Sends one deposit item's changes to the server as a multipart POST and folds the server's XML
 * verdict back into a copy of that item. run() checks the account, registration and deposit id,
 * connects, checks the certificate pin, then writes the account fields, the ids, the amount and
 * the images that the update type selects. DepositItemUpdateParser reads the reply and files each
 * failed check code on the copy's front or back results. A completed exchange and a thrown
 * exception both end with removeItemUpdate for the guid and updateDepositItem on the model; the
 * early returns skip both.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.ResultsConverters;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runnable for the network queue that uploads one item and records the server's per-check results
 * on mItem.
 */
public class DepositItemUpdateOperation implements Runnable {
    /**
     * Picks which sides are uploaded, which result lists startDocument clears and where failed
     * codes are filed.
     */
    final RDCDepositItemUpdateOperationType mUpdateType;
    final DepositItem mItem;
    final DepositModel mModel = DepositModel.sharedInstance();
    private final Deposit mDeposit;
    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final UUID mGuid;

    DepositItemUpdateOperation(Deposit _deposit, DepositItem _item, RDCDepositItemUpdateOperationType updateType, UUID guid, NetworkQueue.NetworkQueueCallback callback)
    {
        mDeposit = _deposit;
        // A new DepositItem is built from the caller's values; the parser and the error path
        // change this instance, and it is what updateDepositItem receives.
        mItem = new DepositItem(_item.getMember(), _item.getItemId(), _item.getAmount(), _item.getAmountCAR(), _item.getFrontHash(), _item.getWidthFront(), _item.getHeightFront(), _item.getBackHash(), _item.getWidthBack(), _item.getHeightBack(), _item.getImageResultsFront(), _item.getImageResultsBack());
        mUpdateType = updateType;
        mCallback = callback;
        mGuid = guid;

        // Raised once per construction and lowered in run()'s finally block, including on every
        // early return.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    public RDCDepositItemUpdateOperationType getType()
    {
        return mUpdateType;
    }

    public void run() {
        NetworkQueue networkQueue = NetworkQueue.getInstance();

        try {
            if(mModel.debugMode)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: start #%d", mItem.getItemId()));

            DepositAccount account = mModel.getCurrentAccount().getValue();
            // A missing account returns without calling the callback; finally still lowers the
            // operation count.
            if(account == null)
                return;
            // The deposit must already have a positive server id, because it is sent as
            // deposit_id.
            if (mModel.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED || !account.isValid() || mDeposit.deposit.getDepositId() <= 0) {
                if(mCallback != null)
                    mCallback.onError(new Exception("Invalid state"));
                return;
            }

            // Thread.interrupted() also clears the interrupt flag, so a cancelled thread stops
            // here and reports once.
            if(Thread.interrupted()) {
                if(mCallback != null)
                    mCallback.onError(new Exception("Thread interrupted"));
                return;
            }

            String boundary = MultipartForm.createBoundary();
            String strURL = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_DEPOSIT_ITEM_UPDATE"));
            URL url = new URL(strURL);

            URLConnection connection = MultipartForm.createConnection(url);
            connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

            if(mModel.debugMode)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: connect %s", connection.getURL().toString()));

            // The handshake comes first, so the fields below go only to a pinned host.
            connection.connect();

            // The cast requires an HTTPS connection; any other connection throws
            // ClassCastException, and the catch block handles it as a ConnectionError.
            if(!networkQueue.isCertificatePinValid((HttpsURLConnection)connection))
            {
                if(mCallback != null)
                    mCallback.onError(new Exception("Certificate pinning error"));

                return;
            }

            OutputStream stream = connection.getOutputStream();

            MultipartForm form = new MultipartForm(stream, boundary);

            form.writeField("requestor", account.requestor);
            form.writeField("session", account.session);
            form.writeField("timestamp", Long.toString(account.timestamp));
            form.writeField("routing", account.routing);
            form.writeField("member", account.member);
            form.writeField("account", account.account);
            form.writeField("MAC", account.MAC);

            // Locale.US keeps the number format fixed whatever the device locale, e.g. an amount
            // of 12.5 becomes "12.50" and not "12,50".
            form.writeField("deposit_id", String.format(Locale.US, "%d", mDeposit.deposit.getDepositId()));
            form.writeField("item_id", String.format(Locale.US, "%d", mItem.getItemId()));
            form.writeField("amount", String.format(Locale.US, "%.2f", mItem.getAmount()));
            // AMOUNTONLY skips both image blocks, so only the account fields, ids and amount are
            // posted.
            if (mUpdateType == RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || mUpdateType == RDCDepositItemUpdateOperationType.ALL) {
                form.writeFile("image", "image/png", "front.png", mModel.getImageSync(mItem, DepositItem.RDCImageType.FRONTBW));
                form.writeFile("imageColor", "image/jpeg", "front_color.jpg", mModel.getImageSync(mItem, DepositItem.RDCImageType.FRONTCOLOR));
            }
            if (mUpdateType == RDCDepositItemUpdateOperationType.BACKIMAGEONLY || mUpdateType == RDCDepositItemUpdateOperationType.ALL) {
                form.writeFile("imageBack", "image/png", "back.png", mModel.getImageSync(mItem, DepositItem.RDCImageType.BACKBW));
                // The colour back image is sent only when visionApiKey is null or empty.
                if(mModel.visionApiKey == null || mModel.visionApiKey.equals(""))
                    form.writeFile("imageColorBack", "image/jpeg", "back_color.jpg", mModel.getImageSync(mItem, DepositItem.RDCImageType.BACKCOLOR));
                form.writeField("iurearendorsement", String.format(Locale.US, "%d", mModel.iuRearEndorsement.getValue()));
            }

            // The multipart body must be fully written and closed before reading the response.
            form.flush();
            form.close();

            InputStream inputStream = connection.getInputStream();

            if(mModel.debugMode)
                Log.d("RDCFramework", String.format("DepositItemUpdateOperation: post %s", connection.getURL().toString()));

            // The parser keeps a reference to this operation and writes results straight into
            // mItem while it reads the stream.
            DepositItemUpdateParser parser = new DepositItemUpdateParser(this);
            parser.onParse(inputStream);

            connection.getInputStream().close();

            // The pending entry is removed before the model is updated, on this path and in the
            // catch block.
            networkQueue.removeItemUpdate(mGuid);
            mModel.updateDepositItem(mItem, mUpdateType);
            if(mCallback != null)
                mCallback.onSuccess();
        }
        catch (Exception ex) {
            ex.printStackTrace();

            networkQueue.removeItemUpdate(mGuid);

            // AMOUNTONLY has no case, so a failed amount-only update adds no ConnectionError to
            // either side but is still passed to updateDepositItem.
            switch(mUpdateType)
            {
                case FRONTIMAGEONLY:
                    mItem.addResultFront("ConnectionError");
                    break;
                case BACKIMAGEONLY:
                    mItem.addResultBack("ConnectionError");
                    break;
                case ALL:
                    mItem.addResultFront("ConnectionError");
                    mItem.addResultBack("ConnectionError");
                    break;
            }

            mModel.updateDepositItem(mItem, mUpdateType);

            if(mCallback != null)
                mCallback.onError(ex);
        }
        finally {
            networkQueue.decrementOperationCount();
        }
    }

    /**
     * FRONTIMAGEONLY and BACKIMAGEONLY upload one side, ALL uploads both, AMOUNTONLY uploads no
     * image.
     */
    public enum RDCDepositItemUpdateOperationType {
        FRONTIMAGEONLY,
        BACKIMAGEONLY,
        AMOUNTONLY,
        ALL
    }

    /**
     * SAX handler that treats each element's name as a check code and its text as that check's
     * verdict.
     */
    static class DepositItemUpdateParser extends DefaultHandler {
        final DepositItemUpdateOperation operation;
        private String m_ElementName = null;
        private StringBuilder m_ElementValue;
        private XMLReader m_XR;

        /**
         * Setup failures are only printed; m_XR then stays null, and onParse's catch files
         * SystemError on the front.
         */
        public DepositItemUpdateParser(DepositItemUpdateOperation _operation)
        {
            operation = _operation;

            try {

                SAXParserFactory saxPF = SAXParserFactory.newInstance();

                saxPF.setNamespaceAware(true);
                SAXParser saxP = saxPF.newSAXParser();
                m_XR = saxP.getXMLReader();
                try {
                    // Turning off external entities keeps the reply from pulling in outside
                    // resources during the parse.
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch(Exception e) {
                    // parser does not support these features; it resolves no external entities then
                }
                m_XR.setContentHandler(this);

                m_ElementValue = new StringBuilder(2048);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Text is gathered only between a startElement and the next endElement.
            if (m_ElementName != null)
            {
                m_ElementValue.append(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException
        {
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {

            try
            {
                // CARMismatch is ignored whatever its text.
                if(localName.equals("CARMismatch"))
                {
                    return;
                }
                else if(m_ElementValue.toString().equals("Failed"))
                {
                    // An element whose text is exactly "Failed" counts as a failed check named by
                    // the element; it is filed only if ResultsConverters knows that name for the
                    // chosen side.
                    switch(operation.mUpdateType) {
                        case FRONTIMAGEONLY:
                        // An amount-only update files its failures on the front.
                        case AMOUNTONLY:
                            if(ResultsConverters.dictErrorsFront.containsKey(localName))
                                operation.mItem.addResultFront(localName);
                            break;
                        case ALL:
                            // Codes both sides know are filed on the front; a code only the back
                            // knows falls through to the back.
                            if(ResultsConverters.dictErrorsFront.containsKey(localName)) {
                                operation.mItem.addResultFront(localName);
                                break;
                            }
                        case BACKIMAGEONLY:
                            if(ResultsConverters.dictErrorsBack.containsKey(localName))
                            {
                                // EndorsementUsability is dropped when the model's endorsement
                                // warnings are off.
                                if(localName.equals("EndorsementUsability") && !operation.mModel.enableEndorsementUsabilityWarnings)
                                    return;

                                operation.mItem.addResultBack(localName);
                            }
                            break;
                    }
                    // Each return in this chain skips the reset at the end of the method; the next
                    // startElement clears the buffer.
                    return;
                }
                else if(m_ElementValue.toString().equals("OK"))
                {
                    return;
                }
                else if(m_ElementValue.toString().equals("Passed"))
                {
                    return;
                }
                else if(m_ElementValue.toString().equals("Not Tested"))
                {
                    return;
                }
                else if(localName.equals("CARAmount"))
                {
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // prints. If the entered amount is 0 and the reply holds 125.00, the item's
                    // amount becomes 125.0.
                    operation.mItem.setAmountCAR(Double.parseDouble(m_ElementValue.toString()));
                    if(operation.mItem.getAmount() == 0)
                        operation.mItem.setAmount(operation.mItem.getAmountCAR());
                    operation.mModel.checkCARUsability(operation.mItem);
                }
                else if(localName.equals("LoginValidation") || localName.equals("InputValidation") || localName.equals("SystemError") || localName.equals("PreProcessing"))
                {
                    // These request-level errors, reached only when the text is none of the
                    // verdict words above, are all filed as SystemError; AMOUNTONLY records
                    // nothing.
                    if(operation.mUpdateType == RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || operation.mUpdateType == RDCDepositItemUpdateOperationType.ALL)
                        operation.mItem.addResultFront("SystemError");
                    else if(operation.mUpdateType == RDCDepositItemUpdateOperationType.BACKIMAGEONLY)
                        operation.mItem.addResultBack("SystemError");
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }

            m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        /**
         * Any parse failure files SystemError on the front, whatever the update type.
         */
        public void onParse(InputStream stream)
        {
            try
            {
                if(operation.mModel.debugMode) {
                    // With the "\\A" delimiter the Scanner returns the whole body as one token, so
                    // the reply can be logged after parsing; an empty body yields "".
                    Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(s.hasNext() == true ? s.next() : "");
                    stream.close();
                    m_XR.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                }
                else
                    m_XR.parse(new InputSource(stream));
            }
            catch(Exception e)
            {
                operation.mItem.addResultFront("SystemError");
                e.printStackTrace();
            }
        }

        @Override
        public void startDocument() throws SAXException
        {
            // The handler is reset at the start of every document.
            m_ElementName = null;
            m_ElementValue.setLength(0);

            // Only the sides being resent are cleared, so results for the other side survive this
            // update.
            if(operation.mUpdateType == RDCDepositItemUpdateOperationType.FRONTIMAGEONLY || operation.mUpdateType == RDCDepositItemUpdateOperationType.ALL)
                operation.mItem.clearResultsFront();
            if(operation.mUpdateType == RDCDepositItemUpdateOperationType.BACKIMAGEONLY || operation.mUpdateType == RDCDepositItemUpdateOperationType.ALL)
                operation.mItem.clearResultsBack();
            // An amount change clears only DupSuspectUsability and keeps the other front results.
            if(operation.mUpdateType == RDCDepositItemUpdateOperationType.AMOUNTONLY)
                operation.mItem.resultsFront.remove("DupSuspectUsability");
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Because the factory is namespace aware, localName is the name without any prefix.
            m_ElementName = localName;
            m_ElementValue.setLength(0);
        }
    }
}
