/*
 * Fetches a report link for one deposit from the server. run() picks the review report URL when
 * the status is "Held for Review" and the history report URL otherwise, checks the certificate
 * pin, then posts the account fields, the mode and deposit_id as a multipart form. ReportParser
 * reads the XML reply for a URL or an Error element. The callback then gets either an error or a
 * JSON object holding the URL. Construction raises the queue's operation count, and run() lowers
 * it in its finally block.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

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

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class DepositReportOperation implements Runnable {
    private final long mDepositId;
    private final String mDepositStatus;
    private final NetworkQueue.NetworkQueueCallbackWithResults mCallback;
    private final DepositModel mModel = DepositModel.sharedInstance();

    DepositReportOperation(long _depositId, String _depositStatus, NetworkQueue.NetworkQueueCallbackWithResults callback)
    {
        mDepositId = _depositId;
        mDepositStatus = _depositStatus;
        mCallback = callback;

        NetworkQueue.getInstance().incrementOperationCount();
    }

    public void run() {
        try {
            DepositAccount account = mModel.getCurrentAccount().getValue();
            // A missing account returns without calling the callback; finally still lowers the
            // operation count.
            if(account == null)
                return;
            if (!account.isValid()) {
                if(mCallback != null)
                    mCallback.onError(new Exception("Invalid state"));
                return;
            }

            String boundary = MultipartForm.createBoundary();
            // The status must match "Held for Review" exactly, including case; a null status
            // throws, and the catch passes the exception to onError.
            String strURL = String.format("%s/%s", mModel.serverURL, (mDepositStatus.equals("Held for Review") ? mModel.getSetting("RDC_SETTING_URL_REVIEW_REPORT") : mModel.getSetting("RDC_SETTING_URL_HISTORY_REPORT")));
            URL url = new URL(strURL);

            URLConnection connection = MultipartForm.createConnection(url);
            connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

            // The handshake comes first, so the fields below go only to a pinned host.
            connection.connect();

            // The cast requires an HTTPS connection; any other connection throws, and the catch
            // reports the exception through onError.
            if(!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection)connection))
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
            // testMode sends "test", otherwise "prod".
            form.writeField("mode", mModel.testMode ? "test" : "prod");
            form.writeField("deposit_id", mDepositId);

            form.close();

            if(mModel.debugMode)
                Log.d("RDCFramework", String.format("DepositReportOperation: post %s", connection.getURL().toString()));
            ReportParser parser = new ReportParser();
            // A reply that cannot be parsed, or a URL that is not one, sets mError.
            parser.onParse(connection.getInputStream());

            connection.getInputStream().close();

            // An Error element or a parse failure wins, even when a URL was also read.
            if(parser.mError != null) {
                if(mCallback != null)
                    mCallback.onError(new Exception(parser.mError));

                return;
            }

            JSONObject jsonObject = new JSONObject();
            // If the reply had neither a URL nor an Error element, mUrl is null, and the resulting
            // exception is passed to onError.
            jsonObject.put("URL", parser.mUrl.toString());
            if(mCallback != null)
                mCallback.onSuccess(jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();

            if(mCallback != null)
                mCallback.onError(ex);
        } finally {
            NetworkQueue.getInstance().decrementOperationCount();
        }
    }

    /**
     * SAX handler that keeps the text of the last URL element as a URL and the text of the last
     * Error element as mError.
     */
    static class ReportParser extends DefaultHandler {
        private DepositModel mDepositModel;
        String mError;
        URL mUrl;
        private String m_ElementName = null;
        private StringBuilder m_ElementValue;
        private XMLReader m_XR;

        ReportParser()
        {
            try {
                mDepositModel = DepositModel.sharedInstance();
                mError = null;

                SAXParserFactory saxPF = SAXParserFactory.newInstance();

                saxPF.setNamespaceAware(true);
                SAXParser saxP = saxPF.newSAXParser();
                m_XR = saxP.getXMLReader();
                try {
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch(Exception e) {
                    // parser does not support these features; it resolves no external entities then
                }
                m_XR.setContentHandler(this);

                m_ElementValue = new StringBuilder(8192);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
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
            try {
                // Names are matched ignoring case, so "url" also counts; other elements are
                // ignored. Malformed URL text throws, and the catch stores the message as mError.
                if(localName.equalsIgnoreCase("URL"))
                    mUrl = new URL(m_ElementValue.toString());
                else if(localName.equalsIgnoreCase("Error"))
                    mError = m_ElementValue.toString();

            } catch(Exception ex) {
                mError = ex.getMessage();
                ex.printStackTrace();
            }

            m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        void onParse(InputStream stream)
        {
            try
            {
                // In debug mode the whole body is read into a string so it can be logged after
                // parsing.
                if(mDepositModel.debugMode) {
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
                // The fallback to toString() leaves mError non-null whenever parsing fails, so
                // run() reports an error instead of reading mUrl.
                mError = e.getMessage() != null ? e.getMessage() : e.toString();
                System.out.println(e.getMessage());
            }
        }

        @Override
        public void startDocument() throws SAXException
        {
            // The handler is reset at the start of every document.
            m_ElementName = null;
            m_ElementValue.setLength(0);
        }


        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Starting any element drops text gathered so far, so only an element's own text
            // reaches endElement.
            m_ElementName = localName;
            m_ElementValue.setLength(0);
        }

    }
}
