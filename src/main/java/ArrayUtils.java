/*
 * Copies int, double, boolean and String arrays into arrays of a requested length, keeping the
 * leading elements that fit. The two-argument overloads do the copying: a null input gives a fresh
 * array of Java defaults, and a matching length gives back the same array object. The
 * three-argument overloads call them and then fill only the added tail with a chosen default.
 */
import java.io.Serializable;

public class ArrayUtils implements Serializable {

    public static double[] resize(double[] values, int length) {
        // A null source yields a new array of zeros, never null, so callers can index the result
        // at once.
        if (values == null)
            return new double[length];
        // Returns the caller's own array rather than a copy, so writes to the result also change
        // the input.
        if (values.length == length)
            return values;
        double[] result = new double[length];
        // min is the number of leading slots kept. Shrinking 5 to 3 copies 3; growing 3 to 5
        // copies 3 and leaves the last 2 at 0.0.
        int min = Math.min(values.length, length);
        for (int i = 0; i < min; i++) {
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Example: {true,false} with length 4 and default true gives {true,false,true,true}.
     */
    public static boolean[] resize(boolean[] values, int length, boolean defaultValue) {
        int min;
        // min is worked out before delegating, because the resized array no longer shows which
        // slots were copied and which were zero-filled.
        if (values == null)
            min = 0;
        else
            min = Math.min(values.length, length);
        boolean[] result = resize(values, length);
        // When the length is unchanged, min equals length and nothing is overwritten.
        for (int i = min; i < length; i++) {
            result[i] = defaultValue;
        }
        return result;
    }

    /**
     * Example: {1.0} with length 3 and default -1.0 gives {1.0,-1.0,-1.0}.
     */
    public static double[] resize(double[] values, int length, double defaultValue) {
        int min;
        if (values == null)
            min = 0;
        else
            min = Math.min(values.length, length);
        double[] result = resize(values, length);
        for (int i = min; i < length; i++) {
            result[i] = defaultValue;
        }
        return result;
    }

    public static String[] resize(String[] values, int length) {
        if (values == null)
            return new String[length];
        if (values.length == length)
            return values;
        String[] result = new String[length];
        int min = Math.min(values.length, length);
        for (int i = 0; i < min; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static boolean[] resize(boolean[] values, int length) {
        if (values == null)
            return new boolean[length];
        if (values.length == length)
            return values;
        boolean[] result = new boolean[length];
        int min = Math.min(values.length, length);
        for (int i = 0; i < min; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static int[] resize(int[] values, int length) {
        if (values == null)
            return new int[length];
        if (values.length == length)
            return values;
        int[] result = new int[length];
        int min = Math.min(values.length, length);
        for (int i = 0; i < min; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
