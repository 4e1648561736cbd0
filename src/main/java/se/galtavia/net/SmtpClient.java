package se.galtavia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import se.galtavia.system.Network;

/**
* This class implements basic sending of email to a SMTP email receiver.
*/
public class SmtpClient {

   private String server;
   private int port;
   private String domain;
   private String login;
   private String password;
   /**
    * Holds OK, DOMAIN, SERVER, or the reply code of the last line read. Negative values are set
    * locally and never come from the server.
    */
   private int error = 0;
   private String errorString;

   public static final int OK = 0;
   public static final int DOMAIN = -1;
   public static final int SERVER = -2;

   /**
   *  Create a new Smtp client.
   */
   public SmtpClient() {
      port = 25;      
      // Try to find local SMTP server
      try {
         // If the mail host lookup fails, server is null. send then fails with SERVER until
         // setServer is called.
         server = Network.byteToStringIP(Network.getMailHost());
      } catch (IOException e) {
         server = null;
      }
   }

   /**
   *  Create a new Smtp client.
   * @param domain Local domain name of sender.
   * @param server Smtp server to use.
   */
   public SmtpClient(String domain,String server) {
      port = 25;
      this.domain = domain;
      this.server = server;
   }

   /**
   * Set SMTP server to use for the mail sending.
   * @param srv Name or IP address of SMTP server.
   */
   public void setServer(String srv) {
      this.server = srv;
   }

   /**
   * Get SMTP server name used for the mail sending.
   * @return SMTP server name.
   */
   public String getServer() {
      return server;
   }
      
   /**
   * Set user login name.
   * @param login User login name.
   */
   public void setLogin(String login) {
      this.login = login;
   }

   /**
   * Get user login name.
   * @return User login name.
   */
   public String getLogin() {
      return login;
   }
   
   /**
   * Set user password.
   * @param password User password.
   */
   public void setPassword(String password) {
      this.password = password;
   }
   
   /**
   * Get user password.
   * @return User password.
   */
   public String getPassword() {
      return password;
   }

   /**
   * Set SMTP port number to use.
   * @param port Port number of SMTP server to use.
   */
   public void setPort(int port) {
      this.port = port;
   }

   /**
   * Get SMTP port number to use.
   * @return Port number of SMTP server to use.
   */
   public int getPort() {
      return port;
   }

   /**
   * Set local domain name.
   * @param domain Local domain name of sender.
   */
   public void setDomain(String domain) {
      this.domain = domain;
   }

   /**
   * Get local domain name.
   * @return Local domain name of sender.
   */
   public String getDomain() {
      return domain;
   }

   /**
    * Rejects CR and LF so that an argument cannot add a second SMTP command line. Null is returned
    * as is and prints as "null".
    */
   private static String commandArg(String s) throws IOException {
      if(s != null && (s.indexOf('\r') != -1 || s.indexOf('\n') != -1))
         throw new IOException("Line break in command argument");
      return s;
   }

   /**
    * Each call consumes one reply line up to LF, or until buf is full (1000 bytes in send).
    */
   private int decodeResponse(InputStream in,byte[] buf) throws IOException {
      int len;
      int i;
      
      // The reply is read up to its line end; read blocks until the server sends it
      len = 0;
      do {
         if((i = in.read()) == -1)
            throw new IOException("Connection closed");
         buf[len++] = (byte)i;
      } while(i != '\n' && len < buf.length);
      String res = new String(buf,0,len);
      // The code is the text before the first space. For "250 OK\r\n" this gives 250 and
      // errorString "OK\r\n". A line with no space makes substring throw, and that is reported as
      // "Bad reply".
      i = res.indexOf(' ');
      errorString = res.substring(i + 1);
      try {
         return Integer.parseInt(res.substring(0,i));
      } catch(RuntimeException e) {
         throw new IOException("Bad reply: "+res.trim());
      }
   }

