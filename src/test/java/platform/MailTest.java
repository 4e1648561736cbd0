/*
 * Runs SmtpClient against a scripted SMTP peer on a loopback ServerSocket, then checks the exact
 * bytes sent and how each failure is reported. A Peer thread swallows a probe connection and then
 * serves one client. It greets, answers each CRLF-ended command, collects the body up to the lone
 * dot and records every byte it reads. Its refuse prefix picks the step that gets a 550. Tests
 * send, join the peer, and then compare its record or the SmtpException message.
 */
package platform;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;

import se.galtavia.net.Email;
import se.galtavia.net.SmtpClient;
import se.galtavia.net.SmtpException;

/** SmtpClient with Email against a small SMTP peer on the platform's ServerSocket. */
public class MailTest {

    /** Answers each command, refusing with 550 the one that starts with refuse; keeps what it got. */
    static class Peer extends Thread {
        final ServerSocket server;
        final String refuse;
        final StringBuffer got = new StringBuffer();

        /**
         * The thread starts before the probe because the server only listens once accept runs, and
         * Retry keeps trying until then. run() accepts and closes the probe before it serves the
         * real client.
         */
        Peer(String refuse) throws Exception {
            this.server = new ServerSocket(0);
            this.refuse = refuse;
            start();
            // The first connection only waits for the server to listen.
            Retry.connect(new Callable<Socket>() {
                public Socket call() throws IOException {
                    return new Socket("127.0.0.1", server.getLocalPort());
                }
            }).close();
        }

        /**
         * Matching is by prefix, so "RCPT TO:ops" refuses only the first recipient and "nothing"
         * refuses no line. The pseudo-lines greeting and body cover the banner and the end of the
         * data.
         */
        String reply(String line, String ok) {
            return line.startsWith(refuse) ? "550 refused\r\n" : ok;
        }

        public void run() {
            try {
                server.accept().close();
                Socket s = server.accept();
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                out.write(reply("greeting", "220 peer ready\r\n").getBytes());
                String line = "";
                // In body mode the line begins with "body", so bytes pile up until the CRLF dot
                // CRLF terminator; otherwise a line is answered once its LF arrives. QUIT always
                // gets 221. The loop ends when the client closes, which is what join waits for.
                for (int c; (c = in.read()) != -1; ) {
                    line += (char) c;
                    got.append((char) c);
                    if (line.endsWith("\r\n.\r\n"))
                        out.write(reply("body", "250 queued\r\n").getBytes());
                    else if (!line.endsWith("\n") || line.startsWith("body"))
                        continue;
                    else if (line.startsWith("DATA"))
                        out.write(reply(line, "354 go on\r\n").getBytes());
                    else if (line.startsWith("QUIT"))
                        out.write("221 Bye\r\n".getBytes());
                    else if (line.startsWith("AUTH"))
                        out.write(reply(line, "235 welcome\r\n").getBytes());
                    else
                        out.write(reply(line, "250 ok\r\n").getBytes());
                    // Only an accepted DATA enters body mode; after a refusal or after the body
                    // reply, the next line starts empty.
                    line = line.startsWith("DATA") && !line.startsWith(refuse) ? "body" : "";
                }
                s.close();
                server.close();
            } catch (IOException e) {
            }
        }
    }

    static Email mail() {
        Email m = new Email("board@example.org", "ops@example.org", "Status", "all well\nline two\r\nend");
        m.addCc("a@example.org");
        m.addCc("b@example.org");
        return m;
    }

    static SmtpClient client(Peer peer) {
        SmtpClient c = new SmtpClient();
        assertEquals("the mail host of the network settings", "127.0.0.1", c.getServer());
        c.setDomain("example.org");
        c.setPort(peer.server.getLocalPort());
        return c;
    }

