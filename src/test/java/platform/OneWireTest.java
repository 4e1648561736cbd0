/*
 * Drives InternalAdapter against a 1-Wire bus described by a text file. Each device is a line
 * holding its 64-bit ROM as 16 hex digits, optionally followed by " alarm". Tests write that file
 * with bus() and then check port selection, normal and alarm-only searches, presence, reading ROM
 * bytes off the bus, and the lock for exclusive use. The file is deleted after each test, so a
 * test never sees the devices of the one before.
 */
package platform;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.InternalAdapter;

/** InternalAdapter on the stand-in's 1-Wire bus, listed in $BOARD_HOME/onewire. */
public class OneWireTest {

    static final File BUS = new File(System.getenv("BOARD_HOME"), "onewire");
    static final byte[] A = rom("2800000123456789"), B = rom("10000008ABCDEF12"), C = rom("2800000000000001");

    final InternalAdapter adapter = new InternalAdapter();

    /**
     * Takes two hex digits per byte, most significant first, so "2800000123456789" gives 0x28,
     * 0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89.
     */
    static byte[] rom(String hex) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static void bus(String lines) throws IOException {
        FileOutputStream out = new FileOutputStream(BUS);
        out.write(lines.getBytes());
        out.close();
    }

    @After
    public void emptyBus() {
        BUS.delete();
    }

    @Test
    public void ports() throws Exception {
        try {
            adapter.getPortName();
            fail("before a select");
        } catch (OneWireException e) {
        }
        try {
            adapter.selectPort("COM1");
            fail();
        } catch (OneWireException e) {
        }
        // Only a port name the adapter knows is accepted; an unknown one throws rather than
        // returning false.
        assertTrue(adapter.selectPort("Port B, bit 4"));
        assertEquals("Port B, bit 4", adapter.getPortName());
        adapter.freePort();
        try {
            adapter.getPortName();
            fail("after freePort");
        } catch (OneWireException e) {
        }
    }

    @Test
    public void searchesWalkTheListedDevices() throws Exception {
        // Hex case does not matter, and a line that is no ROM is skipped. The search then returns
        // the devices in file order.
        bus("2800000123456789\n10000008abcdef12 alarm\nnot a device\n");
        byte[] id = new byte[8];
        assertTrue(adapter.findFirstDevice());
        adapter.getAddress(id);
        assertArrayEquals(A, id);
        assertTrue(adapter.findNextDevice());
        adapter.getAddress(id);
        assertArrayEquals(B, id);
        assertFalse(adapter.findNextDevice());
        // after a search that found nothing, the address can still be set
        adapter.setAddress(C);
        adapter.getAddress(id);
        assertArrayEquals(C, id);

        // The alarm flag limits the next search to B, and switching back restores both devices.
        adapter.setSearchOnlyAlarmingDevices();
        assertTrue(adapter.findFirstDevice());
        adapter.getAddress(id);
        assertArrayEquals(B, id);
        assertFalse(adapter.findNextDevice());
        adapter.setSearchAllDevices();
        assertTrue(adapter.findFirstDevice() && adapter.findNextDevice());

        assertTrue(adapter.isPresent(A));
        assertFalse(adapter.isPresent(C));
        assertTrue(adapter.isAlarming(B));
        assertFalse(adapter.isAlarming(A));
    }

    @Test
    public void readRomGivesTheWiredAndOfThePresentDevices() throws Exception {
        assertEquals("an empty bus", 0, adapter.reset());
        bus("2800000123456789\n2800000000000001\n");
        // reset reports 0 with no device on the bus and 1 once devices answer.
        assertEquals(1, adapter.reset());
        // 0x33 is the 1-Wire Read ROM command, and the 0xFF bytes after it read the bus, where
        // each bit is the AND of all present devices. For A and C, byte 3 is 0x01 & 0x00 = 0x00
        // and byte 7 is 0x89 & 0x01 = 0x01, which gives 28 00 00 and then 00 00 00 00 01.
        byte[] block = { 0x33, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        adapter.dataBlock(block, 0, 4);
        assertArrayEquals(new byte[] { 0x33, 0x28, 0x00, 0x00 }, block);
        assertArrayEquals(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x01 }, adapter.getBlock(5));
        // All eight ROM bytes have been read, so later reads see an idle bus as all ones.
        assertArrayEquals("nothing drives the bus", new byte[] { (byte) 0xFF }, adapter.getBlock(1));
        assertTrue(adapter.getBit());
    }

    @Test
    public void exclusiveUseWaitsForTheOwner() throws Exception {
        assertTrue(adapter.beginExclusive(true));
        final boolean[] got = new boolean[2];
        Thread other = new Thread() {
            public void run() {
                try {
                    // The non-blocking call returns false at once while another thread owns the
                    // bus. The blocking call waits until the owner calls endExclusive.
                    got[0] = adapter.beginExclusive(false);
                    got[1] = adapter.beginExclusive(true);
                    adapter.endExclusive();
                } catch (OneWireException e) {
                }
            }
        };
        other.start();
        other.join(300);
        assertTrue("the second thread waits", other.isAlive());
        assertFalse(got[0]);
        adapter.endExclusive();
        other.join(5000);
        assertTrue(got[1]);
    }

    @Test(timeout = 10000)
    public void exclusiveUseHasOneOwnerAtATime() throws Exception {
        assertTrue(adapter.beginExclusive(true));
        Thread waiter = new Thread() {
            public void run() {
                try {
                    adapter.beginExclusive(true);
                } catch (OneWireException e) {
                }
            }
        };
        waiter.start();
        // Once the state is WAITING the waiter is parked, so the test can go on without racing its
        // start.
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // The owner gives the bus up and takes it again before the waiter wakes.
        synchronized (adapter) {
            // The adapter's lock is held across the release and the new take, so a waiter
            // synchronized on the adapter cannot claim the bus between them.
            adapter.endExclusive();
            assertTrue(adapter.beginExclusive(false));
        }
        waiter.join(300);
        assertTrue("the waiter waits for the new owner", waiter.isAlive());
        adapter.endExclusive();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
