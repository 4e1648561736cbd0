import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import se.galtavia.net.HttpCgi;
import se.galtavia.net.HttpServer;
import se.galtavia.system.Network;

/**
 * A device web server: serves the files of a folder, and a CGI, /cgi-bin/status, that answers the
 * board's host name and IP address.
 * Usage: Example port folder
 */
public class Example {

    /**
     * The port comes from args[0] and the folder from args[1]. A missing argument throws, and so
     * does a port that isn't a number.
     */
    public static void main(String[] args) {
        HttpServer server = new HttpServer();
        server.setPort(Integer.parseInt(args[0]));
        server.setRoot(args[1]);
        server.addCgi(new HttpCgi() {
            public String getName() {
                return "status";
            }

            // The CGI writes its own header lines and the empty line after them, then the body.
            // Content-Length is the body's length in chars.
            public void execute(Hashtable data, OutputStream out) throws IOException {
                String body = "host=" + Network.getHostname() + "\n"
                        + "ip=" + Network.byteToStringIP(Network.getIPAddress()) + "\n";
                out.write(("Content-type: text/plain\r\nContent-Length: " + body.length()
                        + "\r\n\r\n" + body).getBytes());
            }
        });
        System.out.println("Serving " + args[1] + " on port " + args[0]);
        // The server runs on its own thread, so main returns as soon as the server has started.
        new Thread(server).start();
    }
}
