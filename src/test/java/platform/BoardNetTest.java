/*
 * Drives the board's networking through its public calls. Connector opens socket, server-socket
 * and file connections by URL scheme. Network converts addresses and keeps settings that commit
 * writes to the file network in BOARD_HOME. DNSClient resolves and registers names, and Ping
 * answers on loopback. The settings test puts the gateway, host name and DNS timeout back in a
 * finally block, so later tests see the earlier values.
 */
package platform;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

import se.galtavia.net.DNSClient;
import se.galtavia.net.Ping;
import se.galtavia.system.Network;

/** Connector's protocol handlers, the network settings, DNS and ping on the board stand-in. */
public class BoardNetTest {

    /**
     * Reads one byte at a time until -1 and then closes the stream, so a socket stream is read up
     * to the point where the peer closes its side.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; )
            b.write(c);
        in.close();
        return b.toString();
    }

    @Test
    public void socketAndServerSocketConnectionsExchangeBytes() throws Exception {
        // The notifier is listening on port 5577 before the accepting thread starts, and the
        // client below connects to that port on 127.0.0.1.
        final StreamConnectionNotifier server =
                (StreamConnectionNotifier) Connector.open("serversocket://:5577");
        Thread t = new Thread() {
            public void run() {
                try {
                    StreamConnection c = server.acceptAndOpen();
                    InputStream in = c.openInputStream();
                    byte[] b = new byte[3];
                    // One read of three bytes takes the client's "abc". The reply "re:abc" is
                    // written, and close ends the stream, which is what lets the client's read
                    // loop see -1.
                    in.read(b, 0, 3);
                    c.openOutputStream().write(("re:" + new String(b)).getBytes());
                    c.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        StreamConnection c = Retry.connect(new Callable<StreamConnection>() {
            public StreamConnection call() throws IOException {
                return (StreamConnection) Connector.open("socket://127.0.0.1:5577;SO_TIMEOUT=2000");
            }
        });
        c.openDataOutputStream().write("abc".getBytes());
        assertEquals("re:abc", read(c.openDataInputStream()));
        c.close();
        // Joining first lets the reply thread finish with its connection before the notifier is
        // closed.
        t.join();
        server.close();
    }

    @Test
    public void fileConnectionReadsWritesAndAppends() throws Exception {
        File f = File.createTempFile("board", ".txt");
        OutputStream out = Connector.openOutputStream("file:" + f.getPath());
        out.write("one".getBytes());
        out.close();
        // The ;append=true suffix makes the second stream add to the file instead of replacing it:
        // 3 bytes of "one" plus 4 of " two" give the 7 that available reports.
        out = Connector.openOutputStream("file:" + f.getPath() + ";append=true");
        out.write(" two".getBytes());
        out.close();
        InputStream in = Connector.openInputStream("file:" + f.getPath());
        assertEquals(7, in.available());
        assertEquals("one two", read(in));
        f.delete();
        try {
            Connector.openInputStream("file:" + f.getPath());
            fail();
        } catch (IOException e) {
        }
    }

    @Test(expected = ConnectionNotFoundException.class)
    public void unknownSchemeIsNotFound() throws Exception {
        // No handler is known for the gopher scheme, so open throws ConnectionNotFoundException.
        Connector.open("gopher://127.0.0.1:70");
    }

    @Test
    public void addressTextConversions() {
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 0, 1 }, Network.stringToByteIP("192.168.0.1"));
        // stringToByteIP answers null, not an exception, when there are fewer than four parts or a
        // part is not a number.
        assertNull(Network.stringToByteIP("192.168.0"));
        assertNull(Network.stringToByteIP("1.2.3.x"));
        assertEquals("192.168.0.1", Network.byteToStringIP(new byte[] { (byte) 192, (byte) 168, 0, 1 }));
        // MAC bytes print as lower-case hex with no leading zero, so 0x00 gives "0" and 0x1a gives
        // "1a".
        assertEquals("0:1a:ff:0:0:1", Network.byteToStringMAC(new byte[] { 0, 0x1a, (byte) 0xff, 0, 0, 1 }));
    }

    @Test
    public void settingsAreSetReadBackAndCommitted() throws Exception {
        byte[] gateway = Network.getGatewayIP();
        String host = Network.getHostname();
        try {
            Network.setGatewayIP(new byte[] { 10, 0, 0, 1 });
            Network.setHostname("board-under-test");
            Network.setDNSTimeout(7);
            assertArrayEquals(new byte[] { 10, 0, 0, 1 }, Network.getGatewayIP());
            assertEquals("board-under-test", Network.getHostname());
            // The DNS timeout set through Network is the one DNSClient reports, so the two classes
            // read one setting.
            assertEquals(7, DNSClient.getDNSTimeout());
            assertEquals(6, Network.getEthernetAddress().length);
            // commit writes each setting as a key=value line ending in a newline, which the next
            // lines read back from the network file.
            Network.commit();
            String saved = read(new FileInputStream(new File(System.getenv("BOARD_HOME"), "network")));
            assertTrue(saved, saved.contains("gateway=10.0.0.1\n"));
            assertTrue(saved, saved.contains("hostname=board-under-test\n"));
            try {
                Network.setIPAddress(new byte[] { 10, 0, 0 });
                fail();
            } catch (IOException e) {
            }
        } finally {
            Network.setGatewayIP(gateway);
            Network.setHostname(host);
            // The DNS timeout goes back to a fixed 5, since the test did not read its value first.
            Network.setDNSTimeout(5);
            Network.commit();
        }
    }

    @Test
    public void dnsResolvesHostAndRegisteredNames() throws Exception {
        // Names resolve to dotted text, and an unknown name gives null rather than an exception.
        assertEquals("127.0.0.1", DNSClient.getByName("localhost"));
        assertNull(DNSClient.getByName("no-such-host.invalid"));
        String dns = DNSClient.getPrimaryDNS();
        DNSClient.setPrimaryDNS("10.0.0.53");
        assertEquals("10.0.0.53", Network.byteToStringIP(Network.getPrimaryDNS()));
        DNSClient.setPrimaryDNS(dns);
        try {
            // releaseName throws IOException when no name is registered.
            DNSClient.releaseName();
            fail("release without register");
        } catch (IOException e) {
        }
        // Once registered, both the bare name and the name with its domain resolve to the board's
        // own address, until releaseName removes them.
        DNSClient.registerName("sensor7", "example.org");
        String ip = Network.byteToStringIP(Network.getIPAddress());
        assertEquals(ip, DNSClient.getByName("sensor7"));
        assertEquals(ip, DNSClient.getByName("sensor7.example.org"));
        DNSClient.releaseName();
        assertNull(DNSClient.getByName("sensor7"));
        try {
            DNSClient.registerName("", "example.org");
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void pingAnswersOnLoopback() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // The three-argument form returns a non-negative value when loopback answers. With 0 as
        // its second argument the two-argument form returns 0, and a null payload throws
        // IllegalArgumentException.
        assertTrue(Ping.pingNode(lo, 2, "payload".getBytes()) >= 0);
        assertTrue(Ping.pingNode(lo));
        assertEquals(0, Ping.pingNode(lo, 0));
        try {
            Ping.pingNode(lo, 0, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
