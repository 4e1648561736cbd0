/*
 * A small HTTP/1.1 client over a plain Socket, plugged into HttpURLConnection. Request properties
 * and an optional body buffered in HttpOutput are gathered first; connect() then writes the
 * request line, headers and body in one pass, and parses the status line and response headers into
 * lookup tables. getInputStream() wraps the socket stream in HttpInput, which stops after
 * Content-Length bytes, decodes chunked bodies, or reads until the server closes. Closing the
 * output stream runs connect(), so a body must be buffered before the connection is made. Buffer
 * sizes come from system properties read once when the class loads.
 */
package se.galtavia.protocol.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class GaltaviaHttpURLConnection extends HttpURLConnection {

    private static final String HTTPVERSION = "HTTP/1.1";
    private static final String USERAGENT = "User-Agent: Java/1.1 Cjip-cldc/1.0";
    private static final String ACCEPT = "Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
    private static final String CONNECTION = "Connection: close";
    private static final String HOST = "Host: ";
    private static final String CRLF = "\r\n";
    private static final String WSP = " ";
    private static final int BUFFERSIZE = 8192;
    /**
     * Response header values keyed by lower-cased name, with values trimmed; a repeated name keeps
     * only its last value.
     */
    private Hashtable headerFields = null;
    /**
     * Maps a header line's position (1 is the first line after the status line) to its name in its
     * original case.
     */
    private Hashtable headerFieldNr = null;
    /**
     * Request properties keyed in lower case, so connect() can test for "user-agent", "accept",
     * "connection" and "content-type" whatever case the caller used.
     */
    private Hashtable userProperties = null;
    private boolean connected = false;
    private Socket sock = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private String proxy;
    private int proxyPort;
    private HttpOutput hOutput = null;
    private HttpInput hInput = null;
    /**
     * Shared by every connection; they seed the initial size and growth step of both the
     * HttpOutput and HttpInput buffers.
     */
    private static int bufSize = 0;
    private static int bufInc = 0;

    static {
        // A property that is absent, or parses to 0, falls back to 512 bytes (size) or 256 bytes
        // (increment).
        if (bufSize == 0) {
            String bs = System.getProperty("se.galtavia.buffersize");
            if (bs != null)
                bufSize = Integer.parseInt(bs);
            if (bufSize == 0)
                bufSize = 512;
        }
        if (bufInc == 0) {
            String bi = System.getProperty("se.galtavia.bufferincrement");
            if (bi != null)
                bufInc = Integer.parseInt(bi);
            if (bufInc == 0)
                bufInc = 256;
        }
    }

    /**
	 * Create a new instances of GaltaviaHttpURLConnection
	 * 
	 * @param url Target URL
	 */
    public GaltaviaHttpURLConnection(URL url) {
        super(url);
        int port;
        // The proxy port property only matters when a proxy host is set; a missing or unparsable
        // port becomes 80.
        String proxyHost = System.getProperty("se.galtavia.net.http.proxy");
        try {
            port = Integer.parseInt(System.getProperty("se.galtavia.net.http.port"));
        } catch (Exception e) {
            port = 80;
        }
        headerFields = new Hashtable();
        headerFieldNr = new Hashtable();
        userProperties = new Hashtable();
        if (proxyHost != null) {
            proxy = proxyHost;
            proxyPort = port;
        } else {
            proxy = null;
            proxyPort = 0;
        }
    }

    /**
	 * Create a new instances of GaltaviaHttpURLConnection
	 * 
	 * @param url Target URL
	 * @param proxy Proxy server
	 * @param proxyPort Proxy port
	 */
    public GaltaviaHttpURLConnection(URL url, String proxy, int proxyPort) {
        super(url);
        headerFields = new Hashtable();
        headerFieldNr = new Hashtable();
        userProperties = new Hashtable();
        this.proxy = proxy;
        this.proxyPort = proxyPort;
    }

    /**
	 * Check if a proxy is used to access the resource
	 * 
	 * @return True if a proxy is used. False otherwise.
	 */
    public boolean usingProxy() {
        if (proxy != null)
            return true;
        else
            return false;
    }

    /**
	 * Close the connection
	 */
    public void disconnect() {
        // Before connect, or after a failed one, a stream may not be there
        if (inputStream != null) try {
            inputStream.close();
        } catch (IOException e) {
            ;
        }
        if (outputStream != null) try {
            outputStream.close();
        } catch (IOException e) {
            ;
        }
        // Closing HttpOutput while it is still open calls connect(), which sends the buffered
        // request if no request has gone out yet.
        if (hOutput != null) {
            try {
                hOutput.close();
            } catch (IOException e) {
                ;
            }
            hOutput = null;
        }
        if (hInput != null) {
            try {
                hInput.close();
            } catch (IOException e) {
                ;
            }
            hInput = null;
        }
        inputStream = null;
        outputStream = null;
    }

    /**
	 * Connect to the target URL
	 */
    public void connect() throws IOException {
        // A second call does nothing, so getInputStream(), getResponseCode() and the header
        // getters can each call connect() freely.
        if (connected)
            return;
        int port;
        String resource = null;
        String connect_string = "";
        String file;
        String query;
        String header;
        port = super.getURL().getPort();
        // A URL without an explicit port reports -1; the default of 80 also decides below whether
        // the Host header carries a port.
        if (port == -1)
            port = 80;
        if (proxy != null) {
            sock = new Socket(proxy, proxyPort);
            // Through a proxy the request line carries the full URL, not just the path; the
            // fragment stays with the client.
            resource = super.getURL().toExternalForm();
            if (url.getRef() != null)
                resource = resource.substring(0, resource.indexOf('#'));
            connect_string = super.getRequestMethod() + WSP + resource + WSP + HTTPVERSION + CRLF;
        } else {
            file = url.getPath();
            query = url.getQuery();
            sock = new Socket(super.getURL().getHost(), port);
            resource = "";
            connect_string = super.getRequestMethod() + WSP;
            if (file != null && file.length() > 0)
                resource += file;
            else
                resource += "/";
            // The query is appended to the path, so "/a" with query "x=1" gives "/a?x=1"; the
            // fragment stays with the client.
            if (query != null)
                resource += "?" + query;
            connect_string += resource;
            connect_string += " " + HTTPVERSION + CRLF;
        }
        String key;
        // The update expression runs after the body has set key, so each user property is appended
        // once as "name: value" with its lower-cased name.
        for (Enumeration e = userProperties.keys(); e.hasMoreElements(); connect_string += key + ": " + userProperties.get(key) + "\r\n") key = (String) e.nextElement();
        // Defaults are added only for headers the caller did not set through setRequestProperty().
        if (userProperties.get("user-agent") == null)
            connect_string += USERAGENT + CRLF;
        if (userProperties.get("accept") == null)
            connect_string += ACCEPT + CRLF;
        if (userProperties.get("connection") == null)
            connect_string += CONNECTION + CRLF;
        // hOutput exists only if getOutputStream() was called; its Content-Length is the number of
        // bytes buffered so far, so writes after this point are not counted.
        if (hOutput != null) {
            connect_string += "Content-Length: " + hOutput.getLength() + "\r\n";
            if (userProperties.get("content-type") == null)
                if (super.getRequestMethod().equals("POST"))
                    connect_string += "Content-Type: application/x-www-form-urlencoded\r\n";
                else
                    connect_string += "Content-Type: text/html\r\n";
        }
        // For the example URL on port 8080 the header ends with "Host: h:8080" and then the blank
        // line that closes the request header.
        if (port != 80)
            header = connect_string + HOST + super.getURL().getHost() + ":" + port + CRLF;
        else
            header = connect_string + HOST + super.getURL().getHost() + CRLF;
        header += CRLF;
        outputStream = sock.getOutputStream();
        outputStream.write(header.getBytes());
        if (hOutput != null) {
            // Only the first getLength() bytes of the buffer hold data; the rest is unused
            // capacity.
            outputStream.write(hOutput.getData(), 0, hOutput.getLength());
        }
        inputStream = sock.getInputStream();
        // readHeader() returns false only when the first line does not start with "HTTP"; both
        // socket streams are then closed and connected stays false.
        if (readHeader()) {
            connected = true;
        } else {
            connected = false;
            outputStream.close();
            inputStream.close();
        }
    }

    /**
	 * Return the input stream for the connection. This call implictly calls 
	 * <code>connect()</code>.
     */
    public InputStream getInputStream() throws IOException {
        String tEnc;
        String cLen;
        int len = 0;
        if (!connected)
            connect();
        // The wrapper is built once, and its length mode comes from the response headers.
        if (hInput == null) {
            tEnc = (String) headerFields.get("transfer-encoding");
            if (tEnc != null) {
                // Any other Transfer-Encoding value gives a length of 0, so reads return -1
                // straight away.
                if (tEnc.toLowerCase().equals("chunked")) len = -1; else len = 0;
            } else {
                cLen = (String) headerFields.get("content-length");
                // Without Content-Length or chunking the length is -2: the body runs until the
                // server closes the connection.
                if (cLen != null) len = Integer.parseInt(cLen); else len = -2;
            }
            // The buffer size and increment are passed on, but HttpInput reads straight from the
            // socket stream.
            hInput = new HttpInput(inputStream, bufSize, bufInc, len);
        }
        return hInput;
    }

    /**
	 * Return the output stream for the connection. This call does not call 
	 * <code>connect()</code>.
	 */
    public OutputStream getOutputStream() throws IOException {
        if (hOutput == null) {
            hOutput = new HttpOutput(this, bufSize, bufInc);
        }
        return hOutput;
    }

    /**
     * Reads one byte at a time from the socket until a blank line or end of stream, and fills
     * responseCode, responseMessage and the two header tables.
     */
    private boolean readHeader() throws IOException {
        // last four bytes read, newest first; an empty line (CRLF CRLF) ends the header
        int b[] = new int[4];
        String header = "";
        int c = 0;
        int headerLineNr = 0;
        boolean done = false;
        String name;
        String value;
        try {
            while (!done && c != -1) {
                c = inputStream.read();
                b[3] = b[2];
                b[2] = b[1];
                b[1] = b[0];
                b[0] = c;
                // Only bytes above 20 join the line, so CR and LF are never part of the stored
                // text.
                if (c > 20) header += (char) c;
                // A line is processed at each CR LF, unless it is empty, as with the blank line
                // that ends the header.
                if (b[1] == 13 && b[0] == 10 && header.length() > 0) {
                    int st, sp;
                    if (headerLineNr == 0) {
                        if (header.substring(0, 4).compareTo("HTTP") != 0) {
                            responseCode = -1;
                            responseMessage = null;
                            return false;
                        }
                        // For "HTTP/1.1 404 Not Found", st is 8 and sp is 12, so the code parsed
                        // from " 404" is 404 and the message is "Not Found".
                        st = header.indexOf(' ');
                        sp = header.indexOf(' ', st + 1);
                        if (st != -1) {
                            try {
                                if (sp != -1) {
                                    // An unparsable code leaves responseCode at -1 while the
                                    // message is still taken.
                                    responseCode = Integer.parseInt(header.substring(st, sp).trim());
                                } else {
                                    responseCode = Integer.parseInt(header.substring(st).trim());
                                }
                            } catch (NumberFormatException nfe) {
                                responseCode = -1;
                            }
                        } else {
                            responseCode = -1;
                        }
                        if (sp != -1) {
                            responseMessage = header.substring(sp).trim();
                        } else {
                            responseMessage = null;
                        }
                    } else {
                        int idx = header.indexOf(":");
                        if (idx != -1) {
                            name = header.substring(0, idx);
                            value = header.substring(idx + 1);
                            headerFields.put(name.toLowerCase(), value.trim());
                            headerFieldNr.put(new Integer(headerLineNr), name);
                        }
                    }
                    headerLineNr++;
                    header = "";
                }
                // Reaching end of stream also ends the loop, and that case still returns true.
                if (b[3] == 13 && b[2] == 10 && b[1] == 13 && b[0] == 10) done = true;
            }
        } catch (IOException e) {
            // An error within the header fails connect(), and the connection is closed.
            outputStream.close();
            inputStream.close();
            throw e;
        }
        return true;
    }

    /**
	 * Return the response code, connecting first if needed. The status line is
	 * read by connect(); HttpURLConnection's own getResponseCode() would look
	 * for it with getHeaderField(0), which this class doesn't keep.
	 */
    public int getResponseCode() throws IOException {
        // Runs connect() if needed, because the status line is only parsed during connect().
        if (!connected) connect();
        return responseCode;
    }

    /**
	 * Return the value of the header field with the specified name
	 */
    public String getHeaderField(String name) {
        try {
            // If connecting fails, the trace is printed and lookups find nothing, so these getters
            // return null.
            if (!connected) connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (String) headerFields.get(name.toLowerCase());
    }

    /**
	 * Return the key of the header field at the specified numeric 
	 * position. 1 is the first header. 
	 */
    public String getHeaderFieldKey(int n) {
        try {
            if (!connected) connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Position 0, the status line, is never stored, so it yields null.
        return (String) headerFieldNr.get(new Integer(n));
    }

    /**
	 * Connect if needed. Content objects are not supported, so this 
	 * always returns null.
	 */
    public Object getContent() throws IOException {
        if (!connected) connect();
        return null;
    }

    /**
	 * Set custom HTTP request property
	 * 
	 * @param key Header requeset key
	 * @param value Header field value
	 */
    public void setRequestProperty(String key, String value) {
        // Keys are stored lower-cased, and setting the same key again replaces the earlier value.
        userProperties.put(key.toLowerCase(), value);
    }

    /**
	 * Get custom HTTP request property
	 * 
	 * @param key Header request key
	 * @return Header field value for the specified key
	 */
    public String getRequestProperty(String key) {
        return (String) userProperties.get(key.toLowerCase());
    }

    /**
     * Collects the request body in memory, because connect() needs its full length for
     * Content-Length before anything is sent.
     */
    private class HttpOutput extends OutputStream {

        private boolean isOpen;
        private byte[] data;
        private int index;
        private GaltaviaHttpURLConnection parent;
        private int size;
        private int inc;

        public HttpOutput(GaltaviaHttpURLConnection parent, int size, int inc) {
            // A size or increment of 0 falls back to 512 or 256, as in the static defaults.
            if (size != 0) this.size = size; else this.size = 512;
            if (inc != 0) this.inc = inc; else this.inc = 256;
            isOpen = true;
            data = new byte[this.size];
            index = 0;
            this.parent = parent;
        }

        public void write(int b) throws IOException {
            if (!isOpen) throw new IOException("Stream closed");
            if (index < data.length) {} else {
                // When the buffer is full it grows by inc, so a 512-byte buffer becomes 768 on the
                // 513th byte.
                byte[] tmp = new byte[index + inc];
                System.arraycopy(data, 0, tmp, 0, index);
                data = tmp;
            }
            data[index++] = (byte) b;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (!isOpen) throw new IOException("Stream closed");
            // Grows to index + len + inc whenever the new bytes would reach the end, so with index
            // 500, len 20 and inc 256 the new array holds 776 bytes.
            if (index + len < data.length) {} else {
                byte[] tmp = new byte[index + len + inc];
                System.arraycopy(data, 0, tmp, 0, index);
                data = tmp;
            }
            System.arraycopy(b, off, data, index, len);
            index += len;
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public int getLength() {
            return (index);
        }

        public byte[] getData() {
            // Returns the internal array itself, and only the first getLength() bytes are valid.
            return (data);
        }

        public void close() throws IOException {
            if (isOpen == true) {
                // Closing is what sends the request: connect() writes the buffered body, and a
                // second close does nothing.
                parent.connect();
                isOpen = false;
            }
        }
    }

    /**
     * The length field picks the read mode: a positive value counts the bytes left by
     * Content-Length, -1 means chunked, -2 means read until end of stream, and 0 means the body is
     * done.
     */
    private class HttpInput extends InputStream {

        private boolean isOpen;
        private byte[] data;
        private int index;
        private InputStream is;
        private int size, inc, length, chunkSize;

        public HttpInput(InputStream is, int size, int inc, int length) {
            if (size != 0) this.size = size; else this.size = 512;
            if (inc != 0) this.inc = inc; else this.inc = 256;
            this.length = length;
            isOpen = true;
            data = new byte[this.size];
            index = 0;
            this.is = is;
            // -1 means the next chunk's size line has not been read yet.
            chunkSize = -1;
        }

        public boolean markSupported() {
            return false;
        }

        private int readChunkSize() throws IOException {
            int i;
            int l;
            int sLen = 0;
            byte[] bytes = new byte[80];
            // Reads the size line up to its LF, at most 80 bytes; an LF among the first two bytes
            // resets the index so the CRLF left over from the previous chunk is skipped.
            for (i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) is.read();
                // skip the CRLF that ends the previous chunk
                if (bytes[i] == '\n' && i < 2) {
                    i = -1;
                } else if (bytes[i] == '\n') {
                    break;
                }
            }
            // Only the leading hex digits are parsed, so "1a;ext\r\n" gives 26 and anything after
            // the digits is ignored.
            for (l = 0; l < bytes.length; l++) {
                if ((bytes[l] >= '0' && bytes[l] <= '9') || (bytes[l] >= 'a' && bytes[l] <= 'f') || (bytes[l] >= 'A' && bytes[l] <= 'F')) {
                    sLen++;
                } else break;
            }
            chunkSize = Integer.parseInt(new String(bytes, 0, sLen), 16);
            return chunkSize;
        }

        public int available() {
            // In chunked mode this reports the bytes left in the current chunk, or -1 before a
            // size line is read; a read-to-end body reports 0.
            if (length == -1) {
                return chunkSize;
            } else if (length == -2) {
                return 0;
            } else {
                return length;
            }
        }

        public synchronized int read() throws IOException {
            int b = -1;
            if (length > 0) {
                // The remaining count drops before the read, so it reaches 0 after the last
                // announced byte and later reads return -1.
                length--;
                b = is.read();
            } else if (length == -1) {
                if (chunkSize == -1) readChunkSize();
                // A chunk of size 0 marks the end of the body; chunkSize stays 0, so every later
                // read returns -1.
                if (chunkSize == 0) {
                    return -1;
                } else chunkSize--;
                // After the last byte of a chunk, the next read parses a new size line.
                if (chunkSize == 0) chunkSize = -1;
                b = is.read();
            } else if (length == -2) {
                b = is.read();
            } else if (length == 0) {
                return -1;
            }
            return b;
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            int count = -1;
            if (length > 0) {
                count = is.read(b, off, len);
                length -= count;
            } else if (length == -1) {
                if (chunkSize == -1) readChunkSize();
                if (chunkSize == 0) return -1;
                int n;
                // A read never crosses a chunk boundary: it asks for at most the bytes left in the
                // current chunk.
                if (len < chunkSize) n = is.read(b, off, len); else n = is.read(b, off, chunkSize);
                if (n != -1) {
                    chunkSize -= n;
                }
                if (chunkSize == 0) chunkSize = -1;
                count = n;
            } else if (length == -2) {
                count = is.read(b, off, len);
            } else if (length == 0) {
                count = -1;
            }
            return count;
        }

        public void close() throws IOException {
            if (isOpen == true) {
                isOpen = false;
                // Closes the socket's input stream, and a repeated close does nothing.
                is.close();
            }
        }
    }
}
