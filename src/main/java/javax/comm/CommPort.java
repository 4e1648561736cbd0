package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A communications port, as a CommDriver creates it: a stream in each direction.
 */
public abstract class CommPort {

    /**
     * @return the stream of the bytes the port receives
     * @exception IOException if the port can't give one
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * @return the stream of the bytes the port sends
     * @exception IOException if the port can't give one
     */
    public abstract OutputStream getOutputStream() throws IOException;
}
