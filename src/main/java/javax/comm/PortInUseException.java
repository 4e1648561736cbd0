/*
 * Checked exception with optional detail message and public currentOwner field.
 */
package javax.comm;

public class PortInUseException extends Exception {

    public String currentOwner;

    public PortInUseException(String detail) {
        super(detail);
    }    

    public PortInUseException() {
    }
}
