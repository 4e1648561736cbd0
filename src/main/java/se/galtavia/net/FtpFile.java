package se.galtavia.net;

/**
* This class holds one file, or one listing, of a FTP server.
*/
public class FtpFile {
   /**
    * For a listing, name holds the listing text itself, one CRLF-ended line per entry.
    */
   private String name;
   private int size;
   private int type;
   /**
    * Stays null until setData is called.
    */
   private byte[] data;

   /**
   * Creates a FtpFile without data.
   * @param name Name of the file.
   * @param size Size of the file, in bytes.
   * @param type 0 for a file, 1 for a directory.
   */
   public FtpFile(String name,int size,int type) {
      this.name = name;
      this.size = size;
      this.type = type;
   }

   /**
   * Get the name.
   * @return Name of the file.
   */
   public String getName() {
      return name;
   }

   /**
   * Get the size.
   * @return Size of the file, in bytes.
   */
   public int getSize() {
      return size;
   }

   /**
   * Get the data.
   * @return The data, or null if none is set.
   */
   public byte[] getData() {
      return data;
   }

   /**
   * Set the data.
   * @param data The data of the file.
   */
   public void setData(byte[] data) {
      // The array is kept as given, not copied.
      this.data = data;
   }
}
