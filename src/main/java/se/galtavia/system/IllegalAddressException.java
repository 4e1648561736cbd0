/*
 * Checked exception, so callers must catch or declare it; the message is optional.
 */
package se.galtavia.system;

public class IllegalAddressException extends Exception {
	public IllegalAddressException() {
	}
	
	public IllegalAddressException(String message) {
		super(message);
	}
}