    @Test
    public void sendsAMail() throws Exception {
        Peer peer = new Peer("nothing");
        SmtpClient c = client(peer);
        c.setLogin("user");
        c.setPassword("secret");
        c.send(mail());
        // The status after send holds the reply to the body, 250 split from its text, not the 221
        // answer to QUIT.
        assertEquals(250, c.getError());
        assertEquals("queued\r\n", c.getErrorString());
        peer.join(5000);
        String got = peer.got.toString();
        // RCPT TO goes out for the recipient and then for each Cc in the order added.
        assertTrue(got, got.startsWith("HELO example.org\r\nAUTH PLAIN AHVzZXIAc2VjcmV0\r\n"
                + "MAIL FROM:board@example.org\r\nRCPT TO:ops@example.org\r\n"
                + "RCPT TO:a@example.org\r\nRCPT TO:b@example.org\r\nDATA\r\n"));
        // The bare LF in the body becomes CRLF just like the existing CRLF, and a CRLF follows the
        // last line before the lone dot.
        assertTrue(got, got.endsWith("Subject: Status\r\nCc: a@example.org,b@example.org\r\n\r\n"
                + "all well\r\nline two\r\nend\r\n.\r\nQUIT\r\n"));
    }

    @Test
    public void aDotLineAndLongCredentialsKeepTheirLines() throws Exception {
        Peer peer = new Peer("nothing");
        SmtpClient c = client(peer);
        c.setLogin("board-monitor@factory.example.org");
        c.setPassword("a long pass phrase");
        c.send(new Email("board@example.org", "ops@example.org", null, "one\n.\ntwo"));
        peer.join(5000);
        String got = peer.got.toString();
        assertTrue(got, got.contains("\r\nAUTH PLAIN AGJvYXJkLW1vbml0b3JAZmFjdG9yeS5leGFtcGxlLm9yZwBhIGxvbmcgcGFzcyBwaHJhc2U=\r\n"));
        // With a null subject the headers still end in a blank line. The body line holding only a
        // dot goes out doubled, so it cannot end the data.
        assertTrue(got, got.endsWith("\r\n\r\none\r\n..\r\ntwo\r\n.\r\nQUIT\r\n"));
    }

    @Test(timeout = 10000)
    public void aPeerThatIsNoMailServerFails() throws Exception {
        // This peer also accepts and closes the client, so the client meets end of stream while it
        // awaits the greeting.
        Peer closes = new Peer("nothing") {
            public void run() {
                try {
                    server.accept().close();
                    server.accept().close();
                } catch (IOException e) {
                }
            }
        };
        try {
            client(closes).send(mail());
            fail();
        } catch (SmtpException e) {
            assertEquals("Connection closed", e.getMessage());
        }
        // Every reply from this peer is a non-SMTP banner, and the client must quote it when it
        // rejects the greeting.
        Peer other = new Peer("greeting") {
            String reply(String line, String ok) {
                return "SSH-2.0-peer\r\n";
            }
        };
        try {
            client(other).send(mail());
            fail();
        } catch (SmtpException e) {
            assertEquals("Bad reply: SSH-2.0-peer", e.getMessage());
        }
        other.join(5000);
    }

    @Test
    public void eachRefusedStepThrows() throws Exception {
        // Each pair is a refuse prefix and the message expected when that step gets 550, listed in
        // protocol order from greeting to body.
        String[][] steps = {
            { "greeting", "Error connecting" }, { "HELO", "Error initing" },
            { "AUTH", "Error authenticating" }, { "MAIL", "Error setting sender" },
            { "RCPT TO:ops", "Error setting recipient" }, { "DATA", "Error sending data command" },
            { "body", "Error sending message body" },
        };
        for (String[] step : steps) {
            Peer peer = new Peer(step[0]);
            SmtpClient c = client(peer);
            c.setLogin("user");
            c.setPassword("secret");
            try {
                c.send(mail());
                fail(step[0]);
            } catch (SmtpException e) {
                assertEquals(step[1], e.getMessage());
            }
            peer.join(5000);
        }
    }

    @Test
    public void needsADomainAndAServer() {
        // No peer is started, so the failure must come from the missing domain or server and show
        // as the DOMAIN or SERVER code of getError.
        SmtpClient c = new SmtpClient(null, "127.0.0.1");
        try {
            c.send(mail());
            fail();
        } catch (SmtpException e) {
            assertEquals(SmtpClient.DOMAIN, c.getError());
        }
        c = new SmtpClient("example.org", null);
        try {
            c.send(mail());
            fail();
        } catch (SmtpException e) {
            assertEquals(SmtpClient.SERVER, c.getError());
        }
    }
}
