/*
 * Stand-in for the board's protocol handlers of javax.microedition.io.Connector. The agent
 * (stubs/board/agent.c) registers one instance with the microemu ImplFactory when the VM starts.
 */
package board;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectorAdapter;

public class Connections extends ConnectorAdapter {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        throw new ConnectionNotFoundException(name);
    }
}
