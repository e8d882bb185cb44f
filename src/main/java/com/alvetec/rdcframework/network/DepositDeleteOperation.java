/*
 * Asks the server to delete a deposit with a multipart POST and reports the outcome through the
 * queue callback. run requires a deposit, a current account, registered status and a valid
 * account. It then connects, checks the certificate pin, writes the account credentials and
 * deposit id, and parses the XML reply with the nested static parser. Unlike the commit operation,
 * it calls onError with "Invalid state" when the deposit or account is missing, checks the
 * interrupt flag before any network work, and decides success from the parser's flag rather than
 * from error text. The constructor raises the queue's operation count and run's finally block
 * lowers it.
 */
package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.DepositModel.RDCRegistrationStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Handles network deposit delete request
 */
public class DepositDeleteOperation implements Runnable {

    private final Deposit mDeposit;
    private final NetworkQueue.NetworkQueueCallback mCallback;
    private final DepositModel mModel ;

    /**
     * The count is raised here and lowered only when run finishes, so each instance has to be run
     * exactly once.
     */
    DepositDeleteOperation(Deposit deposit, NetworkQueue.NetworkQueueCallback callback) {
        this.mDeposit = deposit;
        this.mCallback = callback;
        this.mModel = DepositModel.sharedInstance();
        NetworkQueue.getInstance().incrementOperationCount();
    }

