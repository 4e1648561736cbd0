/*
 * Runs FtpClient, TftpClient and SNAP.updateTFTP against the host filehost, whose files are kept
 * in BOARD_HOME under remote/filehost. hostFolder writes the 10-byte 1/app.bin and the 8-byte
 * image.bin once for the class. The session test changes folders and files in a fixed order, each
 * step resting on the one before it.
 */
package platform;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import se.galtavia.net.FtpClient;
import se.galtavia.net.FtpFile;
import se.galtavia.net.TftpClient;
import se.galtavia.system.SNAP;

/** FtpClient and TftpClient on the stand-in's host folders, $BOARD_HOME/remote/<host>/. */
public class FtpTest {

    static final File HOME = new File(System.getenv("BOARD_HOME"));
    static final File HOST = new File(HOME, "remote/filehost");

    @BeforeClass
    public static void hostFolder() throws IOException {
        new File(HOST, "1").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(HOST, "1/app.bin"));
        out.write("0123456789".getBytes());
        out.close();
        out = new FileOutputStream(new File(HOST, "image.bin"));
        out.write("firmware".getBytes());
        out.close();
    }

    @Test
    public void ftpSession() throws Exception {
        FtpClient ftp = new FtpClient("filehost", 21, "board", "pw");
        assertEquals("230", ftp.response());
        assertEquals("/", ftp.pwd());
        // Removes a logs folder that an earlier run may have left, so that mkdir starts fresh;
        // File.delete only removes an empty folder.
        new File(HOST, "logs").delete();
        ftp.mkdir("logs");
        ftp.cd("logs");
        assertEquals("/logs", ftp.pwd());
        ftp.put("today.txt", "temperature 21".getBytes());
        // response gives the code of the last reply: 230 after login, 226 after a finished upload
        // and 550 after a failed get.
        assertEquals("226", ftp.response());
        FtpFile info = ftp.info("today.txt");
        assertEquals("today.txt", info.getName());
        assertEquals(14, info.getSize());
        // ls(false) puts the names in one FtpFile's name, each on a line ending in CRLF. ls(true)
        // gives type, size and name, with d for folders and - for files; folder sizes vary, so the
        // pattern allows any digits.
        assertEquals("today.txt\r\n", ftp.ls(false).getName());
        ftp.cd("..");
        String all = ftp.ls(true).getName();
        assertTrue(all, all.matches("d \\d+ 1\r\n- 8 image.bin\r\nd \\d+ logs\r\n"));
        assertEquals("temperature 21", new String(ftp.get("logs/today.txt").getData()));
        FtpFile f = new FtpFile("/1/app.bin", 4, 0);
        // get with an FtpFile of size 4 fills it with only the first 4 of the 10 bytes.
        ftp.get(f);
        assertEquals("0123", new String(f.getData()));
        ftp.rename("/logs/today.txt", "/logs/old.txt");
        // After the rename, the old name gives null rather than an exception.
        assertNull(ftp.get("logs/today.txt"));
        assertEquals("550", ftp.response());
        try {
            ftp.delete("logs");
            fail("a folder that isn't empty");
        } catch (IOException e) {
        }
        ftp.delete("logs/old.txt");
        ftp.delete("logs");
        try {
            ftp.cd("logs");
            fail();
        } catch (IOException e) {
        }
        // cd past the top stays at the host folder's root.
        ftp.cd("../../..");
        assertEquals("never above the host's folder", "/", ftp.pwd());
        ftp.close();
        try {
            ftp.pwd();
            fail("a call after close");
        } catch (IOException e) {
        }
        try {
            new FtpClient("no-such-host", 21, "board", "pw");
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void tftpIntoABufferAndIntoFlash() throws Exception {
        byte[] buf = new byte[20];
        // Copies the 10 bytes into buf from index 5 and returns the count. A last argument of 4
        // stops after 4 bytes, and -1 takes the whole file.
        assertEquals(10, TftpClient.get("filehost", 1, "app.bin", buf, 5, -1));
        assertEquals("0123456789", new String(buf, 5, 10));
        assertEquals(4, TftpClient.get("filehost", 1, "app.bin", buf, 0, 4));
        // With no buffer, the file goes to the flash folder in BOARD_HOME under the same name.
        assertEquals(10, TftpClient.get("filehost", 1, "app.bin", null, 0, -1));
        assertEquals(10, new File(HOME, "flash/app.bin").length());
        try {
            TftpClient.get("filehost", 1, "missing.bin", buf, 0, -1);
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void updateTftpCodes() {
        new File(HOME, "firmware").delete();
        // 0 means the 8-byte image was stored as BOARD_HOME/firmware; each failure returns its own
        // code instead of throwing.
        assertEquals(0, SNAP.updateTFTP("image.bin", "filehost"));
        assertEquals(8, new File(HOME, "firmware").length());
        assertEquals(SNAP.UPD_NO_SERVER, SNAP.updateTFTP("image.bin", "no-such-host"));
        assertEquals(SNAP.UPD_FILE_NOT_FOUND, SNAP.updateTFTP("missing.bin", "filehost"));
        assertEquals(SNAP.UPD_INVALID_PARAM, SNAP.updateTFTP("", "filehost"));
    }
}
