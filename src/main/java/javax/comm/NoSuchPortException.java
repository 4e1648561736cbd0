/*
 * Checked exception that only passes a detail message to Exception.
 */
package javax.comm;

public class NoSuchPortException extends Exception {


    public NoSuchPortException(String detail) {
        super(detail);
    }
}
