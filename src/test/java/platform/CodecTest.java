/*
 * Checks Base64codec in both directions, including its line breaks and the errors decode raises,
 * and parses the HTTP date formats into milliseconds since 1970.
 */
package platform;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import se.galtavia.net.Base64codec;
import se.galtavia.util.Date;

/** Base64 and HTTP dates. */
public class CodecTest {

    @Test
    public void base64EncodesAndDecodes() throws Exception {
        Base64codec b = new Base64codec();
        assertEquals("Ym9hcmQ=", new String(b.encode("board".getBytes())));
        // Each 3 bytes make 4 characters, and a short last group is padded with =. So 5 bytes give
        // 8 characters ending in one =, and 2 bytes give 4 characters with one =.
        assertEquals("Ym9h", new String(b.encode("boa".getBytes())));
        assertEquals("Ym8=", new String(b.encode("bo".getBytes())));
        assertEquals("board", new String(b.decode("Ym9hcmQ=".getBytes())));
        assertEquals("bo", new String(b.decode("Ym8=".getBytes())));
        assertEquals("Z+/9", new String(b.encode(b.decode("Z+/9".getBytes()))));
        // lines of 64 characters, which decode reads back
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        // 100 bytes make 34 groups, or 136 characters. A newline follows the first 64 at index 64
        // and the next 64 at index 129, and the last 8 characters have no newline after them.
        String text = new String(b.encode(data));
        assertEquals(text, 64, text.indexOf('\n'));
        assertEquals(text, 129, text.lastIndexOf('\n'));
        assertArrayEquals(data, b.decode(text.getBytes()));
    }

    @Test
    public void base64RefusesBadInput() {
        Base64codec b = new Base64codec();
        try {
            b.decode("[AAA".getBytes());
            fail();
        } catch (IOException e) {
            assertEquals("Bad character: [", e.getMessage());
        }
        try {
            // Three characters are not a whole group of four, so decode throws.
            b.decode("Ym9".getBytes());
            fail();
        } catch (IOException e) {
            assertEquals("Bad length of encoded stream: 3", e.getMessage());
        }
    }

    @Test
    public void httpDatesToMillis() {
        assertEquals(784111777000L, new Date("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        // The asctime form gives the same value as the RFC 1123 form. The two-digit year below
        // comes out as 2094, which is 36525 days (100 years with 25 leap days) later, the
        // 3155760000000 ms difference.
        assertEquals(784111777000L, new Date("Sun Nov  6 08:49:37 1994").getTime());
        // RFC 1036 has two-digit years, taken as 20xx
        assertEquals(3939871777000L, new Date("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(1735689600000L, new Date("Wed, 01 Jan 2025 00:00:00 GMT").getTime());
        // 2000 is a leap year and 2100 is not, so these two dates check the century rule.
        assertEquals(951868800000L, new Date("Wed, 01 Mar 2000 00:00:00 GMT").getTime());
        assertEquals(4102444800000L, new Date("Fri, 01 Jan 2100 00:00:00 GMT").getTime());
    }
}
