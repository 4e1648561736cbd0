package javax.comm;

/**
 * An RS-232 serial communications port.
 */
public abstract class SerialPort extends CommPort {
}
