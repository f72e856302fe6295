/*
 * Turns a string into XOR-masked bytes, one per char, and back again; null or empty input gives
 * null in both directions.
 */
package lib.util;

public class XorStringCodec {
  public static byte[] encode(char[] value) {
    return value == null ? null : encode(new String(value));
  }
  
  public static byte[] encode(String value) {
    byte[] data;
    if (value == null || value.length() == 0)
      data = null;
    else {
      data = new byte[value.length()];

      for (int i=0; i < data.length; ++i) {
        char ch = value.charAt(i);
        // Char 0x20AC is stored as byte value 0x80, and decode maps 0x80 back; any other char
        // keeps only its low 8 bits.
        if (ch == 0x20AC)
          ch = 0x80;

        data[i] = (byte)(ch ^ keyAt(data, i));
      }
    }
    return data;
  }
  
  public static String decode(byte[] value) {
    String str;
    if (value == null || value.length == 0)
      str = null;
    else {
      StringBuilder sb = new StringBuilder(value.length);
      for (int i=0; i < value.length; ++i) {
        int ch = (value[i] ^ keyAt(value, i)) & 0xFF;
        if (ch == 0x80)
          ch = 0x20AC;
        
        sb.append((char)ch);
      }
      str = sb.toString();
    }
    return str;
  }
  
  // key derived from the previous encoded byte and the position
  private static int keyAt(byte[] data, int pos) {
    // Encode and decode both pass the encoded bytes, so both get the same key. At position 0 the
    // key is the array length; after that it is the previous encoded byte, as a signed value, plus
    // the position.
    return pos > 0 ? data[pos - 1] + pos : data.length;
  }
}
