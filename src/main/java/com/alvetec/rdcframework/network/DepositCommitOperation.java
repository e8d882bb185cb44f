/*
 * Sends a deposit commit to the server as a multipart POST and records the reply in the shared
 * DepositModel. run checks that a deposit and a current account exist and clears the previous
 * commit result. It then requires registered status, a valid account and a submittable deposit,
 * connects, checks the certificate pin, writes the credential and deposit fields, and passes the
 * response to the inner SAX parser. The parser writes the deposit id, disposition and message
 * straight into the model and records fault text in its error field. run uses that field to choose
 * between onError and onSuccess followed by a CommitComplete broadcast. The constructor raises the
 * queue's operation count and run's finally block lowers it, so each instance has to be run
 * exactly once to keep the count balanced.
 */
package com.alvetec.rdcframework.network;

import android.content.Intent;
import android.content.res.Configuration;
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

/**
 * Network operation that posts a deposit commit request and parses the XML response.
 */
class DepositCommitOperation implements Runnable {

    private final Deposit mDeposit;
    private final NetworkQueue.NetworkQueueCallback mCallback;

    /**
     * Shared singleton; the inner parser writes its results into it through this reference.
     */
    final DepositModel mModel;

    /**
     * The count is raised at construction, not when run starts, so a queued but unstarted commit
     * already counts as pending.
     */
    DepositCommitOperation(Deposit deposit, NetworkQueue.NetworkQueueCallback callback) {
        this.mDeposit = deposit;
        this.mCallback = callback;
        this.mModel = DepositModel.sharedInstance();
        NetworkQueue.getInstance().incrementOperationCount();
    }

