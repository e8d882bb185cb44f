/*
 * Parses an XML registration response with SAX and copies the values it finds into the shared
 * DepositModel, taking a lock on the DepositModel class for each write. startElement records the
 * current element name and clears the text buffer, characters collects text only while a name is
 * set, and endElement acts on the element's local name and then clears both. As a result, only
 * text directly inside the innermost open element is kept. Some elements reset model state when
 * they open, a broadcast is sent when the document finishes, and callers read mError after onParse
 * to tell failure from success.
 */
package com.alvetec.rdcframework.network;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.alvetec.rdcframework.model.DepositModel;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RegistrationParser extends DefaultHandler {

    private DepositModel mDepositModel;
    private XMLReader m_XR;
    private String m_ElementName;
    /**
     * Holds the text of the element now open; it is reused across elements and cleared at each
     * start and end.
     */
    private StringBuilder m_ElementValue;

    /**
     * Null until an InputValidation that is not "OK", any SystemError element or a parse error is
     * seen; then holds "Invalid data".
     */
    public String mError;

    /**
     * If any setup step throws, the exception is only printed and the reader may be left null; the
     * next onParse call then fails inside its try and records "Invalid data".
     */
    public RegistrationParser() {
        try {
            mDepositModel = DepositModel.sharedInstance();
            mError = null;
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes localName carry the bare element name that the switch in
            // endElement matches.
            factory.setNamespaceAware(true);
            final SAXParser parser = factory.newSAXParser();
            m_XR = parser.getXMLReader();
            // Do not resolve external entities; ignored where the reader does not support it.
            try {
                m_XR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                m_XR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            m_XR.setContentHandler(this);
            m_ElementValue = new StringBuilder(8192);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A parse error is printed and recorded in mError as "Invalid data".
     */
    public void onParse(final InputStream stream) {
        try {
            if (mDepositModel.debugMode) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body gives "" and then a parse error.
                final Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
                StringBuilder builder = new StringBuilder((s.hasNext() ? s.next() : ""));

                // The raw stream is consumed and closed here, so parsing must run from the
                // buffered copy.
                stream.close();

                final StringReader reader = new StringReader(builder.toString());
                m_XR.parse(new InputSource(reader));
                // This runs only after parsing, so a body that fails to parse is not logged.
                Log.d("RDCFramework", builder.toString());
            } else {
                m_XR.parse(new InputSource(stream));
            }
        } catch (Exception exception) {
            mError = "Invalid data";
            exception.printStackTrace();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Text outside any open element, such as whitespace after a child closes, is dropped.
        if (m_ElementName != null) {
            m_ElementValue.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() {
        // Sent whenever the parser reaches endDocument, whichever of the three operations made the
        // request.
        final Intent intent = new Intent("com.alvetec.deposit.RegQueryComplete");
        mDepositModel.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try {
            // An exception in any case, for example Double.parseDouble on "abc" for DepositLimit,
            // is printed and leaves that model field unchanged without setting mError; the buffer
            // is still reset after the try.
            switch (localName) {
                case "Vision_URL":
                    synchronized (DepositModel.class) {
                        mDepositModel.visionApiUrl = m_ElementValue.toString();
                    }
                    break;

                case "API_Key":
                    synchronized (DepositModel.class) {
                        mDepositModel.visionApiKey = m_ElementValue.toString();
                    }
                    break;

                case "LoginValidation":
                    synchronized (DepositModel.class) {
                        // Text that matches none of the four known strings leaves
                        // registrationStatus as it was, which is UNKNOWN if UserValidation opened
                        // earlier in the document.
                        if (m_ElementValue.toString().equals("OK")) {
                            mDepositModel.registrationStatus = DepositModel.RDCRegistrationStatus.REGISTERED;
                        } else if (m_ElementValue.toString().equals("User Registration Pending Approval")) {
                            mDepositModel.registrationStatus = DepositModel.RDCRegistrationStatus.PENDING;
                        } else if (m_ElementValue.toString().equals("User Not Registered")) {
                            mDepositModel.registrationStatus = DepositModel.RDCRegistrationStatus.UNREGISTERED;
                        } else if (m_ElementValue.toString().equals("User Registration Disabled")) {
                            mDepositModel.registrationStatus = DepositModel.RDCRegistrationStatus.DISABLED;
                        }
                    }
                    break;

                case "InputValidation":{
                    if(!m_ElementValue.toString().equals("OK")) {
                        mError = "Invalid data";
                    }
                }
                break;

                case "EUAContents":
                {
                    synchronized (DepositModel.class) {
                        // The decoded bytes are read as UTF-8. EUAContents, PendingContents and
                        // DeniedContents all write the same htmlContent field, so the last one in
                        // the document wins.
                        mDepositModel.htmlContent = new String(Base64.decode(m_ElementValue.toString(), Base64.DEFAULT), StandardCharsets.UTF_8);
                    }
                }
                break;

                case "DepositLimit": {
                    synchronized (DepositModel.class) {
                        mDepositModel.depositLimit = Double.parseDouble(m_ElementValue.toString());
                    }
                }
                break;

                case "SubmittedDeposits": {
                    synchronized (DepositModel.class) {
                        // A non-integer count throws NumberFormatException, which the catch below
                        // prints.
                        mDepositModel.heldForReviewDepositCount.postValue(Integer.parseInt(m_ElementValue.toString()));
                    }
                }
                break;

                case "PendingContents": {
                    synchronized (DepositModel.class) {
                        mDepositModel.htmlContent = new String(Base64.decode(m_ElementValue.toString(), Base64.NO_WRAP), StandardCharsets.UTF_8);
                    }
                }
                break;

                case "SystemError": {
                    mError = "Invalid data";
                }
                break;

                case "DeniedContents": {
                    synchronized (DepositModel.class) {
                        mDepositModel.htmlContent = new String(Base64.decode(m_ElementValue.toString(), Base64.NO_WRAP), StandardCharsets.UTF_8);
                    }
                }
                break;

                case "Endorsement": {
                    synchronized (DepositModel.class) {
                        // Appends to the list installed by the most recent Settings start, so
                        // endorsements from the same response accumulate in document order.
                        mDepositModel.endorsements.add(m_ElementValue.toString());
                    }
                }
                break;
                case "Allow_Deposits_Over_Limit": {
                    synchronized (DepositModel.class) {
                        // Any text other than "true" in any letter case, including an empty
                        // element, sets false.
                        mDepositModel.allowDepositsExceedingLimit = m_ElementValue.toString().equalsIgnoreCase("true");
                    }
                }
                break;
                case "Enable_Memo": {
                    synchronized (DepositModel.class) {
                        mDepositModel.enableMemo = m_ElementValue.toString().equalsIgnoreCase("true");
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        m_ElementName = null;
        m_ElementValue.setLength(0);
    }

    @Override
    public void startDocument() {
        m_ElementName = null;
        m_ElementValue.setLength(0);
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attributes) {
        if (localName.equals("UserValidation")) {
            // Update status
            synchronized (DepositModel.class) {
                // Status is reset to UNKNOWN when UserValidation opens, so a later LoginValidation
                // with unrecognised text does not keep a status from an earlier response.
                mDepositModel.registrationStatus = DepositModel.RDCRegistrationStatus.UNKNOWN;
            }
        }

        if (localName.equals("Settings")) {
            // Opening Settings clears the endorsement threshold, visionApiUrl and visionApiKey,
            // and starts a fresh endorsement list, so nothing from an earlier response mixes into
            // this one.
            synchronized (DepositModel.class) {
                mDepositModel.endorsementThreshold = 0;
                mDepositModel.visionApiUrl = null;
                mDepositModel.visionApiKey = null;
                mDepositModel.endorsements = new ArrayList<String>();
            }
        }

        if (localName.equals("Endorsements")) {
            final String threshold = attributes.getValue("Threshold");

            if (threshold != null) {
                synchronized (DepositModel.class) {
                    // Short.parseShort throws on a value such as "40000", which is above 32767,
                    // and nothing in this method catches it.
                    mDepositModel.endorsementThreshold = Short.parseShort(threshold);
                }
            }
        }

        // Setting the name here is what lets characters() start collecting this element's text.
        m_ElementName = localName;
        m_ElementValue.setLength(0);
    }
}
