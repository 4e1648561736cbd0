package se.galtavia.net;

import java.util.Vector;

/**
* This class expose one email.
*/
public class Email {
   private String from;
   private String to;
   private String subject;
   private String message;
   /**
    * Stays null until the first addCc. Every reader of cc treats null as having no Cc addresses.
    */
   private Vector cc;
   /**
    * Cursor for getNextCc. It starts at 0, so getNextCc called before getFirstCc begins with the
    * first element.
    */
   private int ccIndex;

      public Email() {
         cc = null;
      }

      public Email(String from,String to,String subject,String message) {
         this.from = from;
         this.to = to;
         this.subject = subject;
         this.message = message;
         cc = null;
      }

      /**
      * Set destination address.
      * @param to Destination address.
      */
      public void setTo(String to) {
         this.to = to;
      }

      /**
      * Get destination address.
      * @return destination address.
      */
      public String getTo() {
         return to;
      }

      /**
      * Set email subject.
      * @param subject Email subject.
      */
      public void setSubject(String subject) {
         this.subject = subject;
      }

      /**
      * Get email subject.
      * @return email subject.
      */
      public String getSubject() {
         return subject;
      }

      /**
      * Set email message.
      * @param message Message.
      */
      public void setMessage(String message) {
         this.message = message;
      }

      /**
      * Get email message.
      * @return message.
      */
      public String getMessage() {
         return message;
      }

      /**
      * Set sender address.
      * @param from Sender address.
      */
      public void setFrom(String from) {
         this.from = from;
      }
      
      /**
      * Get sender address.
      * @return sender address.
      */
      public String getFrom() {
         return from;
      }

      /**
      * Add Cc address.
      * @param cc Cc address.
      */
      public void addCc(String cc) {
         if(this.cc == null)
            this.cc = new Vector(10);
         this.cc.addElement(cc);
      }

      /**
      * Get first Cc address.
      * @return Cc address.
      */
      public String getFirstCc() {
         if(cc == null)
            return null;
         // Set to 1 because the first element is returned here. getNextCc then continues with the
         // second.
         ccIndex = 1;
         return (String)cc.firstElement();
      }

      /**
      * Get next Cc address.
      * @return next Cc address.
      */
      public String getNextCc() {
         if(cc == null)
            return null;
         // Once the end is reached, every later call returns null until getFirstCc resets the
         // cursor.
         if(ccIndex == cc.size())
            return null;
         return (String)cc.elementAt(ccIndex++);
      }

      /**
       * CR and LF become spaces so that a value cannot start a new header line. A null argument
       * throws NullPointerException.
       */
      private static String headerValue(String s) {
         return s.replace('\r',' ').replace('\n',' ');
      }

      /**
      * Get email body
      * @return body.
      */
      public String getBody() {
         int i;
         
         // From and To are required. Subject and Cc are optional and are left out when absent.
         if(from == null)
            throw new NullPointerException("No from address");
         if(to == null)
            throw new NullPointerException("No to address");

         String body = "From: "+headerValue(from)+"\r\n";
         body += "To: "+headerValue(to)+"\r\n";
         if(subject != null)
            body += "Subject: "+headerValue(subject)+"\r\n";
         if(cc != null) {
            int size = cc.size();
            body += "Cc: ";
            for(i=0;i< size;i++) {
               // String.valueOf turns a null Cc element into the text "null".
               body+= headerValue(String.valueOf(cc.elementAt(i)));
               if(i != size - 1)
                  body += ",";
            }
            body += "\r\n";
         }
         // The empty line ends the headers. Everything after it is message text.
         body += "\r\n";

         if(message != null) {
            int lineStart;
            // Convert bare LF line endings to CRLF; lines already ended by CRLF are kept
            for(lineStart=0;;) {
               // For example, "a\nb\r\nc" becomes "a\r\nb\r\nc". The text after the last '\n' is
               // added by the line after the loop.
               i = message.indexOf('\n',lineStart);
               if(i == -1)
                  break;
               body += message.substring(lineStart,i);
               if(i == 0 || message.charAt(i-1) != '\r')
                  body += "\r";
               body += "\n";
               lineStart = i + 1;
               if(i >= message.length())
                  break;
            }
            body += message.substring(lineStart);
         }
         return body;
      }
}