   /**
   * Send an email through the SMTP server and close the connection afterwards.
   * The user must set the server and domain before a connection can be made.
   * @param email The mail to send.
   * @exception SmtpException if the mail can't be sent.
   */
   public void send(Email email) throws SmtpException {
      StreamConnection con = null;
      InputStream is = null;
      OutputStream os = null;
      byte[] b = new byte[1000];

      // Both checks run before any connection is opened, and error records which setting is
      // missing.
      if(domain == null) {
         error = DOMAIN;
         throw new SmtpException("No domain specified");
      }
      
      if(server == null) {
         error = SERVER;
         throw new SmtpException("No server specified");
      }

      try {
         con = (StreamConnection) Connector.open("socket://"+server+":"+port);
         is = con.openInputStream();
         os = con.openOutputStream();

         // A 220 greeting must come before HELO.
         error = decodeResponse(is,b);
         if(error != 220)
            throw new IOException("Error connecting");
         String cmd = "HELO "+commandArg(domain)+"\r\n";
         os.write(cmd.getBytes());
         error = decodeResponse(is,b);
         if(error != 250)
            throw new IOException("Error initing");
         if(password != null && login != null) {
            // AUTH PLAIN takes NUL, login, NUL, password, base64-encoded. It is sent only when
            // both login and password are set.
            String auth = "\0"+login+"\0"+password;
            Base64codec bc = new Base64codec();
            byte bb[] = bc.encode(auth.getBytes());
            String sauth = new String(bb);
            // AUTH PLAIN takes the credentials on one line: the encoder's line breaks are left out
            for(int i = sauth.indexOf('\n'); i != -1; i = sauth.indexOf('\n'))
               sauth = sauth.substring(0, i) + sauth.substring(i + 1);
            cmd = "AUTH PLAIN "+sauth+"\r\n";
            os.write(cmd.getBytes());
            error = decodeResponse(is,b);
            if(error != 235) {
               is.close();
               os.close();
               con.close();
               throw new IOException("Error authenticating");
            }
         }
         cmd = "MAIL FROM:"+commandArg(email.getFrom())+"\r\n";
         os.write(cmd.getBytes());
         error = decodeResponse(is,b);
         if(error != 250)
            throw new IOException("Error setting sender");
         cmd = "RCPT TO:"+commandArg(email.getTo())+"\r\n";
         os.write(cmd.getBytes());
         error = decodeResponse(is,b);
         // 251 is also a success reply for RCPT, so it is accepted.
         if(error != 250 && error != 251)
            throw new IOException("Error setting recipient");
         // getFirstCc resets the cursor. One RCPT TO is sent per Cc, and any refusal aborts the
         // send.
         String cc = email.getFirstCc();
         if(cc != null) {
            while(true) {
               cmd = "RCPT TO:"+commandArg(cc)+"\r\n";
               os.write(cmd.getBytes());
               error = decodeResponse(is,b);
               if(error != 250 && error != 251)
                  throw new IOException("Error setting Cc recipient");
               if((cc = email.getNextCc()) == null)
                  break;
            }
         }
         cmd = "DATA\r\n";
         os.write(cmd.getBytes());
         error = decodeResponse(is,b);
         if(error != 354)
            throw new IOException("Error sending data command");
         String body = email.getBody();
         // A line that starts with a dot gets a second one, so that no line of the body ends the data
         for(int i = body.indexOf("\r\n."); i != -1; i = body.indexOf("\r\n.", i + 4))
            body = body.substring(0, i + 2) + "." + body.substring(i + 2);
         os.write(body.getBytes());
         // The leading CRLF puts the ending dot on its own line even when the body does not end in
         // CRLF. QUIT is sent in the same write. The one reply read below is for the message, so
         // 250 means it was accepted.
         os.write("\r\n.\r\nQUIT\r\n".getBytes());
         error = decodeResponse(is,b);
         if(error != 250)
            throw new IOException("Error sending message body");
      } catch (IOException e) {
         // On failure, QUIT is sent and its reply read, and errors from this are ignored. After
         // this, error may hold the QUIT reply code and not the code that caused the failure.
         if(os != null && is != null) {
            try{
               os.write("QUIT\r\n".getBytes());
               error = decodeResponse(is,b);
               is.close();
               os.close();
            }catch(IOException e2){}
         }
         if(con != null) {
            try{
               con.close();
            }catch(IOException e2){}
         }
         throw new SmtpException(e.getMessage());
      }
      // Each close is separate so that one failing close does not skip the others.
      try{is.close();}catch(IOException e){}
      try{os.close();}catch(IOException e){}
      try{con.close();}catch(IOException e){}
   }

   /**
   * Get last error code.
   * Checks the error code of the last executed SMTP command.
   * @return OK, DOMAIN, SERVER or the last SMTP reply code.
   */
   public int getError() {
      return error;
   }

   /**
   * Returns the error string of the last executed SMTP command.
   * @return Reply sent by the server when the last executed SMTP command was executed.
   */
   public String getErrorString() {
      return errorString;
   }

}
