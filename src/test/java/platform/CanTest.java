/*
 * Runs CAN controllers against each other on one shared bus. Each test makes its controllers
 * through controller(), which records them in open so that closeAll can close every one after the
 * test. A controller only hears frames from others with the same baud-rate prescaler. The tests
 * cover sending and receiving, acceptance filtering, error counters, controller modes, event
 * listeners and the limit of eight controllers.
 */
package platform;

import static org.junit.Assert.*;

import java.util.TooManyListenersException;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import se.galtavia.comm.CAN;
import se.galtavia.comm.CANEventListener;
import se.galtavia.comm.CANException;
import se.galtavia.comm.CANFrame;

/** Controllers on the stand-in's one CAN bus. */
public class CanTest {

    final Vector open = new Vector();

    /**
     * Sets the prescaler before enabling, so the controller joins the bus with that bit timing.
     */
    CAN controller(int prescaler) throws CANException {
        CAN can = new CAN();
        open.addElement(can);
        can.setBaudRatePrescaler(prescaler);
        can.enableController();
        return can;
    }

    /**
     * All eight data bytes are filled with 0x10 to 0x17 whatever the length, so the bytes a
     * receiver checks have known values.
     */
    static CANFrame frame(int id, boolean ext, boolean rtr, int length) {
        CANFrame f = new CANFrame();
        f.ID = id;
        f.extendedID = ext;
        f.remoteFrameRequest = rtr;
        f.length = length;
        for (int i = 0; i < 8; i++)
            f.data[i] = (byte) (0x10 + i);
        return f;
    }

    @After
    public void closeAll() {
        for (int i = 0; i < open.size(); i++) {
            // A controller the test has already closed throws CANException on a second close, and
            // that exception is ignored here.
            try {
                ((CAN) open.elementAt(i)).close();
            } catch (CANException closedAlready) {
            }
        }
    }

    @Test
    public void controllersExchangeDataAndRemoteFrames() throws Exception {
        CAN a = controller(4), b = controller(4);
        a.sendFrame(frame(0x123, false, false, 3));
        assertTrue(a.send(frame(0x1abcdef, true, true, 2), true));
        b.sendDataFrame(0x55, false, new byte[] { 9, 8 });
        // b counts a's two frames but not its own 0x55 frame, which a receives instead.
        assertEquals(2, b.receiveFramesAvailable());
        CANFrame got = new CANFrame();
        b.receive(got);
        assertEquals(0x123, got.ID);
        assertFalse(got.extendedID || got.remoteFrameRequest);
        assertEquals(3, got.length);
        assertArrayEquals(new byte[] { 0x10, 0x11, 0x12 }, new byte[] { got.data[0], got.data[1], got.data[2] });
        assertTrue(b.receivePoll(got));
        assertEquals(0x1abcdef, got.ID);
        assertTrue(got.extendedID && got.remoteFrameRequest);
        assertEquals(2, got.length);
        assertFalse(b.receivePoll(got));
        assertTrue(a.receivePoll(got));
        assertEquals(9, got.data[0]);
        assertEquals(0, a.getTXErrorCount());
    }

    @Test
    public void acceptanceMaskFiltersFrames() throws Exception {
        CAN a = controller(4), b = controller(4);
        // With mask 0x700 and ID 0x200, only the top three bits of an 11-bit ID are compared.
        // 0x123 & 0x700 is 0x100, so that frame is dropped; 0x234 & 0x700 is 0x200, so it passes.
        // The extended frame is not checked against the 11-bit mask.
        b.set11BitGlobalIDMask(0x700);
        b.set11BitGlobalArbitrationID(0x200);
        a.sendFrame(frame(0x123, false, false, 1));
        a.sendFrame(frame(0x234, false, false, 1));
        a.sendFrame(frame(0x123, true, false, 1));
        assertEquals("0x234 and the extended frame", 2, b.receiveFramesAvailable());
    }

