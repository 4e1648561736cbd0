/*
 * Converts bytes to and from base64 text. encode turns each 3 input bytes into 4 characters from
 * encodeTable, pads a short last group with '=' and adds a newline after every 64 characters.
 * decode drops CR and LF, maps each character back to 6 bits with decodeByte, rebuilds 3 bytes per
 * 4 characters and trims one byte for each trailing '='. Neither method keeps state between calls.
 */
package se.galtavia.net;

import java.io.IOException;

/**
* This class implements encoding and decoding of base64 messages
*/
public class Base64codec {

   final static byte encodeTable[] = {
      (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',
      (byte)'G',(byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',
      (byte)'M',(byte)'N',(byte)'O',(byte)'P',(byte)'Q',(byte)'R',
      (byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',
      (byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',
      (byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i',(byte)'j',
      (byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',
      (byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',
      (byte)'x',(byte)'y',(byte)'z',(byte)'0',
      (byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',
      (byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/'
   };

   /**
    * Inverse of encodeTable; '=' yields 0 so padded groups decode, and decode trims those bytes
    * afterwards. A digit such as '0' (48) becomes 48+4 = 52, its index in the table.
    */
   private byte decodeByte(byte b) throws IOException {
      if(b == '=')
         return 0;
      else if(b == '+')
         return 62;
      else if(b == '/')
         return 63;
      else if((b >= '0') && (b <= '9'))
         return (byte)(b + 4);
      else if((b >= 'A') && (b <= 'Z'))
         return (byte)(b - 'A');
      else if((b >= 'a') && (b <= 'z'))
         return (byte)(b - 'a' + 26);
      throw new IOException("Bad character: "+(char)b);
   }

   /**
   * Decode a base 64 string.<br>
   * @param buf Base64 encoded data.
   * @return Decoded data
   * @exception IOException if the String can't be decoded.
   */
   public byte[] decode(byte[] buf) throws IOException {
      // Far larger than needed, since 4 characters only ever become 3 bytes.
      byte[] obuf = new byte[buf.length * 2];
      int j,size = 0;
      int len = 0;
      byte[] ibuf = new byte[buf.length];

      // Line breaks, as encode puts them in, are left out
      for(j=0; j<buf.length; j++)
         if(buf[j] != '\n' && buf[j] != '\r')
            ibuf[len++] = buf[j];
      buf = ibuf;

      // Checked after line breaks are removed, so each loop pass below has a full group of 4.
      if((len == 0) || ((len & 3) != 0))
         throw new IOException("Bad length of encoded stream: "+len);
      for(j=0; j<len; ) {
         byte b0 = decodeByte(buf[j++]);
         byte b1 = decodeByte(buf[j++]);
         // Four 6-bit values fill 24 bits, cut here into three 8-bit bytes.
         obuf[size++] = (byte)((b0 << 2) | ((b1 >> 4) & 0x03));
         byte b2 = decodeByte(buf[j++]);
         obuf[size++] = (byte)(((b1 << 4) & 0xf0) | ((b2 >> 2) & 0x0f));
         byte b3 = decodeByte(buf[j++]);
         obuf[size++] = (byte)(((b2 << 6) & 0xc0) | b3);
      }
      // "TQ==" gives 3 bytes in the loop; two '=' lower size to 1.
      if(buf[len-1] == '=') {
         size--;
         if(buf[len-2] == '=')
            size--;
      }
      buf = new byte[size];
      System.arraycopy(obuf,0,buf,0,size);
      return buf;
   }

   /**
   * Encode data to a base 64 encoding.<br>
   * @param buf Data to encode.
   * @return Encoded data.
   */
   public byte[] encode(byte[] buf) {
      byte[] obuf = new byte[buf.length * 2 + 4];
      int i,i2,max = buf.length % 3;

      // Rounds down to whole 3-byte groups: a length of 7 gives 6, leaving one byte for the padded
      // tail.
      max = buf.length - max;
      for(i=i2=0; i < max;i+=3) {
         // The shift is signed, so the mask clears sign bits from bytes of 0x80 and above.
         obuf[i2++] = encodeTable[(buf[i] >> 2)&0x3f];
         obuf[i2++] = encodeTable[((buf[i] << 4)&0x30)|((buf[i+1] >> 4)&0x0f)];
         obuf[i2++] = encodeTable[((buf[i+1] << 2)&0x3c)|((buf[i+2] >> 6)&0x03)];
         obuf[i2++] = encodeTable[buf[i+2]&0x3f];
         // a line break after each 64 characters, that is 48 bytes
         if(((i + 3) % 48) == 0) {
            obuf[i2++] = '\n';
         }
      }

      // One leftover byte gives 2 characters and "=="; two leftover bytes give 3 characters and
      // "=".
      if(i < buf.length) {
         if ((buf.length - i) == 1) {
            obuf[i2++] = encodeTable[(buf[i] >> 2)&0x3f];
            obuf[i2++] = encodeTable[(buf[i] << 4)&0x30];
            obuf[i2++] = '=';
            obuf[i2++] = '=';
         } else if ((buf.length - i) == 2) {
            obuf[i2++] = encodeTable[(buf[i] >> 2)&0x3f];
            obuf[i2++] = encodeTable[((buf[i] << 4)&0x30)|((buf[i+1] >> 4)&0x0f)];
            obuf[i2++] = encodeTable[(buf[i+1] << 2)&0x3c];
            obuf[i2++] = '=';
         }
      }

      buf = new byte[i2];
      System.arraycopy(obuf,0,buf,0,i2);
      return buf;
   }
}
