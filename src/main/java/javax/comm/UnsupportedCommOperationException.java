/*
 * Checked exception whose no-argument constructor passes the fixed class-name text as its detail
 * message.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    private static String text = new String("UnsupportedCommOperationException");

    public UnsupportedCommOperationException(String detail) {
        super(detail);
    }    

    public UnsupportedCommOperationException() {
        this(text);
    }
}
