package se.galtavia.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
* This interface defines the minimum number of entries a CGI
* module must implement.
*/
public interface HttpCgi {

   /**
   * Returns the name of the cgi.
   * @return Name of the cgi.
   */
   public String getName();

   /**
   * Dispatches a HTTP GET or a POST to a HTTP CGI module.
   * @param data Data that has been posted.
   * @param out Output stream to write result to.
   * @exception HttpException Something happened.
   * @exception IOException Something happened.
   */
   public void execute(Hashtable data,OutputStream out) throws HttpException,IOException;
}
