package se.galtavia.net;

import java.net.InetAddress;

/**
* This class implements Ping support
*/
public class Ping {
   private native static int ping(byte[] ip,int timeout,int sync,byte[] data);

   /**
   * Ping a node to get round trip informaton.
   * @param ip Nodes IP.
   * @param timeout Ping timeout, in seconds.
   * @param data Optional data for ping extensions.
   * @return Round trip time, in msec, or negative error code.
   * <b>-1</b> = No reply or host unreachable.<br>
   * <b>-2</b> = Fail to create send socket.<br>
   * <b>-3</b> = Fail to create receive socket.<br>
   */
   public static long pingNode(InetAddress ip,int timeout,byte[] data) {
      // The timeout must be 1 to 255 seconds inclusive. Other values throw before any ping is
      // sent.
      if(timeout < 1 || timeout > 255)
         throw new java.lang.IllegalArgumentException("ttl out of range");
      // The raw address bytes go to the native call, with sync 1 and the caller's data, which may
      // be null.
      return ping(ip.getAddress(),timeout,1,data);
   }

   /**
   * Ping a node to get round trip informaton.
   * @param ip Nodes IP.
   * @param mode.
   * @return Round trip time, in msec, or <b>-1</b> if no reply or host unreachable.
   */
   public static int pingNode(InetAddress ip,int mode) {
      // The mode is passed through as the sync argument, with timeout 0 and no data.
      return ping(ip.getAddress(),0,mode,null);
   }

   /**
   * Ping a node
   * @param ip Nodes IP.
   * @return true if you got ping reply, else false.
   */
   public static boolean pingNode(InetAddress ip) {
      // Uses sync 1 like the timed overload, but with timeout 0 and no data.
      int s = ping(ip.getAddress(),0,1,null);
      // -1 is no reply; -2 and -3 are sockets that could not be made
      if(s < 0)
         return false;
      return true;
   }
}
