package se.galtavia.net;

/**
 * This is a general SMTP exception.
 */
public class SmtpException extends Exception {

   /**
   * Creates a simple SmtpException
   */
   public SmtpException() {
   }

   /**
   * Creates a SmtpException with message
   * @param msg Exception message
   */
   public SmtpException(String msg) {
      // The message is what getMessage() returns.
      super(msg);
   }
}
