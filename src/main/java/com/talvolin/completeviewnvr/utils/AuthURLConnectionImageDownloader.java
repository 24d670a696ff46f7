/*
 * Fetches images for the image loader over a plain socket opened from the CVServer passed as the
 * extra argument. It writes an HTTP/1.0 GET request with a Basic Authorization header, then reads
 * past the response headers. The stream it returns therefore begins at the body.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.util.Base64;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class AuthURLConnectionImageDownloader extends BaseImageDownloader {
    private final byte[] END_OF_HEADERS = new byte[] { 0x0D, 0x0A, 0x0D, 0x0A }; // \r\n\r\n

    public AuthURLConnectionImageDownloader(Context context) {
        super(context);
    }

    /**
     * Reads bytes until the whole sequence has matched, giving up after 32768 bytes. It returns
     * the number of bytes consumed, including the sequence, so a stream starting with CR LF CR LF
     * yields 4. It returns -1 when the limit is hit. A mismatch resets matching without retesting
     * that byte against the first sequence byte, and end of stream throws EOFException.
     */
    public static int getEndOfSeqeunce(DataInputStream in, final byte[] sequence) throws IOException {
        int seqIndex = 0;
        for (int i = 0; i < 32768; i++) {
            byte c = (byte) in.readUnsignedByte();
            if (c == sequence[seqIndex]) {
                seqIndex++;
                if (seqIndex == sequence.length)
                    return i+1;
            } else
                seqIndex = 0;
        }
        return -1;
    }

    /**
     * Returns the same count as getEndOfSeqeunce, which is also the offset just past the sequence.
     */
    public static int getStartOfSequence(DataInputStream in, final byte[] sequence) throws IOException {
        int endPosition = getEndOfSeqeunce(in, sequence);
        return (endPosition < 0 ? -1 : endPosition);
    }

    @Override
    protected InputStream getStreamFromNetwork(String url, Object extra) throws IOException {
        CVServer server = (CVServer)extra;
        Socket socket = null;
        // Parsed outside the try, so a non-numeric port throws NumberFormatException to the
        // caller.
        int port = Integer.parseInt(server.getHostPort());
        try {
            URI uri = new URI(url);
            InetAddress host = InetAddress.getByName(server.getHostAddress());
            socket = server.getSocket();
            socket.setSoTimeout(readTimeout);
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            String creds = server.getUsername() + ":" + server.getPassword();
            // Credentials are joined as username:password and Base64-encoded without line breaks.
            String header = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            out.write("GET " + uri.getPath() + "?" + uri.getQuery() + " HTTP/1.0\r\n");
            out.write("Authorization: " + header + "\r\n");
            out.write("Client: Android\r\n");
            out.write("User-Agent: " + TouchViewMobile.getUserAgentHeaderValue() + "\r\n");
            out.write("\r\n");
            out.flush();
        } catch(IOException e) {
            throw e;
        } catch(Exception e) {}
        FlushedInputStream in = new FlushedInputStream(socket.getInputStream());
        // Skip the http headers so the returned stream starts at the body.
        // They are deliniated by a sequence of (\r\n\r\n)
        DataInputStream dataIn = new DataInputStream(in);
        // DataInputStream adds no buffering, so the scan consumes exactly the header bytes from
        // the wrapped stream. The result can be ignored because reading continues from in.
        getStartOfSequence(dataIn, END_OF_HEADERS);
        return in;
    }
}
