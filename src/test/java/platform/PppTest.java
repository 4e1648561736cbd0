/*
 * Exercises Dialer's matching of modem replies over a ModemPort, and a PPP link's life on one
 * interface: listener registration, bring-up, address assignment, close and a PAP failure. Events
 * collects event types under its own lock so a test can wait for one of them.
 */
package platform;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.TooManyListenersException;
import java.util.Vector;

import org.junit.Test;

import board.ModemPort;
import se.galtavia.ppp.Dialer;
import se.galtavia.ppp.PPP;
import se.galtavia.ppp.PPPEvent;
import se.galtavia.ppp.PPPEventListener;

/** Dialer and PPP over the stand-in's modem. */
public class PppTest {

    /** Keeps the event types it hears. */
    static class Events implements PPPEventListener {
        final Vector seen = new Vector();

        /**
         * Stores the type as an Integer and wakes waitFor, which then rechecks the list.
         */
        public synchronized void pppEvent(PPPEvent e) {
            seen.addElement(new Integer(e.getEventType()));
            notifyAll();
        }

        /**
         * Waits in steps of up to 100 ms for at most 5 s, then fails with the list seen so far as
         * the message.
         */
        synchronized void waitFor(int event) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!seen.contains(new Integer(event)) && System.currentTimeMillis() < end)
                wait(100);
            assertTrue(seen.toString(), seen.contains(new Integer(event)));
        }
    }

    @Test
    public void dialerTalksToTheModem() throws Exception {
        Dialer d = new Dialer(new ModemPort());
        d.send("AT\r");
        assertEquals(0, d.wait("OK", 2000));
        d.send("atz\r");
        assertEquals("matching ignores case", 0, d.wait("ok", 2000));
        d.addAbortString("No Carrier");
        d.addAbortString("BUSY");
        // Abort strings are numbered from 1 in the order added, so index 0 holds none.
        assertEquals(1, d.getMinimumIndex());
        assertEquals(2, d.getMaximumIndex());
        assertNull(d.getAbortString(0));
        assertEquals("BUSY", d.getAbortString(2));
        d.send("ATD\r");
        // The reply to a bare ATD matches abort string 1, No Carrier, despite the case difference,
        // so wait returns 1 instead of 0.
        assertEquals(1, d.wait("CONNECT", 2000));
        d.send("ATDT5551234\r");
        assertEquals(0, d.wait("CONNECT 9600", 2000));
        assertEquals(-1, d.wait("RING", 200));
        // Removal also ignores case, and the remaining strings move down: BUSY goes from index 2
        // to index 1.
        d.removeAbortString("no carrier");
        assertEquals(1, d.getMaximumIndex());
        assertEquals("BUSY", d.getAbortString(1));
        try {
            new Dialer(null);
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void linkComesUpAndGoesDown() throws Exception {
        ModemPort modem = new ModemPort();
        Dialer d = new Dialer(modem);
        d.send("ATDT123\r");
        assertEquals(0, d.wait("CONNECT", 2000));

        PPP ppp = new PPP(0);
        Events events = new Events();
        ppp.addEventListener(events);
        try {
            // Only one listener is allowed, so a second add throws even for the same object.
            ppp.addEventListener(events);
            fail();
        } catch (TooManyListenersException e) {
        }
        ppp.run();
        ppp.open();
        ppp.setRemoteAddress(new byte[] { (byte) 192, (byte) 168, 9, 1 });
        ppp.up(modem);
        events.waitFor(PPPEvent.UP);
        assertEquals("[6, 1, 3, 4]", events.seen.toString());
        assertEquals(PPPEvent.UP, ppp.getState());
        try {
            new PPP(0);
            fail("an iface in use");
        } catch (IllegalArgumentException e) {
        }
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 9, 2 }, ppp.getLocalIp());
        ppp.close();
        // The interface is not free again at once after close(). A new PPP on it is retried every
        // 20 ms, up to 100 times, before the test fails.
        for (int i = 0; i < 100; i++) {
            try {
                new PPP(0);
                return;
            } catch (IllegalArgumentException inUse) {
                Thread.sleep(20);
            }
        }
        fail("close() frees the iface");
    }

    @Test
    public void papWithoutAPasswordFails() throws Exception {
        PPP ppp = new PPP(1);
        Events events = new Events();
        ppp.addEventListener(events);
        ppp.open();
        ppp.setAuthenticate(true, false);
        ppp.setUsername("board");
        ppp.up(new ModemPort());
        // Without a password the failure is reached within up(), so the state and events are
        // checked at once, and no local IP is assigned.
        assertEquals(PPPEvent.FAILED, ppp.getState());
        assertEquals("[7]", events.seen.toString());
        assertNull(ppp.getLocalIp());
        ppp.close();
        try {
            // Interface 2 is out of range, while these tests accept 0 and 1.
            new PPP(2);
            fail("an iface out of range");
        } catch (IllegalArgumentException e) {
        }
    }
}
