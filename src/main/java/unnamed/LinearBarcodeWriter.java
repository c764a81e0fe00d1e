/*
 * Turns a string into a row of modules, true for bar and false for space, in one of four linear
 * symbologies picked by formatIndex; supportedFormats and encode switch on the same index. ITF and
 * Code 39 build element widths and add each appendPattern return to a running offset. Code 128
 * first collects Code128Patterns entries, then sizes the array from their summed widths. Code 93
 * writes 9-module patterns directly with setElementPattern. After a length or character check
 * calls NullGuard.invalidArgument, encode returns the still-null result if that call comes back;
 * unencodable characters in Code 39 and Code 93 throw IllegalArgumentException instead.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public final class LinearBarcodeWriter extends BarcodeWriterBase {
    // Element widths of each ITF digit, indexed by digit value
    public static final int[][] ITF_DIGIT_PATTERNS = {
            {1, 1, 3, 3, 1}, // 0
            {3, 1, 1, 1, 3}, // 1
            {1, 3, 1, 1, 3}, // 2
            {3, 3, 1, 1, 1}, // 3
            {1, 1, 3, 1, 3}, // 4
            {3, 1, 3, 1, 1}, // 5
            {1, 3, 3, 1, 1}, // 6
            {1, 1, 1, 3, 3}, // 7
            {3, 1, 1, 3, 1}, // 8
            {1, 3, 1, 3, 1}  // 9
    };
    /**
     * The start pattern (4 modules) and the stop pattern (3 + 1 + 1 = 5 modules) add 9 modules to
     * every ITF symbol, which is the + 9 in encode.
     */
    public static final int[] ITF_START_PATTERN = {1, 1, 1, 1};
    public static final int[] ITF_STOP_PATTERN = {3, 1, 1};
    // 0 = ITF, 1 = Code 128, 2 = Code 39, otherwise Code 93
    public final int formatIndex;

    public LinearBarcodeWriter(int index) {
        this.formatIndex = index;
    }

    // 1 = other character, 2 = single digit, 3 = two digits, 4 = FNC1 ('\u00f1')
    public static int identifyCodeSet(int from, String text) {
        // A position at or past the end returns 1, so lookaheads like index + 2 near the end act
        // as if a non-digit follows; a digit in the last position returns 2.
        int textLen = text.length();

        if (from < textLen) {
            char currentChar = text.charAt(from);
            if (currentChar == 241) {
                return 4;
            }
            if (currentChar >= '0' && currentChar <= '9') {
                int nextPos = from + 1;
                if (nextPos < textLen) {
                    char nextChar = text.charAt(nextPos);
                    if (nextChar >= '0' && nextChar <= '9') {
                        return 3;
                    }
                }
                return 2;
            }
        }

        return 1;
    }

    /**
     * Writes the low 9 bits of pattern as 9 modules from offset, most significant first: bit 8
     * goes to matrix[offset] and bit 0 to matrix[offset + 8]; the caller must leave 9 free slots.
     */
    public static void setElementPattern(boolean[] matrix, int offset, int pattern) {
        for (int k = 0; k < 9; ++k) {
            boolean on = ((1 << 8 - k) & pattern) != 0;
            matrix[offset + k] = on;
        }
    }

    /**
     * Reads the same 9 bits in the same order but turns them into widths, 2 for a set bit and 1
     * for a clear one, overwriting all 9 entries.
     */
    public static void setPatternWidths(int[] widths, int pattern) {
        for (int k = 0; k < 9; ++k) {
            int width = ((1 << 8 - k) & pattern) == 0 ? 1 : 2;
            widths[k] = width;
        }
    }

    /**
     * Weights characters from the right 1, 2, ... up to limit, then restarts at 1, and returns the
     * weighted sum of their alphabet positions mod 47. For "AB": B (11) × 1 + A (10) × 2 = 31,
     * which is 'V'.
     */
    public static int computeCode93Check(int limit, String s) {
        int sum = 0;
        int weight = 1;
        for (int k = s.length() - 1; k >= 0; k--) {
            int idx = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(s.charAt(k));
            sum += idx * weight;
            weight++;
            if (weight > limit) {
                weight = 1;
            }
        }
        return sum % 47;
    }

    /**
     * Any formatIndex other than 0, 1 or 2 falls to Code 93, matching the default branch of
     * encode.
     */
    @Override
    public Set supportedFormats() {
        switch (formatIndex) {
            case 0:
                return Collections.singleton(BarcodeSymbology.ITF);
            case 2:
                return Collections.singleton(BarcodeSymbology.CODE_39);
            case 1:
                return Collections.singleton(BarcodeSymbology.CODE_128);
            default:
                return Collections.singleton(BarcodeSymbology.CODE_93);
        }
    }

    @Override
    public boolean[] encode(String contents) {
        boolean[] result = null;
        switch (formatIndex) {
            case 0: {
                int length = contents.length();
                // ITF encodes digits in pairs, so only even lengths up to 80 get through.
                if (length % 2 == 0) {
                    if (length <= 80) {
                        validateContents(contents);
                        // Each digit spans 9 modules and start plus stop add 9, so 6 digits need 6
                        // × 9 + 9 = 63 entries.
                        result = new boolean[length * 9 + 9];
                        int position = appendPattern(result, 0, ITF_START_PATTERN, true);
                        for (int k = 0; k < length; k += 2) {
                            int digit1 = Character.digit(contents.charAt(k), 10);
                            int digit2 = Character.digit(contents.charAt(k + 1), 10);
                            // Interleave the bars of the first digit with the spaces of the second
                            int[] pattern = new int[10];
                            for (int j = 0; j < 5; j++) {
                                pattern[j * 2] = ITF_DIGIT_PATTERNS[digit1][j];
                                pattern[j * 2 + 1] = ITF_DIGIT_PATTERNS[digit2][j];
                            }
                            position += appendPattern(result, position, pattern, true);
                        }
                        appendPattern(result, position, ITF_STOP_PATTERN, true);
                    } else {
                        NullGuard.invalidArgument("Requested contents should be less than 80 digits long, but got "
                                + length);
                    }
                } else {
                    NullGuard.invalidArgument("The length of the input should be even");
                }
                return result;
            }
            case 1: {
                int length = contents.length();
                if (length > 0 && length <= 80) {
                    for (int k = 0; k < length; ++k) {
                        char c = contents.charAt(k);
                        switch (c) {
                            case 241, 242, 243, 244 -> {
                            }
                            default -> {
                                if (c <= 127) continue;
                                NullGuard.invalidArgument("Bad character in input: " + c);
                                return result;
                            }
                        }
                    }
                    // patterns gets one width array per emitted symbol, start code included, and
                    // checkSum adds value × checkWeight for each.
                    ArrayList<int[]> patterns = new ArrayList<>();
                    int checkWeight = 1;
                    int checkSum = 0;
                    int lastCode = 0; // no code set selected yet
                    int currentCode = 99;
                    int index = 0;
                    // Each round either emits one data symbol and advances index, or emits a start
                    // or switch code and leaves index alone, so the same character is encoded
                    // again in the new set. 99, 100 and 101 name Code Sets C, B and A.
                    while (index < length) {
                        int charCodeSet = identifyCodeSet(index, contents);
                        int value = 100;
                        if (charCodeSet == 2) {
                            if (lastCode == 101) { // Code Set A
                                // stay in A for a single digit
                                currentCode = 101;
                            } else {
                                // otherwise, go to Code Set B
                                currentCode = 100;
                            }
                        } else if (charCodeSet == 1) {
                            if (index >= contents.length()) {
                                currentCode = 100;
                            } else {
                                char c = contents.charAt(index);
                                // Code Set B unless the character needs Code Set A
                                if (c >= ' ' && (lastCode != 101 || c >= '`' && (c < '\u00f1' || c > '\u00f4'))) {
                                    currentCode = 100;  // Code Set B
                                } else {
                                    currentCode = 101;  // Code Set A
                                }
                            }
                        } else if (lastCode == 101 && charCodeSet == 4) {
                            currentCode = 101;
                        } else {
                            // When already in C nothing is assigned, so the per-round reset to 99
                            // keeps C for digit pairs and FNC1.
                            if (lastCode != 99) {
                                if (lastCode == 100) {  // Code Set B
                                    if (charCodeSet == 4) {
                                        // stay in B
                                        currentCode = 100;
                                    } else {
                                        // From B, a digit pair switches to C only if more digits
                                        // follow: a pair before a non-digit, a single digit or the
                                        // end stays in B, and FNC1 then a pair goes to C.
                                        int nextCharCodeSet1 = identifyCodeSet(index + 2, contents);
                                        if (nextCharCodeSet1 == 1 || nextCharCodeSet1 == 2) {
                                            // stay in B
                                            currentCode = 100;
                                        } else {
                                            if (nextCharCodeSet1 == 4) {
                                                if (identifyCodeSet(index + 3, contents) != 3) {
                                                    // stay in B
                                                    currentCode = 100;
                                                } else {
                                                    // go to C
                                                    currentCode = 99;
                                                }
                                            } else {
                                                // At least four digits lie ahead; skip further pairs
                                                // and stay in B only if the run ends on a single
                                                // digit. After a B character, "12345X" encodes '1'
                                                // in B, and next round the even run "2345" switches
                                                // to C.
                                                int p = index + 4;
                                                int nextCharCodeSet;
                                                while ((nextCharCodeSet = identifyCodeSet(p, contents))
                                                        == 3) {
                                                    p += 2;
                                                }
                                                if (nextCharCodeSet == 2) {
                                                    // stay in B
                                                    currentCode = 100;
                                                } else {
                                                    // go to C
                                                    currentCode = 99;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // For the first symbol or when leaving A, FNC1 is judged by
                                    // the character after it; a digit pair picks C and anything
                                    // else B, so "12AB" starts with the Code C start 105.
                                    if (charCodeSet == 4) {
                                        charCodeSet = identifyCodeSet(index + 1, contents);
                                    }
                                    if (charCodeSet == 3) {
                                        currentCode = 99;
                                    } else {
                                        currentCode = 100;
                                    }
                                }
                            }
                        }
                        if (currentCode == lastCode) {
                            switch (contents.charAt(index)) {
                                case '\u00f1':
                                    value = 102;
                                    break;
                                case '\u00f2':
                                    value = 97;
                                    break;
                                case '\u00f3':
                                    value = 96;
                                    break;
                                case '\u00f4':
                                    if (currentCode == 101) { // Code Set A
                                        value = 101;
                                    }
                                    break;
                                default:
                                    if (currentCode == 100) { // Code Set B
                                        // 'A' (65) gives 33 in B; in A, control characters shift
                                        // up 64 (tab 9 → 73) and the others down 32.
                                        value = contents.charAt(index) - 32;
                                    } else if (currentCode == 101) { // Code Set A
                                        value = contents.charAt(index);
                                        value = value < 32 ? value + 64 : value - 32;
                                    } else { // Code Set C
                                        // Code Set C packs two digits into one value, "42" → 42;
                                        // this increment plus the one after the switch consume
                                        // both.
                                        value = Integer.parseInt(contents.substring(index, index + 2));
                                        index++;
                                    }
                                    break;
                            }
                            index++;
                        } else { // Do we have a code set?
                            if (lastCode == 0) { // initial condition
                                if (currentCode == 100) { // Code Set B
                                    value = 104;
                                } else if (currentCode == 101) { // Code Set A
                                    value = 103;
                                } else {
                                    value = 105;
                                }
                            } else {
                                // Switch symbols share the numbers 99, 100 and 101 with the set
                                // they select, so currentCode is itself the value.
                                value = currentCode; // switch to the new code set
                            }
                            lastCode = currentCode;
                        }
                        patterns.add(Code128Patterns.PATTERNS[value]);
                        checkSum += value * checkWeight;
                        // The start code and first data symbol both get weight 1 because index is
                        // still 0 after the start; every later symbol, switches included, gets the
                        // next weight. For "AB": 104 × 1 + 33 × 1 + 34 × 2 = 205, and 205 mod 103
                        // = 102.
                        if (index != 0) {
                            checkWeight++;
                        }
                        currentCode = 99;
                    }
                    // The check symbol comes before PATTERNS[106], which closes the symbol.
                    patterns.add(Code128Patterns.PATTERNS[checkSum % 103]);
                    patterns.add(Code128Patterns.PATTERNS[106]);
                    // The array gets one entry per module of every collected pattern.
                    int totalWidth = 0;
                    for (int[] pattern : patterns) {
                        for (int val : pattern) {
                            totalWidth += val;
                        }
                    }
                    result = new boolean[totalWidth];
                    int position = 0;
                    for (int[] p : patterns) {
                        position += appendPattern(result, position, p, true);
                    }
                    return result;
                }
                NullGuard.invalidArgument(
                        "Contents length should be between 1 and 80 characters, but got "
                                + length
                );
                return result;
            }
            case 2: {
                int length = contents.length();
                // Up to 80 characters; if all are in the 43-character alphabet the scan ends with
                // i == length, otherwise the first outside character triggers one rewrite of the
                // whole string and the loop breaks.
                if (length <= 80) {
                    int i = 0;
                    while (i < length) {
                        if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".indexOf(contents.charAt(i)) >= 0) {
                            i++;
                            continue;
                        }
                        // Convert to the full ASCII (extended) mode
                        StringBuilder extended = new StringBuilder();
                        for (int k = 0, sourceLength = contents.length(); k < sourceLength; k++) {
                            char ch = contents.charAt(k);
                            // Outside characters become a shift and a letter by the arithmetic
                            // below: 'a' → "+A" (97 − 32), '!' → "/A" (33 + 32), 1 → "$A", ';' →
                            // "%F" (59 + 11), '{' → "%P" (123 − 43); '$', '%', '+' and '/' are
                            // rewritten too, e.g. '$' → "/D".
                            if (ch == 0) {
                                extended.append("%U");
                            } else if (ch == ' ' || ch == '-' || ch == '.') {
                                extended.append(ch);
                            } else if (ch == '@') {
                                extended.append("%V");
                            } else if (ch == '`') {
                                extended.append("%W");
                            } else if (ch <= 26) {
                                extended.append('$');
                                extended.append((char) (ch + 64));
                            } else if (ch < ' ') {
                                extended.append('%');
                                extended.append((char) (ch + 38));
                            } else if (ch <= ',' || ch == '/' || ch == ':') {
                                extended.append('/');
                                extended.append((char) (ch + 32));
                            } else if (ch <= '9') {
                                extended.append(ch);
                            } else if (ch <= '?') {
                                extended.append('%');
                                extended.append((char) (ch + 11));
                            } else if (ch <= 'Z') {
                                extended.append(ch);
                            } else if (ch <= '_') {
                                extended.append('%');
                                extended.append((char) (ch - 16));
                            } else if (ch <= 'z') {
                                extended.append('+');
                                extended.append((char) (ch - 32));
                            } else if (ch <= 127) {
                                extended.append('%');
                                extended.append((char) (ch - 43));
                            } else {
                                throw new IllegalArgumentException("Requested content contains a non-encodable character: '"
                                        + contents.charAt(k) + "'");
                            }
                        }
                        // Each character expands to at most two, so the 80 limit is checked again
                        // on the result.
                        contents = extended.toString();
                        length = contents.length();
                        if (length > 80) {
                            NullGuard.invalidArgument(StringHelper.concat(
                                    "Requested contents should be less than 80 digits long, but got ", length,
                                    " (extended full ASCII mode)"));
                            return result;
                        }
                        break;
                    }
                    int[] widths = new int[9];
                    // Every Code 39 character has 3 wide (2) and 6 narrow (1) elements, 12
                    // modules, plus a 1-module gap; start with its gap and stop add 25, so "AB"
                    // needs 13 × 2 + 25 = 51 entries.
                    result = new boolean[13 * length + 25];
                    // 148 encodes the start/stop character
                    setPatternWidths(widths, 148);
                    int position = appendPattern(result, 0, widths, true);
                    int[] narrowWhite = {1};
                    position += appendPattern(result, position, narrowWhite, false);
                    for (int k = 0; k < length; k++) {
                        // Every character here, original or expanded, is in the alphabet, so the
                        // index into Code39Patterns.ENCODINGS is valid.
                        i = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".indexOf(contents.charAt(k));
                        setPatternWidths(widths, Code39Patterns.ENCODINGS[i]);
                        position += appendPattern(result, position, widths, true);
                        position += appendPattern(result, position, narrowWhite, false);
                    }
                    setPatternWidths(widths, 148);
                    appendPattern(result, position, widths, true);
                    return result;
                }
                NullGuard.invalidArgument("Requested contents should be less than 80 digits long, but got "
                        + length);
                return result;
            }
            default: {
                // Content is first rewritten into the Code 93 alphabet, where 'a' to 'd'
                // (positions 43 to 46 of the alphabet string) are the four shift characters; the
                // builder starts at twice the length because each character becomes at most two.
                StringBuilder encodedContents = new StringBuilder(contents.length() << 1);
                int position = 0;
                for (int length = contents.length(); position < length; ++position) {
                    char ch = contents.charAt(position);
                    if (ch == 0) {
                        encodedContents.append("bU");
                    } else if (ch <= 26) {
                        encodedContents.append('a');
                        encodedContents.append((char) (ch + '@'));
                    } else if (ch <= 31) {
                        encodedContents.append('b');
                        encodedContents.append((char) (ch + 38));
                    } else if (ch != 32 && ch != 36 && ch != 37 && ch != 43) {
                        if (ch <= 44) {
                            encodedContents.append('c');
                            encodedContents.append((char) (ch + 32));
                        } else if (ch <= 57) {
                            encodedContents.append((char) ch);
                        } else if (ch == 58) {
                            encodedContents.append("cZ");
                        } else if (ch <= 63) {
                            encodedContents.append('b');
                            encodedContents.append((char) (ch + 11));
                        } else if (ch == 64) {
                            encodedContents.append("bV");
                        } else if (ch <= 90) {
                            encodedContents.append((char) ch);
                        } else if (ch <= 95) {
                            encodedContents.append('b');
                            encodedContents.append((char) (ch - 16));
                        } else if (ch == 96) {
                            encodedContents.append("bW");
                        } else if (ch <= 122) {
                            encodedContents.append('d');
                            encodedContents.append((char) (ch - 32));
                        } else if (ch <= 127) {
                            encodedContents.append('b');
                            encodedContents.append((char) (ch - 43));
                        } else {
                            throw new IllegalArgumentException("Requested content contains a non-encodable character: \'"
                                    + ch + '\'');
                        }
                    } else {
                        encodedContents.append((char) ch);
                    }
                }
                String encodedContentsString = encodedContents.toString();
                int encodedLength = encodedContentsString.length();
                if (encodedLength <= 80) {
                    // Start, each character, two checks and stop take 9 modules each, plus one
                    // final bar, so "AB" needs (2 + 4) × 9 + 1 = 55 entries.
                    result = new boolean[(encodedContentsString.length() + 4) * 9 + 1];
                    setElementPattern(result, 0, Code93Patterns.START_STOP);
                    int offset = 9;
                    for (int k = 0; k < encodedLength; ++k) {
                        int charIndex = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(encodedContentsString.charAt(k));
                        setElementPattern(result, offset, Code93Patterns.ENCODINGS[charIndex]);
                        offset += 9;
                    }
                    // Two check characters follow the data
                    int check = computeCode93Check(20, encodedContentsString);
                    // The first check cycles weights up to 20 over the data; the second cycles up
                    // to 15 over the data plus the first check's character. For "AB": 31 ('V'),
                    // then 31 + 11 × 2 + 10 × 3 = 83, 83 mod 47 = 36 ('-').
                    setElementPattern(result, offset, Code93Patterns.ENCODINGS[check]);
                    setElementPattern(result, offset + 9, Code93Patterns.ENCODINGS[computeCode93Check(15,
                            encodedContentsString + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".charAt(check))]);
                    setElementPattern(result, offset + 18, Code93Patterns.START_STOP);
                    offset += 27;
                    // After the stop pattern, offset points at the last slot, which holds the
                    // single termination bar.
                    result[offset] = true;
                } else {
                    NullGuard.invalidArgument("Requested contents should be less than 80 digits long after converting to extended encoding, but got "
                            + encodedLength);
                }
                return result;
            }
        }
    }
}
