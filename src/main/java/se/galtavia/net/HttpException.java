package se.galtavia.net;

/**
 * This is a general HTTP exception.
 */
public class HttpException extends Exception {

   /**
   * Creates a simple HttpException
   */
   public HttpException() {
   }

   /**
   * Creates a HttpException with message
   * @param msg Exception message
   */
   public HttpException(String msg) {
      // The message is what getMessage() returns.
      super(msg);
   }
}
