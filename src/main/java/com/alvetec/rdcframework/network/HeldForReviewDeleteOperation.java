package com.alvetec.rdcframework.network;

import android.util.Log;

import androidx.annotation.Nullable;

import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is the Runnable for the HeldForReviewDeleteOperation class.
 */
class HeldForReviewDeleteOperation implements Runnable {

    // Data Members
    final DepositAccount mAccount;
    final long mDepositId;

    private final DepositModel mModel;
    private final NetworkQueue.NetworkQueueCallback mCallback;

    /**
     * Constructor.
     *
     * @param account   The account the deposit belongs to.
     * @param depositId The id of the deposit to delete.
     * @param callback  The callback.
     */
    HeldForReviewDeleteOperation(final DepositAccount account,
                                        final long depositId,
                                        final @Nullable NetworkQueue.NetworkQueueCallback callback) {
        mAccount = account;
        mDepositId = depositId;
        mCallback = callback;

        mModel = DepositModel.sharedInstance();
        // The pending count goes up at construction, not when run() starts. Only the finally block
        // in run() brings it back down, so every constructed operation must be run exactly once.
        NetworkQueue.getInstance().incrementOperationCount();
    }

    // MARK: - Runnable

    /**
     * This method is called to execute the held-for-review delete request.
     *
     */
    @Override
    public void run() {
        try {
            // A null account ends the operation silently. No callback fires and only the count is
            // decremented.
            if (mAccount != null) {
                if (mAccount.isValid()) {
                    String boundary = MultipartForm.createBoundary();
                    String path = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_REVIEW_DELETE"));
                    URLConnection conn = MultipartForm.createConnection(new URL(path));

                    conn.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));
                    conn.connect();

                    // The cast assumes an HTTPS connection. Any other connection type throws here,
                    // and the catch below reports it through onError. The pin check runs after
                    // connect() so the server certificate is available, and before the fields are
                    // written, so they go only to a pinned host.
                    if (NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) conn)) {
                        OutputStream os = conn.getOutputStream();

                        MultipartForm mp = new MultipartForm(os, boundary);
                        mp.writeField("requestor", mAccount.requestor);
                        mp.writeField("session", mAccount.session);
                        mp.writeField("timestamp", Long.toString(mAccount.timestamp));
                        mp.writeField("routing", mAccount.routing);
                        mp.writeField("member", mAccount.member);
                        mp.writeField("account", mAccount.account);
                        mp.writeField("MAC", mAccount.MAC);
                        mp.writeField("mode", mModel.testMode ? "test" : "prod");
                        mp.writeField("deposit_id", mDepositId);
                        mp.close();

                        if (mModel.debugMode)
                            Log.d("RDCFramework", String.format("HeldForReviewDeleteOperation: post %s",
                                    conn.getURL().toString()));

                        DeleteParser parser = new DeleteParser(this);
                        // The local history item is removed during parsing, as soon as a Deleted
                        // element closes. That happens before either callback fires.
                        parser.onParse(conn.getInputStream());
                        conn.getInputStream().close();

                        // Success only means the reply parsed and no Error element was seen. A
                        // response with neither Deleted nor Error still reports onSuccess, and the
                        // local item is left in place.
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
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e);
            }
        } finally {
            // This runs on every exit path, including a null account, the error callbacks and
            // thrown exceptions, so each constructor increment gets exactly one matching
            // decrement.
            NetworkQueue.getInstance().decrementOperationCount();
        }
    }

    static class DeleteParser extends DefaultHandler {

        private XMLReader m_XR;
        private String m_ElementName;
        private StringBuilder m_ElementValue;

        private DepositModel mDepositModel;
        final HeldForReviewDeleteOperation operation;

        String mError;

        /**
         * If setup fails, the error is printed and m_XR may stay null. onParse then throws, and
         * its own catch records that as mError.
         */
        DeleteParser(final HeldForReviewDeleteOperation op) {
            operation = op;
            try {
                mDepositModel = DepositModel.sharedInstance();
                mError = null;

                SAXParserFactory spf = SAXParserFactory.newInstance();

                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                m_XR = sp.getXMLReader();
                // Each feature is attempted, and a parser that rejects one is still used without
                // it.
                try {
                    // do not resolve external entities in the server response
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // feature not supported by this parser
                }
                m_XR.setContentHandler(this);

                m_ElementValue = new StringBuilder(8192);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Only text that arrives while an element is open is collected. Whitespace between a
            // closed child and the next start tag is dropped.
            if (null != m_ElementName) {
                m_ElementValue.append(ch, start, length);
            }
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            try {
                if (localName.equalsIgnoreCase("Deleted")) {
                    // The model deletes by the owning operation's account and deposit id, not by
                    // any value read from the response.
                    mDepositModel.deleteDepositHistoryItem(operation.mAccount, operation.mDepositId);

                } else if (localName.equalsIgnoreCase("Error")) {
                    mError = m_ElementValue.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both are reset after every end tag. Text that follows a nested child's end tag is
            // therefore not collected for the enclosing element.
            m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        /**
         * In debug mode the whole body is read into memory, then parsed from the string and
         * logged. A parse error is kept in mError, next to whatever state was reached.
         */
        void onParse(InputStream is) {
            try {
                if (mDepositModel.debugMode) {
                    java.util.Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(s.hasNext() ? s.next() : "");
                    is.close();
                    m_XR.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                } else
                    m_XR.parse(new InputSource(is));

            } catch (Exception e) {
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
            m_ElementName = localName;
            m_ElementValue.setLength(0);
        }
    }
}
