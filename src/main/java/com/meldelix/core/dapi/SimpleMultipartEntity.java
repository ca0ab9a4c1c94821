/*
 * Each added part goes straight into one in-memory buffer as a delimiter line, its headers, a
 * blank line, its bytes and a CRLF, and closeStream appends the final delimiter. The entity then
 * reads from that buffer, so its size is known and it can be sent or read any number of times.
 */
package com.meldelix.core.dapi;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * multipart/form-data body built in memory: form fields and file parts are copied as they are
 * added, closeStream writes the closing boundary.
 */
class SimpleMultipartEntity extends AbstractHttpEntity
{
    /**
     * The 32 hex digits of a random UUID with the dashes removed; the same value goes into the
     * Content-Type header and into every delimiter.
     */
    private final String mBoundary = UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public SimpleMultipartEntity()
    {
        setContentType("multipart/form-data; boundary=" + mBoundary);
    }

    public void addPart(String key, String value) throws IOException
    {
        writeHeader("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
        mOut.write(value.getBytes("UTF-8"));
        mOut.write("\r\n".getBytes("UTF-8"));
    }

    public void addPart(String key, String fileName, InputStream in) throws IOException
    {
        // File parts always declare application/octet-stream. The stream is read to its end in 4
        // KB chunks and is left open for the caller.
        writeHeader("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            mOut.write(buffer, 0, read);
        }
        mOut.write("\r\n".getBytes("UTF-8"));
    }

    public void closeStream() throws IOException
    {
        mOut.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
    }

    private void writeHeader(String header) throws IOException
    {
        mOut.write(("--" + mBoundary + "\r\n" + header).getBytes("UTF-8"));
    }

    @Override
    public boolean isRepeatable()
    {
        return true;
    }

    @Override
    public long getContentLength()
    {
        // Counts only the bytes written so far, so closeStream must run before the entity is sent.
        return mOut.size();
    }

    @Override
    public InputStream getContent()
    {
        return new ByteArrayInputStream(mOut.toByteArray());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException
    {
        mOut.writeTo(outstream);
    }

    @Override
    public boolean isStreaming()
    {
        return false;
    }
}
