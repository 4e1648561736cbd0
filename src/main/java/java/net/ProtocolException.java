package java.net;

/**
 * Exception for protocols like TCP
 */
public class ProtocolException extends SocketException {

    /**
     * Constructs a new <code>ProtocolException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public ProtocolException(String msg) {
	// Passed up to SocketException; code catching SocketException also catches this subclass.
	super(msg);
    }

    /**
     * Constructs a new <code>ProtocolException</code>.
     */
    public ProtocolException() {
    }
}
