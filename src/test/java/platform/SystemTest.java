/*
 * Calls the board's system services, one area per test. The areas are memory-mapped I/O through
 * DataIO and MDIO, the real-time clock, file system tables and modes, the RAM disk, the shell and
 * its users, the process list, serial ports, FPGA loading and the watchdog. Most assertions check
 * return values or the exception that marks a refused call.
 */
package platform;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

import se.galtavia.system.DataIO;
import se.galtavia.system.FileSystem;
import se.galtavia.system.Ish;
import se.galtavia.system.MDIO;
import se.galtavia.system.Network;
import se.galtavia.system.RTC;
import se.galtavia.system.SNAP;
import se.galtavia.system.ThreadStatus;

/** The board's system services on the stand-in. */
public class SystemTest {

    @Test
    public void dataIOReadsBackEachWidthBigEndian() {
        // Reads do not move the address: readInt and readShort both start at 0x100, so the short
        // is the top half, 0x1234, of the big-endian int.
        DataIO io = new DataIO(0x100);
        io.write(0x12345678);
        assertEquals(0x12345678, io.readInt());
        assertEquals((short) 0x1234, io.readShort());
        io.write((short) 0x7f01);
        assertEquals((short) 0x7f01, io.readShort());
        for (int i = 0; i < 4; i++) {
            io.setAddress(0x200 + i);
            io.write((byte) (0x80 + i));
        }
        io.setAddress(0x200);
        assertEquals(0x80818283, io.readInt());
        assertEquals(-128, io.readByte());
        // Reading at 0x10200 gives the same bytes as 0x200, because the address is taken modulo
        // 0x10000.
        io.setAddress(0x10200);
        assertEquals("the address wraps at 64 KiB", 0x80818283, io.readInt());
        MDIO.write(0x21, 0xbeef);
        assertEquals(0xbeef, MDIO.read(0x21));
    }

    @Test
    public void rtcRunsOnFromTheSetTime() throws Exception {
        // setTime takes a value 10^9 times finer than getTime returns, so 10^18 reads back as
        // 10^9. The upper bound allows one tick while the test runs.
        RTC.setTime(1000000000L * 1000000000L);
        long t = RTC.getTime();
        assertTrue(t >= 1000000000L && t <= 1000000001L);
    }

    @Test
    public void fileSystemTables() throws Exception {
        FileSystem.mknod("/dev/flash-test", 'S', 1, 0);
        try {
            // A second node of the same name is refused with IOException, and so is unmounting a
            // device that is no longer mounted.
            FileSystem.mknod("/dev/flash-test", 'S', 1, 1);
            fail("a second node of one name");
        } catch (IOException e) {
        }
        FileSystem.mount("ext2fs", "/dev/flash-test");
        FileSystem.umount("/dev/flash-test");
        try {
            FileSystem.umount("/dev/flash-test");
            fail("umount of what isn't mounted");
        } catch (IOException e) {
        }
        FileSystem.setCacheDirty(3);
        assertEquals(3, FileSystem.getCacheDirty());
        FileSystem.syncCache();
        assertEquals(0, FileSystem.getCacheDirty());
    }

