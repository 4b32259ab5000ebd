/*
 * Loads strings from the text.dat resource on first use and serves them by index. After skipped
 * header bytes, the file holds a string count, then the byte length of each string, which load
 * turns into an offsets table, then all string bytes in one block. readString decodes the slice
 * for an index with readUTF. getFormatted substitutes arguments for %1 and %2 in a fetched string.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StringTable {
  private static StringTable instance;
  private short[] offsets;
  private byte[] data;
  
  static String getString(final int n) {
    return getInstance().readString(n);
  }
  
  // Replaces %1 and %2 with the arguments; any other %x becomes x
  private static String getFormatted(int stringId, final String val1, final String val2) {
    String template = null;
    String tmpString = null;
    char currentChar;
    
    template = getString(stringId);
    final int length = template.length();
    final StringBuffer sb = new StringBuffer();
    int i = 0;
    while (i < length) {
      currentChar = template.charAt(i++);
      if (currentChar == '%') {
        // A '%' at the very end is dropped, and '%' before any other character emits that
        // character, so "%%" gives "%"; a null argument appends the text "null", and the
        // one-argument forms pass null for %2.
        if (i < length) {
          currentChar = template.charAt(i++);
          if (currentChar == '1') tmpString = val1;
          else if (currentChar == '2') tmpString = val2;
          else tmpString = String.valueOf(currentChar);
          sb.append(tmpString);
        }
        continue;
      } 
      sb.append(currentChar);
    }
    return sb.toString();
  }
  
  static String getFormatted(final int stringId, final String arg1) {
    return getFormatted(stringId, arg1, null);
  }

  static String getFormatted(final int stringId, final int arg1) {
    return getFormatted(stringId, Integer.toString(arg1), null);
  }

  static String getFormatted(final int id, final int val1, final int val2) {
    return getFormatted(id, Integer.toString(val1), Integer.toString(val2));
  }

  private static StringTable getInstance() {
    if (StringTable.instance == null) {
      StringTable.instance = new StringTable();
      StringTable.instance.load();
    }
    return StringTable.instance;
  }
  
  private void load() {
    if (this.data == null) try {
      // A relative resource name resolves against this class's package.
      final InputStream resourceAsStream = this.getClass().getResourceAsStream("text.dat");
      if (resourceAsStream == null) throw new RuntimeException("Error opening text.dat");
      final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
      // Skip the 8-byte header and an unused short
      dataInputStream.readFully(new byte[8]);
      dataInputStream.readShort();
      final short count = dataInputStream.readShort();
      // Has count+1 entries, so string i spans offsets[i] to offsets[i+1]; lengths 5 and 7 give
      // offsets 0, 5, 12 and a 12-byte data block.
      this.offsets = new short[count + 1];
      short offset = 0;
      this.offsets[0] = 0;
      // The file stores string lengths; turn them into running offsets
      for (int i = 0; i < count; ++i) {
        this.offsets[i + 1] = (offset += dataInputStream.readShort());
      }
      this.data = new byte[offset];
      dataInputStream.readFully(this.data);
      dataInputStream.close();
    }
    catch (IOException ex) {
      // I/O failures are rethrown unchecked, so a bad file fails the first lookup.
      throw new RuntimeException(ex.getMessage());
    }
  }
  
  private String readString(final int index) {
    final short start = this.offsets[index];
    final int length = this.offsets[index + 1] - start;
    try {
      // Each slice must begin with readUTF's 2-byte length prefix, so the stored lengths include
      // those bytes; the index must be below the count read from the file.
      return new DataInputStream(new ByteArrayInputStream(this.data, start, length)).readUTF();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }
}