    @Test
    public void differentBitTimingHearsNothing() throws Exception {
        CAN a = controller(4), b = controller(5);
        // No other controller shares a's timing, so each failed send adds 8 to the TX error count.
        // The count is 8 after sendPoll and 16 after sendFrame throws; one good send after b is
        // retimed brings it down by 1, to 15.
        assertFalse(a.sendPoll(frame(1, false, false, 0)));
        assertEquals(8, a.getTXErrorCount());
        try {
            a.sendFrame(frame(1, false, false, 0));
            fail();
        } catch (CANException e) {
        }
        assertEquals(16, a.getTXErrorCount());
        assertEquals(0, b.receiveFramesAvailable());
        // b queues nothing, but its RX error count rises.
        assertTrue(b.getRXErrorCount() > 0);
        b.setBaudRatePrescaler(4);
        a.sendFrame(frame(1, false, false, 0));
        assertEquals("a frame sent well", 15, a.getTXErrorCount());
    }

    @Test
    public void onlyAnActiveControllerSends() throws Exception {
        CAN a = controller(4), b = controller(4);
        // In listen-only mode b neither acknowledges a's frame nor sends, yet it still queues what
        // it hears.
        b.enableControllerPassive();
        assertEquals(CAN.MOD_LOM, b.readRegister(CAN.REG_MOD));
        try {
            a.sendDataFrame(7, false, new byte[0]);
            fail("a passive controller doesn't acknowledge");
        } catch (CANException e) {
        }
        assertEquals("but it hears", 1, b.receiveFramesAvailable());
        // The second pass runs after disableController has put b in reset mode, where sending also
        // throws; the second disable is accepted.
        for (int step = 0; step < 2; step++) {
            try {
                b.sendPoll(frame(1, false, false, 1));
                fail("step " + step);
            } catch (CANException e) {
            }
            b.disableController();
        }
        assertEquals(CAN.MOD_RM, b.readRegister(CAN.REG_MOD));
        try {
            a.sendFrame(frame(1, false, false, 9));
            fail("data length 9");
        } catch (CANException e) {
        }
        // After close every call throws CANException, which is why closeAll ignores that
        // exception.
        b.close();
        try {
            b.getTXErrorCount();
            fail("a closed controller");
        } catch (CANException e) {
        }
    }

    @Test
    public void listenerHearsOnlyWhatTheEventMaskLetsThrough() throws Exception {
        CAN a = controller(4), b = controller(4);
        final Vector events = new Vector();
        CANEventListener listener = new CANEventListener() {
            public void CANEvent(int eventMask) {
                events.addElement(new Integer(eventMask));
            }
        };
        // A controller takes one listener, and a second add, even of the same listener, throws
        // TooManyListenersException.
        b.addEventListener(listener);
        try {
            b.addEventListener(listener);
            fail();
        } catch (TooManyListenersException e) {
        }
        a.sendFrame(frame(1, false, false, 1));
        // With the event mask not yet set, frame 1 raises no event but stays in b's queue.
        assertTrue(events.isEmpty());
        b.setEventMask(CAN.IER_RIE | CAN.IER_DOIE);
        assertEquals(CAN.IER_RIE | CAN.IER_DOIE, b.readRegister(CAN.REG_IER));
        // Frame 1 is still in b's queue, so frame 2 fills the limit of 2 and frame 3 goes past it;
        // the listener is called once for each of those two frames.
        b.setReceiveQueueLimit(2);
        b.setSiestaMode();
        // Sleep mode: the next frame on the bus sets MOD back to 0.
        assertEquals(CAN.MOD_SM, b.readRegister(CAN.REG_MOD));
        a.sendFrame(frame(2, false, false, 1));
        assertEquals("a frame wakes it", 0, b.readRegister(CAN.REG_MOD));
        a.sendFrame(frame(3, false, false, 1));
        assertEquals("[1, 64]", events.toString());
    }

    @Test
    public void noControllerPastEight() throws Exception {
        // With eight controllers open a ninth can't be made; closeAll frees them after the test.
        for (int i = 0; i < 8; i++)
            controller(1);
        try {
            new CAN();
            fail();
        } catch (CANException e) {
        }
    }
}