    @Test
    public void fileModesAndSizesAreTheHosts() throws Exception {
        File f = File.createTempFile("mode", ".txt");
        // RWX_USR | R_GRP | R_OTH is octal 0744, and getMode reads the mode back from the host
        // file.
        FileSystem.setMode(f.getPath(), FileSystem.RWX_USR | FileSystem.R_GRP | FileSystem.R_OTH);
        assertEquals(0744, FileSystem.getMode(f.getPath()));
        assertTrue(FileSystem.getTotalSize(f.getPath()) >= FileSystem.getFreeSize(f.getPath()));
        f.delete();
        // Once the file is gone, getMode throws FileNotFoundException and getTotalSize throws an
        // IOException.
        try {
            FileSystem.getMode(f.getPath());
            fail();
        } catch (FileNotFoundException e) {
        }
        try {
            FileSystem.getTotalSize(f.getPath());
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void ramdiskSizeRule() throws Exception {
        // Sizes 0 and 100000 are refused, and 256 KiB is accepted below.
        for (int size : new int[] { 0, 100000 }) {
            try {
                FileSystem.createRamdisk(size);
                fail("size " + size);
            } catch (IOException e) {
            }
        }
        FileSystem.createRamdisk(256 * 1024);
        try {
            // Only one RAM disk exists at a time, and destroying one when none exists throws.
            FileSystem.createRamdisk(128 * 1024);
            fail("a second RAM disk");
        } catch (IOException e) {
        }
        FileSystem.destroyRamdisk();
        try {
            FileSystem.destroyRamdisk();
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void shellRunsCommandsAndKeepsTheEnvironment() throws Exception {
        assertEquals(0, Ish.execute("true"));
        assertEquals(3, Ish.execute("exit 3"));
        Ish.setEnv("BOARD_TEST_VAR", "on");
        assertEquals(0, Ish.execute("test \"$BOARD_TEST_VAR\" = on"));
        Ish.setEnv("BOARD_TEST_VAR", null);
        assertNull(Ish.getEnv("BOARD_TEST_VAR"));
        assertTrue(Ish.getFreeRAM() > 0 && Ish.getRAMSize() >= Ish.getFreeRAM());
        assertTrue(Ish.getFlashSize() >= Ish.getFreeFlash());
        byte[] mac = Network.getEthernetAddress();
        // The serial number is the low three bytes of the Ethernet address, big-endian. The & 0xff
        // keeps bytes of 0x80 and up from sign-extending, so bytes 12 34 56 give 0x123456.
        assertEquals(((mac[3] & 0xff) << 16) | ((mac[4] & 0xff) << 8) | (mac[5] & 0xff), Ish.getSerialNumber());
    }

    @Test
    public void usersGroupsAndLogin() throws Exception {
        assertEquals(0, Ish.getUIDByUser("root"));
        assertEquals("root", Ish.getUserByUID(0));
        assertEquals(0, Ish.getGIDByGroup("root"));
        assertEquals("root", Ish.getGroupByGID(0));
        assertEquals(-1, Ish.getUIDByUser("no-such-user"));
        assertTrue(Ish.isRoot(0));
        try {
            Ish.login("root", "");
            fail("an empty password");
        } catch (IOException e) {
        }
        // Logging in as root makes the UID 0. After logout the UID is 266 and the GID is 0, and
        // reboot then throws because the user is not root.
        Ish.login("root", "secret");
        assertEquals(0, Ish.getUID());
        Ish.logout();
        assertEquals(266, Ish.getUID());
        assertEquals(0, Ish.getGID());
        try {
            Ish.reboot(0);
            fail("only root reboots");
        } catch (IOException e) {
        }
    }

    @Test
    public void timerThreadIsAProcess() throws Exception {
        Timer timer = new Timer("ish-timer");
        timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0);
        Thread found = null;
        // Walks every process id and keeps the thread named like the timer, which must implement
        // ThreadStatus; a negative pid below has no thread.
        for (int id : Ish.getProcesses()) {
            Thread t = Ish.getThreadFromPid(id);
            if (t != null && t.getName().equals("ish-timer"))
                found = t;
        }
        assertTrue(((ThreadStatus) found).getThreadStatus().startsWith("ish-timer isRunning="));
        timer.cancel();
        assertNull(Ish.getThreadFromPid(-5));
    }

    @Test
    public void snapPortsAndFpga() throws Exception {
        SNAP.setExternalSerialPortEnable(3, true);
        SNAP.setExternalSerialPortAddress(3, 0x42);
        assertTrue(SNAP.getExternalSerialPortEnable(3));
        // Only port 3 was enabled, and port 4 is out of range for the address.
        assertFalse(SNAP.getExternalSerialPortEnable(2));
        assertEquals(0x42, SNAP.getExternalSerialPortAddress(3));
        try {
            SNAP.getExternalSerialPortAddress(4);
            fail();
        } catch (IllegalArgumentException e) {
        }
        assertTrue(SNAP.setRTSCTSFlowControlEnable(1, true));
        assertTrue(SNAP.getRTSCTSFlowControlEnable(1));
        assertFalse(SNAP.setSerialPortIrDAEnable(16, true));
        assertEquals(7, SNAP.sleep(7, 10));

        byte[] image = { 1, 2, 3, 4 };
        try {
            // Null image, an offset plus length past the end, and a fourth argument of 4 are
            // refused with different exceptions, while a fourth argument of 1 is accepted.
            SNAP.loadFPGA(null, 0, 0, 0, 0);
            fail();
        } catch (NullPointerException e) {
        }
        try {
            SNAP.loadFPGA(image, 2, 3, 0, 0);
            fail();
        } catch (IndexOutOfBoundsException e) {
        }
        try {
            SNAP.loadFPGA(image, 0, 4, 4, 0);
            fail();
        } catch (IllegalArgumentException e) {
        }
        assertTrue(SNAP.loadFPGA(image, 0, 0, 1, 0));
        assertTrue(SNAP.loadFPGA(image, 1, 2, 1, 0));
        // The fpga file's length equals the 2 bytes of the last load.
        assertEquals(2, new File(System.getenv("BOARD_HOME"), "fpga").length());
    }

    @Test
    public void watchdogFedInTimeThenDisarmed() throws Exception {
        // Feeding every 100 ms stays inside the 300 ms timeout. A timeout of 0 then disarms the
        // watchdog, and the 500 ms sleep outlasts the old timeout with no feeding.
        SNAP.setWatchdogTimeout(300);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(100);
            SNAP.feedWatchdog();
        }
        SNAP.setWatchdogTimeout(0);
        Thread.sleep(500);
    }
}
