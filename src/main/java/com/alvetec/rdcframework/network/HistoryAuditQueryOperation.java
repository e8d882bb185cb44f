/*
 * Fetches the current account's deposit history from the server and loads it into the shared
 * DepositModel. run() reads the current account, posts its credentials as a multipart form over
 * HTTPS once the certificate pin check passes, and hands the response stream to HistoryParser. The
 * parser builds one DepositHistory per Deposit element from SAX events, and at endDocument inserts
 * the list and posts the held-for-review count to the model. The NetworkQueue operation count
 * rises in the constructor and falls in run()'s finally block, so it stays balanced only if each
 * constructed operation is run.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is the Runnable for the HistoryAuditQueryOperation class.
 */
class HistoryAuditQueryOperation implements Runnable {

    // Data Members
    private final DepositModel mModel;
    private final NetworkQueue.NetworkQueueCallback mCallback;

    /**
     * Constructor.
     *
     * @param callback  The callback.
     */
    HistoryAuditQueryOperation(final NetworkQueue.NetworkQueueCallback callback) {
        mCallback = callback;

        mModel = DepositModel.sharedInstance();
        // Counting starts at construction rather than when run() begins; the finally block in
        // run() is the matching decrement.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    // MARK: - Runnable

    @Override
    public void run() {
        try {
            // A null account ends the run without any callback; only the operation count is
            // decremented.
            DepositAccount account = mModel.getCurrentAccount().getValue();

            if (account != null) {
                if (account.isValid()) {
                    String boundary = MultipartForm.createBoundary();
                    String path = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_HISTORY_QUERY"));
                    URLConnection conn = MultipartForm.createConnection(new URL(path));

                    conn.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));
                    // The handshake comes first, so the fields go only to a pinned host.
                    conn.connect();

                    // A connection that is not HTTPS fails this cast with ClassCastException,
                    // which the catch below reports through onError.
                    if (NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) conn)) {
                        OutputStream os = conn.getOutputStream();

                        MultipartForm mp = new MultipartForm(os, boundary);
                        mp.writeField("requestor",account.requestor);
                        mp.writeField("session", account.session);
                        mp.writeField("timestamp", Long.toString(account.timestamp));
                        mp.writeField("routing", account.routing);
                        mp.writeField("member", account.member);
                        mp.writeField("account", account.account);
                        mp.writeField("MAC", account.MAC);
                        mp.writeField("mode", mModel.testMode ? "test" : "prod");
                        // Closing the form finishes the request body, which must happen before the
                        // response stream is read.
                        mp.close();

                        if (mModel.debugMode)
                            Log.d("RDCFramework", String.format("HistoryAuditQueryOperation: post %s",
                                    conn.getURL().toString()));

                        HistoryParser parser = new HistoryParser();
                        // Parse failures do not throw here; onParse stores them in mError, so they
                        // reach the callback below as onError.
                        parser.onParse(conn.getInputStream());
                        conn.getInputStream().close();

                        // Success only means the reply parsed and no Error element was seen. An
                        // empty response still reports success after an empty list is inserted.
                        if (mCallback != null) {
                            if (parser.mError != null) {
                                mCallback.onError(new Exception(parser.mError));
                            } else {
                                mCallback.onSuccess();
                            }
                        }
                    } else if (mCallback != null) {
                        mCallback.onError(new Exception("Certificate pinning error"));
                    }
                } else if (mCallback != null) {
                    mCallback.onError(new Exception("Invalid state"));
                }
            }
        } catch (Exception e) {
            // Catches URL, I/O and cast failures from any step above and reports them with the
            // original exception.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e);
            }
        } finally {
            NetworkQueue.getInstance().decrementOperationCount();
        }
    }

    /**
     * Turns the history XML into DepositHistory items, keeping only the text of the element most
     * recently opened.
     */
    static class HistoryParser extends DefaultHandler {

        private XMLReader m_XR;
        private String m_ElementName;
        private StringBuilder m_ElementValue;

        private DepositModel mDepositModel;
        /**
         * The Deposit currently being filled; replaced on each Deposit start tag and added to
         * mHistory on its end tag.
         */
        private DepositHistory mItem;
        private List mHistory;

        Calendar mCalendar;
        SimpleDateFormat mdfOut;

        String mError;
        /**
         * Counts deposits whose status text is exactly "Held for Review"; the match is
         * case-sensitive, unlike the element-name checks.
         */
        private int heldForReviewDepositCount;

        HistoryParser() {
            try {
                mDepositModel = DepositModel.sharedInstance();
                mHistory = new ArrayList();
                mError = null;

                SAXParserFactory spf = SAXParserFactory.newInstance();

                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                m_XR = sp.getXMLReader();
                try {
                    // do not resolve external entities in the server response
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // feature not supported by this parser
                }
                m_XR.setContentHandler(this);

                // Initial capacity only; the builder grows if an element's text is longer.
                m_ElementValue = new StringBuilder(8192);

                mCalendar = Calendar.getInstance(Locale.getDefault());
                // Twelve-hour clock with an AM/PM marker, in US locale so the marker text does not
                // vary by device.
                mdfOut = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                heldForReviewDepositCount = 0;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is kept only after a start tag; once an end tag clears m_ElementName,
            // whitespace between elements is dropped.
            if (null != m_ElementName) {
                m_ElementValue.append(ch, start, length);
            }
        }

        @Override
        public void endDocument () {
            // Inserts the list even when it is empty, so a reply with no Deposit elements still
            // reaches the model.
            mDepositModel.insertDepositHistoryList(mHistory);
            mDepositModel.heldForReviewDepositCount.postValue(heldForReviewDepositCount);
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            try {
                // Checked before the field branches, so the item is added on its own end tag with
                // whatever fields were set inside it.
                if (localName.equalsIgnoreCase("Deposit")) {
                    mHistory.add(mItem);
                }
                // Null here means another end tag came just before, so only elements holding text
                // directly, with no child elements, are read as fields.
                if (null != m_ElementName) {
                    if (localName.equalsIgnoreCase("Deposit_ID")) {
                        // A bad or empty number throws, the catch below logs it, and the item
                        // keeps its default value while parsing goes on.
                        mItem.depositId = Long.parseLong(m_ElementValue.toString());
                    } else if (localName.equalsIgnoreCase("Deposit_Status")) {
                        mItem.depositStatus = m_ElementValue.toString();
                        if (mItem.depositStatus.equals("Held for Review")) heldForReviewDepositCount++;
                    } else if (localName.equalsIgnoreCase("Account_Number")) {
                        mItem.accountNumber = m_ElementValue.toString();
                    } else if (localName.equalsIgnoreCase("Items")) {
                        mItem.items = Integer.parseInt(m_ElementValue.toString());
                    } else if (localName.equalsIgnoreCase("Amount")) {
                        mItem.amount = Double.parseDouble(m_ElementValue.toString());
                    } else if (localName.equalsIgnoreCase("Release_Timestamp_UTC")) {
                        // An empty timestamp leaves the field unset instead of failing the parse.
                        if (m_ElementValue.length() > 0) {
                            // The cast applies before the multiply, so fractional seconds are
                            // dropped: "12.9" becomes 12, then 12000 ms.
                            mCalendar.setTimeInMillis(((long) Double.parseDouble(m_ElementValue.toString()) * 1000L));
                            mItem.releaseTimestamp = mdfOut.format(mCalendar.getTime());
                        }
                    } else if (localName.equalsIgnoreCase("Admin_Release_Timestamp_UTC")) {
                        if (m_ElementValue.length() > 0) {
                            mCalendar.setTimeInMillis(((long) Double.parseDouble(m_ElementValue.toString()) * 1000L));
                            mItem.adminReleaseTimestamp = mdfOut.format(mCalendar.getTime());
                        }
                    } else if (localName.equalsIgnoreCase("Memo")) {
                        mItem.memo = m_ElementValue.toString();
                    } else if (localName.equalsIgnoreCase("Notes")) {
                        mItem.notes = m_ElementValue.toString();
                    } else if (localName.equalsIgnoreCase("Error")) {
                        // This text becomes the exception message passed to onError in run().
                        mError = m_ElementValue.toString();
                    }
                }
            } catch (Exception e) {
                // A field element outside any Deposit has a null mItem, and the resulting
                // exception is logged and skipped here.
                e.printStackTrace();
            }

            // Reset after every end tag so text after a closing tag is never added to the next
            // element.
            m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        void onParse(InputStream is) {
            try {
                if (mDepositModel.debugMode) {
                    // The \A delimiter makes the whole stream one token; an empty body gives no
                    // token and falls back to an empty string.
                    java.util.Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(s.hasNext() ? s.next() : "");
                    is.close();
                    m_XR.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                } else
                    m_XR.parse(new InputSource(is));

            } catch (Exception e) {
                // Some exceptions carry no message, so the exception's string form is used to keep
                // mError non-null.
                mError = e.getMessage() != null ? e.getMessage() : e.toString();
                System.out.println(e.getMessage());
            }
        }

        @Override
        public void startDocument() {
            m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The member is read from the current account when each Deposit starts; an exception
            // here ends the parse and is stored as mError by onParse.
            if (localName.equals("Deposit")) {
                mItem = new DepositHistory(mDepositModel.getCurrentAccount().getValue().member);
            }

            m_ElementName = localName;
            m_ElementValue.setLength(0);
        }
    }
}
