/*
 * Starts HttpServer on port 18080 in its own thread over a fresh temp folder for each test. Tests
 * talk to it with raw requests over a Socket or with GaltaviaHttpURLConnection. Two Echo CGIs
 * print the variables the server hands them, so query strings, posted forms, headers and error
 * text can be checked in the body. A raw request reads until the server closes the connection, so
 * one request gets one response. The last two tests use a plain ServerSocket as the peer, to check
 * the client's proxy, chunked-body and timeout handling.
 */
package platform;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.galtavia.net.HttpCgi;
import se.galtavia.net.HttpServer;
import se.galtavia.protocol.http.GaltaviaHttpURLConnection;
import se.galtavia.system.Network;

/** HttpServer and GaltaviaHttpURLConnection talking over 127.0.0.1. */
public class HttpTest {

    static final int PORT = 18080;

    File root;
    HttpServer server;
    Thread thread;

    /** Answers the request's variables, one "name=value" a line. */
    static class Echo implements HttpCgi {
        final String name;

        Echo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void execute(Hashtable data, OutputStream out) throws IOException {
            // The error variable comes first and is null unless the CGI runs as the error CGI; the
            // setErrorCgi check reads it from this line.
            String body = name + ":" + data.get("error") + "\n";
            for (Object key : data.keySet())
                body += key + "=" + data.get(key) + "\n";
            // "close" writes no Content-Length: its body ends when the server closes the connection.
            String head = name.equals("close") ? "Content-type: text/plain" : "Content-Length: " + body.length();
            out.write((head + "\r\n\r\n" + body).getBytes());
        }
    }

    static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    /**
     * Unlike the helper in BoardNetTest, this one leaves the stream open, and the caller closes
     * the socket.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; )
            b.write(c);
        return b.toString();
    }

    /** Sends a raw request and gives the whole response. */
    static String request(final String raw) throws Exception {
        Socket s = Retry.connect(new Callable<Socket>() {
            public Socket call() throws IOException {
                return new Socket("127.0.0.1", PORT);
            }
        });
        s.getOutputStream().write(raw.getBytes());
        // Blocks until the server closes the connection, so a response kept open would hold this
        // call.
        String response = read(s.getInputStream());
        s.close();
        return response;
    }

    @Before
    public void files() throws IOException {
        // The temp file only reserves a unique name; it is deleted so that a folder can be made in
        // its place.
        root = File.createTempFile("www", "");
        root.delete();
        new File(root, "docs").mkdirs();
        write(new File(root, "index.html"), "<h1>board</h1>");
        write(new File(root, "docs/a.txt"), "text file");
        write(new File(root, "logo.gif"), "GIF89a");
    }

