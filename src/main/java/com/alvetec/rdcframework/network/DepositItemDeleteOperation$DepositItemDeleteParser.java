package com.alvetec.rdcframework.network;

import android.util.Log;

import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for item delete results.
 */
public class DepositItemDeleteOperation$DepositItemDeleteParser extends DefaultHandler
{
    /**
     * Stays false unless one of the accepted tags closes.
     */
    public boolean success = false;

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
    public DepositItemDeleteOperation$DepositItemDeleteParser (DepositItem item)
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
            SAXParser sp = SPF.newSAXParser ();

            // Create an XML
            m_XR = sp.getXMLReader ();

            // Do not resolve external entities
            try
            {
                // External entities are disabled; failures to set these features are ignored and
                // parser defaults apply.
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
                // InputValidation and SystemError also count as success, so the caller treats
                // those replies as a finished delete; only LoginValidation and PreProcessing leave
                // it false.
                case "Success":
                    success = true;
                    break;
                case "LoginValidation":
                case "PreProcessing":
                    Log.w ("RDCFramework", String.format ("DepositItemDeleteOperation: %s", localName));
                    break;
                case "InputValidation":
                    success = true;
                    break;
                case "SystemError":
                    success = true;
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
                // Debug mode buffers the whole body so it can be both parsed and logged.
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
            // A parse failure marks the item with SystemError; success keeps whatever value it had
            // reached.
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
        // Only elements seen after a start tag collect text; each start clears the buffer.
        m_ElementName = localName;
        m_ElementValue.setLength (0);
    }
}
