/*
 * Static text helpers: counting and splitting delimited fields, word-wrapping into lines of
 * bounded length, tab expansion, right-aligned integer padding and copying nested string arrays.
 * split sizes its result with countFields, so the two must agree on how trailing delimiters and
 * runs of blanks are handled. wrapText expands tabs before it measures line lengths.
 */
import java.util.Vector;

public abstract class StringUtils {
    /**
     * Returns 0 for null and at least 1 otherwise, so an empty string has one field. Trailing
     * delimiters are dropped first; with a blank delimiter, leading blanks and runs of blanks add
     * no field: "a,,b" on ',' gives 3, "a  b" on ' ' gives 2.
     */
    public static int countFields(String str, char delimiter) {
        if (str == null) return 0;

        final boolean blankDelimiter = delimiter == ' ';
        while (str.length() > 0 && str.lastIndexOf(delimiter) == str.length() - 1) {
            str = str.substring(0, str.length() - 1);
        }

        int numFields = 1;
        int prevDelimIndex = -1;
        while (true) {
            int delimIndex = str.indexOf(delimiter, prevDelimIndex + 1);
            if (delimIndex == -1) {
                break;
            } else if (!blankDelimiter || delimIndex != prevDelimIndex + 1) {
                prevDelimIndex = delimIndex;
                numFields++;
            } else {
                // consecutive blanks count as a single delimiter
                prevDelimIndex = delimIndex;
            }
        }

        return numFields;
    }

    /**
     * Returns null for null. Each line is cut at the first newline within maxCharsPerString
     * characters, else after the last space in that window, else hard at the limit, and trailing
     * spaces are trimmed: "hello world" with 8 gives "hello" and "world".
     */
    public static String[] wrapText(String str, int maxCharsPerString) {
        if (str == null) return null;

        if (maxCharsPerString <= 0) {
            throw new IllegalArgumentException("maxCharsPerString=" + maxCharsPerString + "<=0");
        }

        while (str.endsWith(" ")) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.length() > 0 && str.charAt(str.length() - 1) == '\n') {
            str = str.substring(0, str.length() - 1);
        }
        while (str.endsWith(" ")) {
            str = str.substring(0, str.length() - 1);
        }
        str = expandTabs(str, 4);
        final Vector<Object> strings = new Vector<Object>();
        boolean done = false;
        do {
            // A short remainder still loops while it holds a newline; the window scan then stops
            // at that newline before it can run past the end.
            if (str.length() > maxCharsPerString || str.indexOf('\n') != -1) {
                int lastSpacePos = -1, lastNewLinePos = -1;
                for (int i = 0; i < maxCharsPerString; i++) {
                    char str_i = str.charAt(i);
                    if (str_i == '\n') {
                        lastNewLinePos = i;
                        break;
                    } else if (str_i == ' ') {
                        lastSpacePos = i;
                    }
                }

                String currentString;
                if (lastNewLinePos == -1) {
                    if (lastSpacePos == -1) {
                        lastSpacePos = maxCharsPerString - 1;
                    }
                    currentString = str.substring(0, lastSpacePos + 1);
                    str = str.substring(lastSpacePos + 1, str.length());
                    // Drops a newline that directly follows the cut, which would otherwise yield
                    // an empty line: "abcdefgh\nij" with 8 gives "abcdefgh" and then "ij".
                    if (str.length() > 0 && str.charAt(0) == '\n') {
                        str = str.substring(1, str.length());
                    }
                    // Leading spaces are stripped only after a space or hard break; after an
                    // explicit newline they stay as indentation.
                    while ((str.length() > 0) && (str.charAt(0) == ' ')) {
                        str = str.substring(1, str.length());
                    }
                } else {
                    currentString = str.substring(0, lastNewLinePos);
                    if (str.length() > lastNewLinePos + 1) {
                        str = str.substring(lastNewLinePos + 1, str.length());
                    } else {
                        str = "";
                    }
                }
                while (currentString.endsWith(" ")) {
                    currentString = currentString.substring(0, currentString.length() - 1);
                }
                strings.addElement(currentString);
            } else {
                strings.addElement(str);
                done = true;
            }
        } while (!done);

        final int numStrings = strings.size();
        final String out[] = new String[numStrings];
        for (int i = 0; i < numStrings; i++) {
            out[i] = strings.elementAt(i).toString();
        }
        return out;
    }

    public static String[] split(String str, char delimiter) {
        final int numFields = StringUtils.countFields(str, delimiter);
        if (numFields == 0) return null;

        final boolean blankDelimiter = delimiter == ' ';
        String[] fields = new String[numFields];
        int index = 0;
        int prevDelimIndex = -1;
        // Stops once numFields are filled, so trailing delimiters that countFields dropped are
        // never reached.
        while (index < numFields) {
            int delimIndex = str.indexOf(delimiter, prevDelimIndex + 1);
            if (delimIndex == -1) {
                fields[numFields - 1] = str.substring(prevDelimIndex + 1);
                break;
            } else if (!blankDelimiter || delimIndex != prevDelimIndex + 1) {
                fields[index++] = str.substring(prevDelimIndex + 1, delimIndex);
                prevDelimIndex = delimIndex;
            } else {
                // A blank directly after the previous one is skipped, matching countFields.
                prevDelimIndex = delimIndex;
            }
        }
        return fields;
    }

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Clones the outer array and each non-null row; the String elements themselves are shared.
     */
    public static String[][] deepCopy(String[][] arg) {
        if (arg == null) return null;
        String[][] out = arg.clone();
        for (int i = 0; i < arg.length; i++) {
            if (arg[i] != null) out[i] = arg[i].clone();
        }
        return out;
    }

    /**
     * Caps the magnitude at numDigits nines and pads on the left with spaces; the minus sign lies
     * outside the cap, so padInt(-12345, 3) gives "-999", one wider than numDigits, and padInt(7,
     * 3) gives "  7".
     */
    public static String padInt(final int arg, int numDigits) {
        int localArg = arg;
        boolean negative = false;
        if (localArg < 0) {
            negative = true;
            localArg = -localArg;
        }
        if (localArg >= Math.pow(10, numDigits)) {
            localArg = (int) Math.pow(10, numDigits) - 1;
        }
        String result = Long.toString(localArg);
        if (negative) result = "-" + result;
        while (result.length() < numDigits) {
            result = " " + result;
        }

        return result;
    }

    /**
     * Replaces each tab with exactly numSpaces spaces, without aligning to tab stops, so 0 deletes
     * tabs. Each rescan from the start ends, because the inserted spaces contain no tab.
     */
    public static String expandTabs(String str, int numSpaces) {
        if (str == null) return null;

        if (numSpaces < 0) {
            throw new IllegalArgumentException("numSpaces=" + numSpaces + "<0");
        }

        String spaces = "";
        for (int i = 0; i < numSpaces; i++) {
            spaces += " ";
        }
        int tabIndex = str.indexOf('\t');
        while (tabIndex != -1) {
            str = new StringBuffer(str.substring(0, tabIndex)).append(spaces).append(str.substring(tabIndex + 1, str.length())).toString();
            tabIndex = str.indexOf('\t');
        }
        return str;
    }
}
