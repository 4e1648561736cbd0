package se.galtavia.net;

import java.io.IOException;

/**
* This class implements DNS support
*/
public class DNSClient {

   /**
   * Resolve host name to IP.
   * @param name The host name
   * @return IP dotted string
   */
   public static native String getByName(String name);

   /**
   * Resolve IP to host name.
   * @param ip The IP in dotted string
   * @return The name
   */
   public static native String getByIP(String ip);

   /**
   * Resolve IP to host name.
   * @param ip The IP 4 byte array
   * @return The name
   */
   public static String getByIP(byte[] ip) {
      // Each byte is masked with 0xff so that values above 127 print unsigned. For example,
      // (byte)0xC0 prints as 192 and not -64. Only the first four bytes are read. A shorter array
      // throws ArrayIndexOutOfBoundsException, and extra bytes are ignored.
      return getByIP(""+(ip[0]&0xff)+"."+(ip[1]&0xff)+"."+(ip[2]&0xff)+"."+(ip[3]&0xff));
   }

   /**
   * Set the Primary DNS server.
   * @param ip The IP DNS
   */
   public static native void setPrimaryDNS(String ip);

   /**
   * Set the Secondary DNS server.
   * @param ip The IP DNS
   */
   public static native void setSecondaryDNS(String ip);

   /**
   * Get the Primary DNS server.
   * @return The IP DNS
   */
   public static native String getPrimaryDNS();

   /**
   * Get the Secondary DNS server.
   * @return The IP DNS
   */
   public static native String getSecondaryDNS();

   /**
   * Set the DNS timeout
   * @param sec The timeout in seconds.
   */
   public static native void setDNSTimeout(int sec);

   /**
   * Get the DNS timeout
   * @return The timeout in seconds.
   */
   public static native int getDNSTimeout();

   /**
   * Register name done with DHCP. Used to reserve a name and register
   * it with the DHCP server.
   * @param host Name in local part.
   * @param domain Local domain.
   * @exception IOException If name can't e reserved.
   */
   public static native void registerName(String host,String domain) throws IOException;

   /**
   * Release name done with DHCP. Used to release a name
   * if done with registerName().
   * @exception IOException If name can't e released.
   */
   public static native void releaseName() throws IOException;
}
