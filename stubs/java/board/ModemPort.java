/*
 * Stand-in for a serial port with a modem behind it, as the board's program hands one to Dialer
 * and PPP. The modem takes AT commands ended by CR and answers each as "\r\n<reply>\r\n":
 * AT, ATZ and ATH give OK; ATD (or ATDT, ATDP) with a number gives CONNECT 9600, without one
 * NO CARRIER; anything else gives ERROR. Like a serial line, available() is 0 with nothing
 * waiting, and read() waits for a byte.
 */
package board;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

public class ModemPort extends SerialPort {

    /** What the modem has answered and nobody has read yet. */
    private final StringBuffer replies = new StringBuffer();

    /** The command being typed, up to its CR. */
    private final StringBuffer command = new StringBuffer();

    private final InputStream in = new InputStream() {
        public int read() throws IOException {
            synchronized (replies) {
                while (replies.length() == 0) {
                    try {
                        replies.wait();
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted");
                    }
                }
                char c = replies.charAt(0);
                replies.deleteCharAt(0);
                return c;
            }
        }

        public int available() {
            synchronized (replies) {
                return replies.length();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        public void write(int b) {
            if (b != '\r') {
                command.append((char) b);
                return;
            }
            String reply = answer(command.toString().trim().toUpperCase());
            command.setLength(0);
            synchronized (replies) {
                replies.append("\r\n").append(reply).append("\r\n");
                replies.notifyAll();
            }
        }
    };

    static String answer(String cmd) {
        if (cmd.equals("AT") || cmd.equals("ATZ") || cmd.equals("ATH"))
            return "OK";
        if (!cmd.startsWith("ATD"))
            return "ERROR";
        String number = cmd.substring(cmd.startsWith("ATDT") || cmd.startsWith("ATDP") ? 4 : 3);
        if (number.length() == 0)
            return "NO CARRIER";
        for (int i = 0; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i)))
                return "ERROR";
        }
        return "CONNECT 9600";
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
