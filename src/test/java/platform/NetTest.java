/*
 * Checks the platform's java.net classes on loopback: name lookup, UDP unicast and multicast,
 * connected datagram sockets, receive and accept timeouts, and TCP streams. Helpers build a
 * datagram from a string and read back only the filled part of a packet. Sockets are opened on
 * port 0 so the system picks free ports.
 */
package platform;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import org.junit.Test;

import se.galtavia.system.Network;

/** The platform's java.net on the board stand-in, all on 127.0.0.1. */
public class NetTest {

    static final InetAddress LO = loopback();

    /**
     * getByName on an IP literal does no name lookup, so the catch only satisfies the checked
     * exception. The AssertionError lets the static field initialize.
     */
    static InetAddress loopback() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }

    static DatagramPacket packet(String text, InetAddress to, int port) {
        byte[] b = text.getBytes();
        return new DatagramPacket(b, b.length, to, port);
    }

    static String receive(DatagramSocket s, DatagramPacket p) throws IOException {
        s.receive(p);
        // Reads from the packet's offset for its length, so a packet with offset 5 into a 20-byte
        // buffer yields just the received text.
        return new String(p.getData(), p.getOffset(), p.getLength());
    }

    @Test
    public void inetAddressResolves() throws Exception {
        assertEquals("10.1.2.3", InetAddress.getByName("10.1.2.3").getHostAddress());
        assertEquals(LO, InetAddress.getByName("localhost"));
        InetAddress me = InetAddress.getLocalHost();
        // The local host's address must match the board's own IP from Network, formatted as dotted
        // text, and its name must match the board's hostname.
        assertEquals(Network.byteToStringIP(Network.getIPAddress()), me.getHostAddress());
        assertEquals(Network.getHostname(), me.getHostName());
        try {
            // The .invalid top-level name is reserved and never resolves, so this lookup must
            // throw.
            InetAddress.getByName("no-such-host.invalid");
            fail();
        } catch (UnknownHostException e) {
        }
        assertTrue(InetAddress.getByName("239.0.0.1").isMulticastAddress());
        assertFalse(LO.isMulticastAddress());
    }

    @Test
    public void udpExchangesBothWays() throws Exception {
        DatagramSocket a = new DatagramSocket(0, LO), b = new DatagramSocket(0, LO);
        assertTrue("port 0 gets a real port", a.getLocalPort() > 0);
        a.send(packet("ping", LO, b.getLocalPort()));
        // With offset 5 and length 15 the data lands at index 5 onward, and receive() uses both
        // values to give back just "ping".
        DatagramPacket p = new DatagramPacket(new byte[20], 5, 15);
        assertEquals("ping", receive(b, p));
        assertEquals(LO, p.getAddress());
        // The sender's port is reported, so b can answer a directly.
        assertEquals(a.getLocalPort(), p.getPort());
        b.send(packet("pong!", p.getAddress(), p.getPort()));
        assertEquals("pong!", receive(a, new DatagramPacket(new byte[20], 20)));
        a.close();
        b.close();
    }

    @Test
    public void connectedSocketSendsOnlyToItsPeerUntilDisconnected() throws Exception {
        DatagramSocket s = new DatagramSocket(0, LO), peer = new DatagramSocket(0, LO),
                other = new DatagramSocket(0, LO);
        s.connect(LO, peer.getLocalPort());
        s.send(packet("to peer", LO, peer.getLocalPort()));
        assertEquals("to peer", receive(peer, new DatagramPacket(new byte[20], 20)));
        // A connected socket refuses a packet for any other destination with
        // IllegalArgumentException.
        try {
            s.send(packet("x", LO, other.getLocalPort()));
            fail();
        } catch (IllegalArgumentException e) {
        }
        s.disconnect();
        // After disconnect the remote port reads -1, and the socket again sends anywhere and
        // receives from any sender.
        assertEquals(-1, s.getPort());
        s.send(packet("to other", LO, other.getLocalPort()));
        assertEquals("to other", receive(other, new DatagramPacket(new byte[20], 20)));
        other.send(packet("back", LO, s.getLocalPort()));
        assertEquals("back", receive(s, new DatagramPacket(new byte[20], 20)));
        s.close();
        peer.close();
        other.close();
    }

    /**
     * A receive that times out throws an IOException subclass, and the finally closes the socket
     * either way.
     */
    @Test(expected = IOException.class)
    public void receiveGivesUpAfterSoTimeout() throws Exception {
        DatagramSocket s = new DatagramSocket(0, LO);
        s.setSoTimeout(200);
        assertEquals(200, s.getSoTimeout());
        try {
            s.receive(new DatagramPacket(new byte[10], 10));
        } finally {
            s.close();
        }
    }

    @Test
    public void multicastOnLoopback() throws Exception {
        InetAddress group = InetAddress.getByName("239.255.42.99");
        MulticastSocket rx = new MulticastSocket(0), tx = new MulticastSocket();
        // Both ends use the loopback interface, so the group traffic stays on this host.
        rx.setInterface(LO);
        tx.setInterface(LO);
        assertEquals(LO, rx.getInterface());
        tx.setTimeToLive(3);
        assertEquals(3, tx.getTimeToLive());
        rx.joinGroup(group);
        rx.setSoTimeout(2000);
        tx.send(packet("to the group", group, rx.getLocalPort()));
        assertEquals("to the group", receive(rx, new DatagramPacket(new byte[40], 40)));
        rx.leaveGroup(group);
        // The shorter timeout keeps the expected silence after leaveGroup down to 300 ms.
        rx.setSoTimeout(300);
        tx.send(packet("after leave", group, rx.getLocalPort()));
        try {
            receive(rx, new DatagramPacket(new byte[40], 40));
            fail("nothing arrives after leaveGroup");
        } catch (IOException e) {
        }
        try {
            // A unicast address is refused with this message.
            rx.joinGroup(LO);
            fail();
        } catch (IOException e) {
            assertEquals("Not a multicast address", e.getMessage());
        }
        rx.close();
        tx.close();
    }

    @Test
    public void tcpServerAcceptsAClient() throws Exception {
        // The server has backlog 1 and is bound to loopback. The accepting thread must start
        // before the client connects, because the server only listens once accept runs. Retry
        // keeps trying until then, and join makes accepted[0] visible.
        final ServerSocket server = new ServerSocket(0, 1, LO);
        assertTrue(server.getLocalPort() > 0);
        final Socket[] accepted = new Socket[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    accepted[0] = server.accept();
                } catch (IOException e) {
                }
            }
        };
        t.start();
        Socket client = Retry.connect(new Callable<Socket>() {
            public Socket call() throws IOException {
                return new Socket("127.0.0.1", server.getLocalPort());
            }
        });
        t.join();
        OutputStream out = client.getOutputStream();
        out.write("hello".getBytes(), 0, 5);
        out.write('!');
        InputStream in = accepted[0].getInputStream();
        long end = System.currentTimeMillis() + 2000;
        // Polls for up to 2 s until both writes, 6 bytes in all, are available before reading.
        while (in.available() < 6 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(6, in.available());
        byte[] b = new byte[6];
        assertEquals(6, in.read(b, 0, 6));
        assertEquals("hello!", new String(b));
        accepted[0].getOutputStream().write('k');
        assertEquals('k', client.getInputStream().read());
        client.close();
        // Closing the client shows up as end of stream on the accepted side.
        assertEquals(-1, in.read());
        accepted[0].close();
        server.close();
    }

    @Test
    public void acceptGivesUpAfterSoTimeout() throws Exception {
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(200);
        assertEquals(200, server.getSoTimeout());
        try {
            // No client ever connects, so accept throws once the 200 ms have passed.
            server.accept();
            fail();
        } catch (IOException e) {
        } finally {
            server.close();
        }
    }

    @Test
    public void aSecondCloseLeavesOtherSocketsAlone() throws Exception {
        ServerSocket server = new ServerSocket(0);
        server.close();
        // the new socket may get the descriptor that the server had
        DatagramSocket s = new DatagramSocket(0, LO);
        // The second close must do nothing, even when the datagram socket reuses the server's old
        // descriptor. The socket then sends to itself to prove it is still open.
        server.close();
        s.send(packet("still open", LO, s.getLocalPort()));
        assertEquals("still open", receive(s, new DatagramPacket(new byte[20], 20)));
        s.close();
    }

    @Test(expected = IOException.class)
    public void socketToAClosedPortThrows() throws Exception {
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        server.close();
        // Nothing listens on the freed port, so connecting throws.
        new Socket("127.0.0.1", port);
    }
}
