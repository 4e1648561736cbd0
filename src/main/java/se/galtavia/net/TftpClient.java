package se.galtavia.net;

import java.io.IOException;

/**
* This class implements the client side of the Dunk 2xxx embedded TFTP client/server.
* It can be used to exchange data between Dunk 2xxx units, of copy and update
* data.
*/
public class TftpClient {

   /**
   * Get file. A <code>PUT</code> can be performed by reversing args.
   * @param host Destination host.
   * @param part Partition.
   * @param file File name.
   * @param buf Data buffer to be filled. Can be set to null if data copied to flash.
   * @param len Length to get, -1 for all.
   * @return How much data that was read.
   */
   public native static int get(String host,int part,String file,byte buf[],int offs,int len) throws IOException;
}
