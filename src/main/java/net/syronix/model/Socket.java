/*
 * Wraps a TLS client connection on port 443 with blocking send and receive helpers. connect opens
 * TCP with a 5-second timeout, layers TLS over it with hostname checking and completes the
 * handshake. The constructor then buffers the input and sets a 2-second read timeout. recv loops
 * until the requested count arrives, and prepare waits up to a given time for one byte without
 * consuming it. Failures come back as null, -1 or false rather than exceptions.
 */
package net.syronix.model;

import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Socket{

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int SO_TIMEOUT = 2000;

    private final SSLSocket mImpl;
    private InputStream mInput = null;
    private OutputStream mOutput = null;
    private static final SSLSocketFactory sFactory;

    static {
        // default factory validates server certificates against the system trust store
        sFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    private Socket(SSLSocket impl) {
        mImpl = impl;
        try {
            mInput = impl.getInputStream();
            // Buffering gives the stream mark/reset support, which prepare relies on.
            mInput = new BufferedInputStream(mInput);
            mOutput = impl.getOutputStream();
            impl.setSoTimeout(SO_TIMEOUT);
        } catch (IOException ignored) {
        }
    }

    public static Socket connect(String address) {
        // Applies to the calling thread for good, even when address is null.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build()); // allow network access on the calling thread
        if (address == null) {
            return null;
        }
        try {
            String host = address;
            // Strips a trailing ":443", so "msg2.chat.example:443" becomes host
            // "msg2.chat.example". Any other suffix stays part of the host, and the port is always
            // 443.
            if(host.endsWith(":443")){
                host = host.substring(0, host.length() - 4);
            }

            java.net.Socket sock = new java.net.Socket();
            sock.connect(new InetSocketAddress(host, 443), CONNECT_TIMEOUT);

            // autoClose is true, so closing the SSL socket also closes the underlying TCP socket.
            // The host name is passed for the handshake.
            SSLSocket s = (SSLSocket) sFactory.createSocket(sock, host, 443, true);
            if (s == null) {
                return null;
            }
            // The certificate must name the host, as an HTTPS client checks it.
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(params);
            // A handshake or certificate failure throws IOException, which leads to the null
            // return.
            s.startHandshake();
            return new Socket(s);
        } catch (IOException ignored) {

        }
        return null;
    }

    public void close() {
        try {
            mImpl.close();
        } catch (IOException ignored) {
        }
    }

    public boolean prepare(int millis) {

        // Marks before the peek so reset can return the peeked byte to the stream.
        mInput.mark(1);

        try {
            mImpl.setSoTimeout(millis);

            byte[] buffer = new byte[1];
            // Blocks for up to millis. A timeout throws SocketTimeoutException and ends up
            // returning false.
            int count = mInput.read(buffer, 0, 1);
            mImpl.setSoTimeout(SO_TIMEOUT);
            if (count == 0)
                return false;
            // Puts the byte back so the next recv reads it.
            mInput.reset();
            return true;

        } catch (IOException e) {
            try {
                mImpl.setSoTimeout(SO_TIMEOUT);
            } catch (SocketException ignored) {
            }
            return false;
        }

    }

    public int recv(byte[] buffer, int length) {
        try {
            if (mInput == null) {
                return -1;
            }
            int offset = 0;
            // For example, length 10 read as 4 and then 6 returns 10. End of stream mid-way
            // returns -1, and bytes already read are not reported.
            while (offset < length) {
                int count = mInput.read(buffer, offset, length - offset);
                if (count <= 0) {
                    return count;
                }
                offset += count;
            }
            return offset;
        } catch (IOException e) {
        }
        return -1;
    }

    public int send(byte[] buffer, int length) {
        try {
            if (mOutput == null) {
                return -1;
            }
            // Flushes so the bytes are sent now. On success the full length is returned.
            mOutput.write(buffer, 0, length);
            mOutput.flush();
            return length;
        } catch (IOException e) {
        }
        return -1;
    }
}