    void start(boolean multiThreaded) throws Exception {
        server = new HttpServer();
        server.setPort(PORT);
        server.setRoot(root.getPath() + "/");
        server.setMultiThreaded(multiThreaded);
        server.addCgi(new Echo("echo"));
        server.addCgi(new Echo("close"));
        thread = new Thread(server);
        // After start, the server is probed with GET / up to 100 times, 20 ms apart (about 2
        // seconds in all), until a response is not empty.
        thread.start();
        // Sessions take the connections once they are up: until then a connection is closed unanswered.
        for (int i = 0; request("GET / HTTP/1.1\r\n\r\n").length() == 0 && i < 100; i++)
            Thread.sleep(20);
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            // close has to end run, which the 5-second join and the isAlive check confirm.
            server.close();
            thread.join(5000);
            assertFalse("close() stops the server", thread.isAlive());
        }
    }

    @Test
    public void servesFilesByType() throws Exception {
        start(true);
        String r = request("GET /docs/a.txt HTTP/1.1\r\nHost: x\r\n\r\n");
        // The content type comes from the extension: .txt gives text/plain, / serves index.html as
        // text/html, and .gif gives image/gif.
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\nContent-type: text/plain\r\n"));
        assertTrue(r, r.contains("Content-Length: 9\r\n") && r.endsWith("\r\n\r\ntext file"));
        r = request("GET / HTTP/1.0\r\n\r\n");
        assertTrue(r, r.contains("Content-type: text/html") && r.endsWith("<h1>board</h1>"));
        assertTrue(request("GET /logo.gif HTTP/1.1\r\n\r\n").contains("Content-type: image/gif"));
        // HEAD gives the same Content-Length of 9, but the response ends at the blank line with no
        // body.
        r = request("HEAD /docs/a.txt HTTP/1.1\r\n\r\n");
        assertTrue(r, r.contains("Content-Length: 9") && r.endsWith("\r\n\r\n"));
        r = request("GET /docs/nothing.txt HTTP/1.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        // The path is HTML-escaped in the 404 page, with < and > as &lt; and &gt;. Only the body
        // after the headers is checked, since the raw path may appear elsewhere.
        r = request("GET /docs/<new>.txt HTTP/1.1\r\n\r\n");
        r = r.substring(r.indexOf("\r\n\r\n"));
        assertTrue(r, r.contains("<H1>404 Resource not found: /docs/&lt;new&gt;.txt</H1>") && !r.contains("<new>"));
    }

    @Test
    public void runsCgiWithQueryAndPostedForm() throws Exception {
        start(true);
        String r = request("GET /cgi-bin/echo?name=board&n=7 HTTP/1.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
        // The request path reaches the CGI as the document variable.
        assertTrue(r, r.contains("\nname=board\n") && r.contains("\nn=7\n") && r.contains("\ndocument=/cgi-bin/echo\n"));
        // The length 18 is a=one+two (9), & (1) and b=%41%3d (8). In decoding, + becomes a space,
        // %41 becomes A and %3d becomes =.
        r = request("POST /cgi-bin/echo HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: 18\r\n\r\na=one+two&b=%41%3d");
        assertTrue(r, r.contains("\na=one two\n") && r.contains("\nb=A=\n"));
        // a word without '=' is left out; a form may come empty or without a length
        r = request("GET /cgi-bin/echo?flag&n=7 HTTP/1.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.contains("\nn=7\n"));
        String form = "POST /cgi-bin/echo HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n";
        // flag&a=1&b=2 is 12 bytes. flag has no = and is dropped, while a and b come through.
        r = request(form + "Content-Length: 12\r\n\r\nflag&a=1&b=2");
        assertTrue(r, r.contains("\na=1\n") && r.contains("\nb=2\n"));
        // An empty body, whether with Content-Length 0 or with no length, still runs the CGI.
        assertTrue(request(form + "Content-Length: 0\r\n\r\n").startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(request(form + "\r\n").startsWith("HTTP/1.1 200 OK\r\n"));
        server.removeCgi("echo");
        // A removed CGI answers 404. Once an error CGI is set, that CGI writes the response and
        // gets the error text in its error variable.
        assertTrue(request("GET /cgi-bin/echo HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
        server.setErrorCgi(new Echo("oops"));
        r = request("GET /cgi-bin/echo HTTP/1.1\r\n\r\n");
        assertTrue(r, r.contains("oops:404 Resource not found: /cgi-bin/echo"));
    }

    @Test
    public void refusesWhatItDoesNotServe() throws Exception {
        start(true);
        // The limit of 100 is set after start and still holds for the next requests, so a
        // Content-Length of 500 gets 413.
        server.setMaxRequestLength(100);
        String r = request("PUT /docs/a.txt HTTP/1.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 405 ") && r.contains("Allow: GET, HEAD, POST\r\n"));
        assertTrue(request("POST /docs/a.txt HTTP/1.1\r\nContent-Length: 500\r\n\r\n").startsWith("HTTP/1.1 413 "));
        // 100-continue gets 417, and HTTP/1.2 and HTTP/2.0 get 505, while the server's own status
        // line stays HTTP/1.1.
        assertTrue(request("GET / HTTP/1.1\r\nExpect: 100-continue\r\n\r\n").startsWith("HTTP/1.1 417 "));
        assertTrue(request("GET / HTTP/1.2\r\n\r\n").startsWith("HTTP/1.1 505 "));
        assertTrue(request("GET / HTTP/2.0\r\n\r\n").startsWith("HTTP/1.1 505 "));
    }

    @Test
    public void singleThreadedServerLogsItsRequests() throws Exception {
        File log = new File(root, "server.log");
        start(false);
        server.setLogName(log.getPath());
        assertTrue(request("GET /docs/a.txt HTTP/1.1\r\n\r\n").endsWith("text file"));
        // The log is read only after the server has closed and its thread has ended; its line
        // holds the method and the path.
        server.close();
        thread.join(5000);
        String logged = read(new java.io.FileInputStream(log));
        assertTrue(logged, logged.contains(" GET /docs/a.txt\n"));
    }

    @Test
    public void clientGetsAndPosts() throws Exception {
        start(true);
        GaltaviaHttpURLConnection c = new GaltaviaHttpURLConnection(
                new URL("http://127.0.0.1:" + PORT + "/cgi-bin/echo?x=1"));
        // Request properties are set before getResponseCode, and the CGI sees this one as the
        // lower-case variable x-board.
        c.setRequestProperty("X-Board", "seven");
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        // Header field key 1 is Server, and getHeaderField finds that header by its lower-case
        // name.
        assertEquals("Server", c.getHeaderFieldKey(1));
        assertEquals("Galtavia-Java-HttpServer/0.3", c.getHeaderField("server"));
        String body = read(c.getInputStream());
        assertTrue(body, body.contains("\nx=1\n") && body.contains("\nx-board=seven\n"));
        assertTrue(body, body.contains("\ndocument=/cgi-bin/echo\n"));

        c = new GaltaviaHttpURLConnection(new URL("http://127.0.0.1:" + PORT + "/cgi-bin/echo"));
        c.setRequestMethod("POST");
        // After setRequestMethod("POST"), the bytes written here are the body the CGI parses:
        // city=Lund (9), & (1) and zip=22100 (9) make the 19 reported as content-length.
        c.getOutputStream().write("city=Lund&zip=22100".getBytes());
        body = read(c.getInputStream());
        assertTrue(body, body.contains("\ncity=Lund\n") && body.contains("\nzip=22100\n"));
        assertTrue(body, body.contains("\ncontent-length=19\n"));

        c = new GaltaviaHttpURLConnection(new URL("http://127.0.0.1:" + PORT + "/docs/a.txt#top"));
        // The #top fragment is not part of the path the server looks up, so the file is found.
        assertEquals("the fragment stays with the client", 200, c.getResponseCode());

        c = new GaltaviaHttpURLConnection(new URL("http://127.0.0.1:" + PORT + "/cgi-bin/close?y=2"));
        // The close CGI sends no Content-Length, so that header is null and the body runs until
        // the server closes the connection.
        assertNull(c.getHeaderField("content-length"));
        body = read(c.getInputStream());
        assertTrue(body, body.startsWith("close:") && body.contains("\ny=2\n"));
    }

    @Test
    public void clientThroughAProxyReadsAChunkedBody() throws Exception {
        // Port 0 picks a free port. The peer acts as the proxy, records the request line up to CR
        // and answers with a chunked body.
        final ServerSocket proxy = new ServerSocket(0);
        final String[] requestLine = new String[1];
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = proxy.accept();
                    InputStream in = s.getInputStream();
                    String line = "";
                    for (int c; (c = in.read()) != '\r'; )
                        line += (char) c;
                    requestLine[0] = line;
                    // Two chunks of 5 and 7 bytes, the second with the extension ;x=y, then the
                    // 0-length last chunk; the client joins them into "hello, board".
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "5\r\nhello\r\n7;x=y\r\n, board\r\n0\r\n\r\n").getBytes());
                    s.close();
                } catch (IOException e) {
                }
            }
        };
        peer.start();
        final URL url = new URL("http://device.example:8080/status?all=1#top");
        GaltaviaHttpURLConnection c = Retry.connect(new Callable<GaltaviaHttpURLConnection>() {
            public GaltaviaHttpURLConnection call() throws IOException {
                // The connection names the proxy's host and port, so the request line carries the
                // full URL without its #top fragment.
                GaltaviaHttpURLConnection c = new GaltaviaHttpURLConnection(url, "127.0.0.1", proxy.getLocalPort());
                c.connect();
                return c;
            }
        });
        assertTrue(c.usingProxy());
        assertEquals("hello, board", read(c.getInputStream()));
        assertEquals("GET http://device.example:8080/status?all=1 HTTP/1.1", requestLine[0]);
        peer.join();
        proxy.close();
    }

    @Test
    public void clientFailsOnAHeaderCutShort() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread peer = new Thread() {
            public void run() {
                try {
                    // The first accept takes the probe connection below and closes it. The second
                    // gets a header with no closing blank line and is held open for 2 seconds.
                    server.accept().close();
                    Socket s = server.accept();
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nServer: slow\r\n".getBytes());
                    Thread.sleep(2000);
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        peer.start();
        // The first connection only waits for the server to listen.
        Retry.connect(new Callable<Socket>() {
            public Socket call() throws IOException {
                return new Socket("127.0.0.1", server.getLocalPort());
            }
        }).close();
        GaltaviaHttpURLConnection c = new GaltaviaHttpURLConnection(new URL("http://127.0.0.1:" + server.getLocalPort() + "/"));
        c.disconnect();
        int timeout = Network.getCldcSoTimeout();
        // A 300 ms read timeout, well under the peer's 2 seconds, makes the header read fail with
        // an IOException whose message is "Error reading socket". The old timeout is restored in
        // finally.
        Network.setCldcSoTimeout(300);
        try {
            c.getResponseCode();
            fail("a read timeout within the header");
        } catch (IOException e) {
            assertEquals("Error reading socket", e.getMessage());
        } finally {
            Network.setCldcSoTimeout(timeout);
        }
        c.disconnect();
        peer.join();
        server.close();
    }
}
