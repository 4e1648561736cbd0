package se.galtavia.net;

import java.io.IOException;

/**
 * This class provides client access to FTP servers.
 */
public class FtpClient {
   /**
    * These are instance constants, and they are the values mode() accepts.
    */
   public final int ASCII = 2;
   public final int BIN   = 1;
   private boolean pasv = true;
   /**
    * The no-argument constructor sets this to -1 and makes no connection. open() must be called
    * before any transfer.
    */
   private int fd;

   private native void get(String file,byte data[],int len) throws IOException;
   private native void put(String file,byte data[],int len) throws IOException;
   /**
    * Fills res with two ints. They become the second and third FtpFile constructor arguments, and
    * a null name means no file.
    */
   private native String info(String file,int res[]) throws IOException;
   /**
    * Uses the same result convention as info. The single returned FtpFile, or null, is all that
    * ls(boolean) gives back.
    */
   private native String ls(int res[],boolean all) throws IOException;
   private native void passive0(boolean s);

   /**
   * Set connection timeout.
   * @param timeout.
   */
   public native static void setTimeout(int timeout);

   /**
   * Get connection timeout.
   */
   public native static int getTimeout();

   public FtpClient() {
      fd = -1;
   }

   /**
   * Creates a new instance of FtpClient and open a connection to a FTP server.
   * @param server Name or IP of the server.
   * @param port Port of the server.
   * @param login Login name.
   * @param pass Password.
   * @exception IOException Thrown if the connection is not established.
   */
   public FtpClient(String server,int port,String login,String pass) throws IOException {
      open(server,port,login,pass);
   }

   /**
   * Open a connection to a FTP server.
   * @param server Name or IP of the server.
   * @param port Port of the server.
   * @param login Login name.
   * @param pass Password.
   * @exception IOException Thrown if the connection is not established.
   */
   public native void open(String server,int port,String login,String pass)
           throws IOException;

   /**
   * Get last response code.
   * @return Response code as String.
   */
   public native String response();

   /**
   * Close the connection to the FTP server.
   * @exception IOException
   */
   public native void close() throws IOException;

   /**
   * Get working directory.
   * @return Working directory.
   * @exception IOException
   */
   public native String pwd() throws IOException;

   /**
   * Change working directory
   * @param folder New working directory
   * @exception IOException
   */
   public native void cd(String folder) throws IOException;

   /**
   * Set image mode.
   * @param mode Transfer mode, either BIN or ASCII
   * @exception IOException
   */
   public native void mode(int mode) throws IOException;

   /**
   * Make new directory.
   * @param folder Name of new directory
   * @exception IOException
   */
   public native void mkdir(String folder) throws IOException;

   /**
   * Delete file or directory. If the name is a directory it must be empty
   * to be deleted
   * @param folder File or directory to delete
   * @exception IOException
   */
   public native void delete(String folder) throws IOException;

   /**
   * Delete file or directory. If the name is a directory it must be empty
   * to be deleted.
   * @param folder File or directory to delete.
   * @exception IOException
   */
   public void delete(FtpFile folder) throws IOException {
      delete(folder.getName());
   }

   /**
   * Get a file from the server.
   * @param file File to get
   * @exception IOException
   */
   public void get(FtpFile file) throws IOException {
      // The buffer size comes from the FtpFile itself. The native get is told to fill exactly that
      // many bytes.
      int size = file.getSize();
      file.setData(new byte[size]);
      get(file.getName(),file.getData(),size);
   }

   /**
   * Get a file from the server.
   * @param name File name to get.
   * @return The file object
   * @exception IOException
   */
   public FtpFile get(String name) throws IOException {
      FtpFile file = info(name);
      // When there is no such file, null is returned and nothing is transferred.
      if(file == null)
         return null;
      // Data is attached to the file before the transfer. If get throws, the file object is not
      // returned.
      byte[] data = new byte[file.getSize()];
      file.setData(data);
      get(name,data,file.getSize());
      return file;
   }

   /**
   * Put a file to the server.
   * @param file File to put.
   * @exception IOException
   */
   public void put(FtpFile file) throws IOException {
      // The length sent is getSize(), not getData().length.
      put(file.getName(),file.getData(),file.getSize());
   }

   /**
   * Put a file to the server.
   * @param name File name to use.
   * @param data Data to send.
   * @exception IOException
   */
   public void put(String name,byte data[]) throws IOException {
      put(name,data,data.length);
   }

   /**
   * Get info about a file.
   * @param file Name of the file or directory.
   * @return The file object without data.
   * @exception IOException
   */
   public FtpFile info(String file) throws IOException {
      int res[] = new int[2];
      String n = info(file,res);
      if(n == null)
         return null;
      return new FtpFile(n,res[0],res[1]);
   }

   /**
   * List directory.
   * @param detail Long or short listing
   * @return The file objects, without data.
   * @exception IOException
   */
   public FtpFile ls(boolean detail) throws IOException {
      int res[] = new int[2];
      String n = ls(res,detail);
      if(n == null)
         return null;
      return new FtpFile(n,res[0],res[1]);
   }

   /**
   * Rename file.
   * @param oldName Old name
   * @param newName New name
   * @exception IOException
   */
   public native void rename(String oldName,String newName) throws IOException;

   /**
   * Set passive ftp
   * @param pas true=passive, false=active
   * @exception IOException
   */
   public synchronized void passive(boolean pas) throws IOException {
      // The native call runs first. If it throws, pasv keeps its old value, so getPassive reports
      // the last setting that succeeded.
      passive0(pas);
      pasv = pas;
   }

   /**
   * Get passive ftp
   * @return passive or not
   */
   public boolean getPassive() {
      return pasv;
   }

}