    @Override
    public void run()
    {
        try {
            Deposit deposit = mDeposit;
            // The account is read at run time, not captured at construction.
            DepositAccount account = mModel.getCurrentAccount().getValue();
            if (deposit != null && account != null) {
                // No canSubmit check on the deposit here; a delete needs only registration and a
                // valid account.
                if (mModel.registrationStatus == RDCRegistrationStatus.REGISTERED && account.isValid()) {
                    // The flag is tested before connecting, so an interrupted delete sends
                    // nothing; the test also clears the flag.
                    if (!Thread.interrupted()) {
                        String boundary = MultipartForm.createBoundary();
                        String uriString = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_DEPOSIT_DELETE"));

                        URL url;
                        URLConnection connection;
                        MultipartForm form;

                        url = new URL(uriString);
                        connection = MultipartForm.createConnection(url);
                        // The boundary has to be in the Content-Type, set before connect, so the
                        // server can split the parts.
                        connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));
                        // The handshake comes first, so the fields below go only to a pinned host.
                        connection.connect();

                        // The cast expects an HTTPS URL; any other connection type throws and is
                        // reported through the catch below.
                        if (NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection)) {
                            OutputStream outputStream = connection.getOutputStream();
                            form = new MultipartForm(outputStream, boundary);

                            // Only the credentials and the deposit id are sent: no account type,
                            // amount or mode fields.
                            form.writeField("requestor", account.requestor);
                            form.writeField("session", account.session);
                            form.writeField("timestamp", Long.toString(account.timestamp));
                            form.writeField("routing", account.routing);
                            form.writeField("member", account.member);
                            form.writeField("account", account.account);
                            form.writeField("MAC", account.MAC);

                            // Locale.US keeps the id in plain ASCII digits on any device locale.
                            form.writeField("deposit_id", String.format(Locale.US, "%d", deposit.deposit.getDepositId()));
                            // The request body is finished before the response stream is opened.
                            form.flush();
                            form.close();

                            //use response from get input stream
                            InputStream responseStream = connection.getInputStream();
                            if (mModel.debugMode) {
                                Log.d("RDCFramework", String.format("DepositDeleteOperation: post %s", connection.getURL().toString()));
                            }
                            DepositDeleteParser parser = new DepositDeleteParser();
                            parser.onParse(responseStream);
                            connection.getInputStream().close();

                            if (mCallback != null) {
                                // onParse swallows parse errors, so an unreadable reply leaves
                                // success false and is reported as "Invalid state" rather than
                                // with the parse error.
                                if (parser.success) {
                                    mCallback.onSuccess();
                                } else {
                                    mCallback.onError(new Exception("Invalid state"));
                                }
                            }
                        } else {
                            if (mCallback != null) {
                                mCallback.onError(new Exception("Certificate pinning error"));
                            }
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError(new Exception("Thread interrupted"));
                        }
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onError(new Exception("Invalid state"));
                    }
                }
            } else if (mCallback != null) {
                mCallback.onError(new Exception("Invalid state"));
            }
        } catch (Exception e) {
            // Any failure, whether URL, I/O or the HTTPS cast, is passed to onError.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e);
            }
        } finally {
            // Lowers the count raised in the constructor on every path out of run.
            NetworkQueue.getInstance().decrementOperationCount();
        }
    }

    /*
     * The implementation of an XML parser for deposit delete reponse messages. Parsing is done via delegate methods.
     */
    public static class DepositDeleteParser extends DefaultHandler {

        /**
         * Set once and never cleared during a parse, so any successful element marks the whole
         * response successful.
         */
        public boolean success = false;

        private XMLReader m_XR;
        /**
         * Used only to read the debug flag in onParse.
         */
        private DepositModel mDepositModel;
        private String m_ElementName;
        private StringBuilder m_ElementValue;

        public DepositDeleteParser() {
            super();

            try {
                // Get an instance of the SAXParserFactory
                mDepositModel = DepositModel.sharedInstance();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                m_XR = sp.getXMLReader();
                try {
                    // Do not resolve external entities in server responses
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                m_XR.setContentHandler(this);
                m_ElementValue = new StringBuilder(2048);
                // Each parser starts as a failure until a successful element is seen.
                this.success = false;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Not a delegate methd
        public void onParse(InputStream is) {
            try {
                // In debug mode the \A delimiter reads the whole body as one token so it can be
                // logged after parsing.
                if (mDepositModel.debugMode) {
                    Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(scanner.hasNext()?scanner.next():"");
                    is.close();
                    m_XR.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                } else {
                    m_XR.parse(new InputSource(is));
                }
            } catch (Exception e) {
                // A failure partway through keeps any success already recorded from earlier
                // elements.
                e.printStackTrace();
            }
        }

        /** Gets be called on the following structure:
         * <tag>characters</tag> */
        public void characters(char ch[], int start, int length) {

            // Text outside an open element, after an end tag, is dropped.
            if(this.m_ElementName == null) return;
            m_ElementValue.append(ch, start, length);
        }

        /** Gets be called on closing tags like:
         * </tag> */
        public void endElement(String uri, String localName, String qName){

            try {
                int code = -1;
                // These codes are local to this parser and do not match the commit parser's
                // numbering. Element names not listed leave the code at -1, which is neither
                // success nor a logged fault.
                switch (localName) {
                    case "LoginValidation":
                        code = 3;
                        break;
                    case "PreProcessing":
                        code = 4;
                        break;
                    case "SystemError":
                        code = 2;
                        break;
                    case "InputValidation":
                        code = 1;
                        break;
                    case "Success":
                        code = 0;
                        break;
                }

                // Success counts as success, and so do InputValidation and SystemError when their
                // text is OK; any other text and LoginValidation or PreProcessing are failures.
                if (code == 0 || ((code == 1 || code == 2) && m_ElementValue.toString().equals("OK"))) {
                    this.success = true;
                } else if (code == 3 || code == 4) {
                    // Faults are only logged
                    Log.w("RDCFramework", String.format("DepositDeleteOperation: %s", localName));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears state so text after this end tag is not added to the next value.
            this.m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        /**
         * Starts each document with no open element and an empty buffer.
         */
        public void startDocument() {
            this.m_ElementName = null;
            m_ElementValue.setLength(0);
        }

        /** Gets be called on opening tags like:
         * <tag> */
        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) {

            // Clearing the buffer at every start tag keeps a parent's text out of a child's value.
            this.m_ElementName = localName;
            m_ElementValue.setLength(0);
        }
    }
}
