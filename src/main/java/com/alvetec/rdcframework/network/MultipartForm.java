package com.alvetec.rdcframework.network;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a multipart/form-data request body (RFC 7578) to a connection's output stream.
 */
class MultipartForm
{
    private static final String CRLF = "\r\n";

    private final OutputStream mStream;
    private final String mBoundary;

    MultipartForm (OutputStream stream, String boundary)
    {
        // The stream is buffered so the many small header writes are not sent one by one. Nothing
        // reaches the connection until flush or close.
        mStream = new BufferedOutputStream (stream);
        mBoundary = boundary;
    }

    /**
     * A random boundary of 128 bits, so it never appears inside the image bytes.
     */
    static String createBoundary ()
    {
        // The dashes are removed, leaving 32 hex digits. The whole boundary is 47 characters,
        // under the 70 that multipart allows.
        return "----RDCBoundary" + UUID.randomUUID ().toString ().replace ("-", "");
    }

    static String getContentType (String boundary)
    {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * A POST connection that is not connected yet, so the caller can still set headers.
     */
    static URLConnection createConnection (URL url) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
        connection.setDoOutput (true);
        connection.setDoInput (true);
        connection.setUseCaches (false);
        connection.setRequestMethod ("POST");
        // The connection gets 30 seconds to connect and 60 seconds for each read.
        connection.setConnectTimeout (30000);
        connection.setReadTimeout (60000);
        return connection;
    }

    /**
     * A null value is sent as an empty field.
     */
    void writeField (String name, String value) throws IOException
    {
        writeText ("--" + mBoundary + CRLF);
        writeText ("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
        // The CRLF after a value belongs to the delimiter that follows.
        writeText ((value == null ? "" : value) + CRLF);
    }

    void writeField (String name, long value) throws IOException
    {
        writeField (name, Long.toString (value));
    }

    /**
     * A file part; null data (no stored image) leaves the part out.
     */
    void writeFile (String name, String mimeType, String fileName, byte[] data) throws IOException
    {
        if (data == null)
            return;
        writeText ("--" + mBoundary + CRLF);
        writeText ("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF);
        writeText ("Content-Type: " + mimeType + CRLF + CRLF);
        mStream.write (data);
        writeText (CRLF);
    }

    void flush () throws IOException
    {
        mStream.flush ();
    }

    /**
     * Writes the closing delimiter, then flushes and closes the stream.
     */
    void close () throws IOException
    {
        // The trailing "--" ends the body; no part may be written after this.
        writeText ("--" + mBoundary + "--" + CRLF);
        mStream.flush ();
        mStream.close ();
    }

    private void writeText (String text) throws IOException
    {
        mStream.write (text.getBytes (StandardCharsets.UTF_8));
    }
}
