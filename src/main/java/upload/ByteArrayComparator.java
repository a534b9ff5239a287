package upload;

import java.util.Comparator;

/**
 * Compares two byte arrays element by element, up to the length of the shorter
 * one (< 0 means the first array is before the second).
 *
 */
public class ByteArrayComparator implements Comparator {
  public static final int LESS = -1;
  public static final int EQUAL = 0;
  public static final int MORE = 1;
  
  public int compare(Object obj1, Object obj2) throws ClassCastException {
    byte[] array1 = (byte[])obj1;
    byte[] array2 = (byte[])obj2;
    // Only the common prefix is compared, so arrays where one is a prefix of the other compare
    // EQUAL; for example {1,2} and {1,2,3} give 0.
    int max_loop = Math.min(array1.length, array2.length);
    int compare = EQUAL;
    
    for (int loop = 0; loop < max_loop; loop++) {
      // Bytes are signed, so 0x80 (-128) sorts before 0x01.
      if (array1[loop] < array2[loop]) {
        compare = LESS;
        break;
      } else if (array1[loop] > array2[loop]) {
        compare = MORE;
        break;
      }
    }
    
    return compare;
  }
  
}
