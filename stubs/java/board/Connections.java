/*
 * Stand-in for the board's protocol handlers of javax.microedition.io.Connector. The agent
 * (stubs/board/agent.c) registers one instance with the microemu ImplFactory when the VM starts.
 * socket://host:port and serversocket://:port run over the platform's own java.net.Socket and
 * ServerSocket; file:path opens a file of the host. Parameters (";name=value") are cut off.
 */
package board;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.microemu.microedition.io.ConnectorAdapter;

public class Connections extends ConnectorAdapter {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int semi = name.indexOf(';');
        String address = semi == -1 ? name : name.substring(0, semi);
        if (address.startsWith("socket://")) {
            int colon = address.lastIndexOf(':');
            if (colon < "socket://".length())
                throw new IllegalArgumentException("No port in " + name);
            return new SocketConnection(new Socket(address.substring("socket://".length(), colon),
                    Integer.parseInt(address.substring(colon + 1))));
        }
        if (address.startsWith("serversocket://:"))
            return new ServerConnection(new ServerSocket(Integer.parseInt(address.substring("serversocket://:".length()))));
        if (address.startsWith("file:"))
            return new FileConnection(address.substring("file:".length()), name.indexOf(";append=true") != -1);
        throw new ConnectionNotFoundException(name);
    }

    /** A connection that reads and writes through two streams. */
    abstract static class Streams implements InputConnection, OutputConnection {

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }
    }

    static class SocketConnection extends Streams implements StreamConnection {
        private final Socket socket;

        SocketConnection(Socket socket) {
            this.socket = socket;
        }

        public InputStream openInputStream() {
            return socket.getInputStream();
        }

        public OutputStream openOutputStream() {
            return socket.getOutputStream();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static class ServerConnection implements StreamConnectionNotifier {
        private final ServerSocket server;

        ServerConnection(ServerSocket server) {
            this.server = server;
        }

        public StreamConnection acceptAndOpen() throws IOException {
            return new SocketConnection(server.accept());
        }

        public void close() throws IOException {
            server.close();
        }
    }

    /** A host file: its input stream's available() is the length left to read. */
    static class FileConnection extends Streams {
        private final String path;
        private final boolean append;

        FileConnection(String path, boolean append) {
            this.path = path;
            this.append = append;
        }

        public InputStream openInputStream() throws IOException {
            return new FileInputStream(path);
        }

        public OutputStream openOutputStream() throws IOException {
            return new FileOutputStream(path, append);
        }

        public void close() {
        }
    }
}