    @Override
    public void run() {
        try {
            Deposit deposit = mDeposit;
            // The account is read when run executes, so it reflects the account current at that
            // moment, not at construction.
            DepositAccount account = mModel.getCurrentAccount().getValue();
            // When the deposit or account is null, nothing is sent and no callback fires; only the
            // finally block runs.
            if (deposit != null && account != null) {
                // Reset the result of any previous commit
                synchronized (DepositModel.class) {
                    mModel.depositId = 0;
                    mModel.depositDisposition = null;
                    mModel.depositDispositionMessage = null;
                }

                // These checks come after the reset, so a rejected request still clears the
                // previous commit result before reporting "Invalid state".
                if (mModel.registrationStatus == RDCRegistrationStatus.REGISTERED && account.isValid() && deposit.canSubmit()) {
                    String boundary = MultipartForm.createBoundary();
                    // Joins the server URL and the configured commit path with one slash.
                    String uriString = String.format("%s/%s", mModel.serverURL, mModel.getSetting("RDC_SETTING_URL_DEPOSIT_COMMIT"));

                    URL url;
                    URLConnection connection;
                    MultipartForm form;

                    url = new URL(uriString);
                    connection = MultipartForm.createConnection(url);
                    // The boundary has to be in the Content-Type, and set before connect, so the
                    // server can split the parts written below.
                    connection.setRequestProperty("Content-Type", MultipartForm.getContentType(boundary));

                    // The pin check runs after connect, because the server certificate is only
                    // known once the connection is made. On failure nothing is sent and the
                    // response is never read.
                    connection.connect();

                    // The cast expects an HTTPS URL; any other connection type throws here and is
                    // reported through the catch below.
                    if (!NetworkQueue.getInstance().isCertificatePinValid((HttpsURLConnection) connection)) {
                        if (mCallback != null) {
                            mCallback.onError(new Exception("Certificate pinning error"));
                        }
                        // Returning still runs the finally block, so the operation count is
                        // lowered.
                        return;
                    }

                    OutputStream outputStream = connection.getOutputStream();
                    form = new MultipartForm(outputStream, boundary);

                    // The credential fields and MAC are copied from the account unchanged; this
                    // operation does not compute them.
                    form.writeField("requestor", account.requestor);
                    form.writeField("session", account.session);
                    form.writeField("timestamp", Long.toString(account.timestamp));
                    form.writeField("routing", account.routing);
                    form.writeField("member", account.member);
                    form.writeField("account", account.account);
                    form.writeField("accountType", account.accountType);
                    form.writeField("MAC", account.MAC);
                    // Locale.US keeps a period as the decimal separator on every device: 125.5 is
                    // sent as "125.50".
                    form.writeField("amount", String.format(Locale.US, "%.2f", deposit.getDepositAmount()));
                    form.writeField("deposit_id", String.format(Locale.US, "%d", deposit.deposit.getDepositId()));
                    form.writeField("mode", mModel.testMode ? "test" : "prod");

                    // Masking screenLayout keeps only the size class. Small and normal screens
                    // send source "3", large and extra-large send "5".
                    int screenSize = mModel.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    String deviceType = screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE ? "3" : "5";
                    form.writeField("source", deviceType);

                    String memo = deposit.deposit.getMemo();
                    // The memo field is left out when the memo is null or empty.
                    if (memo != null && memo.length() > 0) {
                        form.writeField("memo", memo);
                    }

                    // The request body is finished before the response stream is opened.
                    form.flush();
                    form.close();
                    // Thread.interrupted clears the flag as it tests it. An interrupt that arrives
                    // while the fields are written means the body was written but the response is
                    // not read.
                    if (!Thread.interrupted()) {
                        InputStream responseStream = connection.getInputStream();
                        if (mModel.debugMode) {
                            Log.d("RDCFramework", String.format("DepositCommitOperation: post %s", connection.getURL().toString()));
                        }
                        DepositCommitParser parser = new DepositCommitParser();
                        parser.onParse(responseStream);
                        connection.getInputStream().close();

                        // Only a fault element or a failed parse sets error. A response with no
                        // fault counts as success even if DepositID was missing, in which case
                        // depositId stays 0.
                        if (parser.error != null) {
                            if (mCallback != null) {
                                mCallback.onError(new Exception(parser.error));
                            }
                        } else {
                            if (mCallback != null) {
                                mCallback.onSuccess();
                            }
                            // Sent only on success, after onSuccess, with the values the parser
                            // stored in the model.
                            Intent intent = new Intent("com.alvetec.deposit.CommitComplete");
                            intent.putExtra("depositId", mModel.depositId);
                            intent.putExtra("depositDisposition", mModel.depositDisposition);
                            mModel.getApplicationContext().sendBroadcast(intent);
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
            }
        } catch (Exception e) {
            // Any failure, whether URL, I/O or the HTTPS cast, ends here and is passed to onError.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onError(e);
            }
        } finally {
            // Lowers the count raised in the constructor on every path out of run.
            NetworkQueue.getInstance().decrementOperationCount();
        }
    }

    /**
     * Parses responses to deposit commit requests.
     */
    public class DepositCommitParser extends DefaultHandler {

        /**
         * Left null if setup in the constructor fails. The parse call in onParse then throws
         * inside its own catch, which sets error.
         */
        private XMLReader m_XR;
        private String m_ElementName;
        private StringBuilder m_ElementValue;
        /**
         * Null until a fault element is seen or parsing fails. A later fault overwrites an earlier
         * one.
         */
        public String error;

        public DepositCommitParser() {
            super();
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                m_XR = sp.getXMLReader();
                try {
                    // Do not resolve external entities in server responses
                    m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // A reader that does not support these features throws, and that is ignored,
                    // so parsing goes on with its defaults.
                    m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                m_XR.setContentHandler(this);
                // One buffer is reused for every element and is cleared at each start tag.
                m_ElementValue = new StringBuilder(2048);
                error = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Not a delegate method;
        public void onParse(InputStream is) {
            try {
                if (mModel.debugMode) {
                    // In debug mode the \A delimiter makes the whole body a single token, so the
                    // reply can be logged. The log line comes after parsing, so a failed parse is
                    // not logged.
                    Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                    StringBuilder sb = new StringBuilder(scanner.hasNext() ? scanner.next() : "");
                    is.close();
                    m_XR.parse(new InputSource(new StringReader(sb.toString())));
                    Log.d("RDCFramework", sb.toString());
                } else {
                    m_XR.parse(new InputSource(is));
                }
            } catch (Exception e) {
                // A reply that cannot be parsed is a failure, not a commit without faults.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                e.printStackTrace();
            }
        }

        /** Gets be called on the following structure:
         * <tag>characters</tag> */
        public void characters(char ch[], int start, int length) {
            // Text seen after an end tag and before the next start tag is dropped.
            if (this.m_ElementName == null) return;
            m_ElementValue.append(ch, start, length);
        }

        /** Gets be called on closing tags like:
         * </tag> */
        public void endElement(String uri, String localName, String qName) {
            try {
                // DepositID
                if (localName.equals("DepositID")) {
                    // Non-numeric text throws and is caught below, leaving depositId at 0. This
                    // return and the two below skip the reset at the end of the method, so the
                    // value stays in the buffer until the next start tag.
                    mModel.depositId = Long.parseLong(m_ElementValue.toString());
                    return;
                }
                // DepositDisposition
                if (localName.equals("DepositDisposition")) {
                    mModel.depositDisposition = m_ElementValue.toString();
                    if (m_ElementValue.toString().equals("Held for Review")) {
                        // Each "Held for Review" reply raises the shared held-for-review count by
                        // one.
                        int reviewCount = mModel.heldForReviewDepositCount.getValue();
                        mModel.heldForReviewDepositCount.postValue(reviewCount + 1);
                    }
                    return;
                }
                // DepositDispositionMessage
                if (localName.equals("DepositDispositionMessage")) {
                    mModel.depositDispositionMessage = m_ElementValue.toString();
                    return;
                }
                // Boolean OK-values are here
                if (m_ElementValue.toString().equals("OK") || m_ElementValue.toString().equals("Passed") || m_ElementValue.toString().equals("Not Tested")) {
                    return;
                }
                // Faults
                int code = -1;
                // Only these four element names count as faults; other elements with other text
                // are ignored.
                switch (localName) {
                    case "LoginValidation":
                        code = 0;
                        break;
                    case "InputValidation":
                        code = 1;
                        break;
                    case "SystemError":
                        code = 2;
                        break;
                    case "PreProcessing":
                        code = 3;
                        break;
                }

                if (code == 0 || code == 1 || code == 2 || code == 3) {
                    // The fault element's own text becomes the error passed to onError.
                    error = m_ElementValue.toString();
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
        public void startElement(String uri, String localName, String qName,
                                  Attributes attribute) {
                // Clearing the buffer at every start tag means a parent's text before a child is
                // dropped, not mixed into the child's value.
                this.m_ElementName = localName;
                this.m_ElementValue.setLength(0);
        }
    }
}
