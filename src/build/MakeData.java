import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Build step: turns src/data/text.txt into text.dat (StringTable's layout) and src/data/prices.txt
 * into prices.dat (GameCanvas.loadPrices' layout). Usage: java MakeData.java IN_DIR OUT_DIR
 */
public class MakeData {
  public static void main(String[] args) throws IOException {
    File out = new File(args[1]);
    out.mkdirs();
    // text.txt: "id<TAB>text" per line, ids 0 to N-1 in order; "\n" stands for a line break
    List<byte[]> strings = new ArrayList<>();
    for (String line : lines(new File(args[0], "text.txt"))) {
      String[] parts = line.split("\t", 2);
      if (Integer.parseInt(parts[0]) != strings.size()) throw new IOException("text.txt: id " + parts[0] + " out of order");
      strings.add(utf(parts[1].replace("\\n", "\n")));
    }
    try (DataOutputStream dos = open(out, "text.dat")) {
      dos.writeShort(strings.size());
      for (byte[] s : strings) dos.writeShort(s.length);
      for (byte[] s : strings) dos.write(s);
    }
    // prices.txt: "price<TAB>name<TAB>description" per line; grouped by digit count, ascending
    TreeMap<Integer, List<String[]>> groups = new TreeMap<>();
    for (String line : lines(new File(args[0], "prices.txt"))) {
      String[] parts = line.split("\t", 3);
      groups.computeIfAbsent(parts[0].length(), k -> new ArrayList<>()).add(parts);
    }
    List<String[]> records = new ArrayList<>();
    try (DataOutputStream dos = open(out, "prices.dat")) {
      dos.writeShort(groups.lastKey());
      for (int digits = 1; digits <= groups.lastKey(); digits++) {
        List<String[]> group = groups.getOrDefault(digits, new ArrayList<>());
        group.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
        records.addAll(group);
        dos.writeShort(group.size());
      }
      for (String[] r : records) dos.writeInt(Integer.parseInt(r[0]));
      List<byte[]> bytes = new ArrayList<>();
      for (String[] r : records) {
        byte[] name = utf(r[1]);
        byte[] detail = utf(r[2]);
        byte[] both = new byte[name.length + detail.length];
        System.arraycopy(name, 0, both, 0, name.length);
        System.arraycopy(detail, 0, both, name.length, detail.length);
        bytes.add(both);
        dos.writeShort(both.length);
      }
      for (byte[] b : bytes) dos.write(b);
    }
  }

  private static List<String> lines(File file) throws IOException {
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (!line.isEmpty()) lines.add(line);
    }
    return lines;
  }

  // One readUTF record: a 2-byte length, then the modified UTF-8 bytes
  private static byte[] utf(String s) throws IOException {
    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
    new DataOutputStream(buffer).writeUTF(s);
    return buffer.toByteArray();
  }

  // Both files open with 8 header bytes and a short that the game skips
  private static DataOutputStream open(File dir, String name) throws IOException {
    DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(dir, name)));
    dos.write(new byte[8]);
    dos.writeShort(0);
    return dos;
  }
}
