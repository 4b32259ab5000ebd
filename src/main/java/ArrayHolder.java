/**
 * Bundles a String array and an int array, each starting with two slots, behind static accessors;
 * each setter replaces the whole array and returns the array it stored.
 */
final class ArrayHolder {
  private String[] names;
  private int[] values;
  
  ArrayHolder() {
    this.names = new String[2];
    this.values = new int[2];
  }
  
  static int[] setValues(final ArrayHolder holder, final int[] values) {
    return holder.values = values;
  }
  
  static int[] getValues(final ArrayHolder holder) {
    return holder.values;
  }
  
  static String[] setNames(final ArrayHolder holder, final String[] names) {
    return holder.names = names;
  }
  
  static String[] getNames(final ArrayHolder holder) {
    return holder.names;
  }
}
