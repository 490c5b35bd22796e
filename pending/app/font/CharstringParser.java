/*
 * Turns a Type 2 charstring byte array into a flat list of Integer operands and Operator objects,
 * expanding local and global subroutine calls inline as it goes. parse starts a top-level pass
 * that resets the shared stack, stem counts and nesting depth. parseInto then reads bytes, and
 * each subroutine body recurses into it and appends to that same list. Stem counts gathered from
 * stem operators decide how many mask bytes follow a hintmask or cntrmask operator. Calls on one
 * instance share these fields, so two parses on one instance must not overlap.
 */
package app.font;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public class CharstringParser {
    private final String fontName;
    private final String hexId;
    private int hstemCount = 0;
    private int vstemCount = 0;
    private List<Object> stack = null;
    // Type 2 charstrings allow subroutine calls to nest at most ten levels deep.
    private static final int MAX_SUBR_DEPTH = 10;
    /**
     * Current subroutine nesting; calls are skipped once it reaches MAX_SUBR_DEPTH.
     */
    private int subrDepth = 0;

    public CharstringParser(String fontName, String hexId) {
        this.fontName = fontName;
        this.hexId = hexId;
    }

    /**
     * The glyph id is formatted as four lowercase hex digits, for example gid 26 gives "001a".
     */
    public CharstringParser(String fontName, int gid) {
        this.fontName = fontName;
        this.hexId = String.format("%04x", gid);
    }

    // One mask bit per stem hint, at least one byte.
    private int hintMaskBytes() {
        // Integer division rounds toward zero, so zero stems still give 1 byte, 8 stems give 1 +
        // 7/8 = 1, and 9 stems give 1 + 8/8 = 2.
        return 1 + (hstemCount + vstemCount - 1) / 8;
    }

    // Pops the subroutine number from the stack, or returns null if there is none.
    private Integer popSubrNumber() {
        if (this.stack.isEmpty() || !(this.stack.get(this.stack.size() - 1) instanceof Integer)) {
            return null;
        }
        return (Integer) this.stack.remove(this.stack.size() - 1);
    }

    /**
     * Removes an Operator whose first code is 11 if it sits on top after a subroutine body, so the
     * inlined body does not leave that operator in the result.
     */
    private void dropTrailingReturn() {
        if (this.stack.isEmpty()) {
            return;
        }
        Object top = this.stack.get(this.stack.size() - 1);
        if (top instanceof Operator
                && ((Operator) top).getOperands().toIntArray()[0] == 11) {
            this.stack.remove(this.stack.size() - 1);
        }
    }

    private List<Object> parseInto(byte[] bytes, SubroutineIndex globalSubrs,
                                   SubroutineIndex localSubrs, boolean isOutermost) throws EOFException {
        // Only the top-level call resets state; nested subroutine passes keep appending to the
        // same stack and stem counts.
        if (isOutermost) {
            this.hstemCount = 0;
            this.vstemCount = 0;
            this.stack = new ArrayList<>();
            this.subrDepth = 0;
        }

        CharstringReader reader = new CharstringReader(bytes);
        // With an empty or null index, byte 10 falls through to the plain operator branch and 29
        // to the 29..31 branch, so it is kept as an operator.
        boolean useLocal = localSubrs != null && localSubrs.size() > 0;
        boolean useGlobal = globalSubrs != null && globalSubrs.size() > 0;

        while (reader.hasMore()) {
            int b0 = reader.readByte();

            if (b0 == 10 && useLocal) {
                // The number is removed even when the call is then skipped for being out of range
                // or too deep.
                Integer biasIdx = popSubrNumber();
                // The subroutine number is biased by an amount that depends on the index size.
                int size = localSubrs.size();
                // For example, with 1000 subroutines the bias is 107, so a stored number of -107
                // selects index 0.
                int bias = 107;
                if (size >= 1240) {
                    bias = 1131;
                }
                if (size >= 33900) {
                    bias = 32768;
                }
                if (biasIdx != null && biasIdx + bias >= 0 && biasIdx + bias < localSubrs.size()
                        && this.subrDepth < MAX_SUBR_DEPTH) {
                    byte[] subrBytes = localSubrs.get(biasIdx + bias);
                    this.subrDepth++;
                    try {
                        // The finally block restores the depth even when the nested pass throws
                        // EOFException.
                        parseInto(subrBytes, globalSubrs, localSubrs, false);
                    } finally {
                        this.subrDepth--;
                    }
                    dropTrailingReturn();
                }
            } else if (b0 == 29 && useGlobal) {
                Integer biasIdx = popSubrNumber();
                int size = globalSubrs.size();
                int bias = 107;
                if (size >= 1240) {
                    bias = 1131;
                }
                if (size >= 33900) {
                    bias = 32768;
                }
                if (biasIdx != null && biasIdx + bias >= 0 && biasIdx + bias < globalSubrs.size()
                        && this.subrDepth < MAX_SUBR_DEPTH) {
                    byte[] subrBytes = globalSubrs.get(biasIdx + bias);
                    this.subrDepth++;
                    try {
                        parseInto(subrBytes, globalSubrs, localSubrs, false);
                    } finally {
                        this.subrDepth--;
                    }
                    dropTrailingReturn();
                }
            } else if (b0 >= 0 && b0 <= 27) {
                this.stack.add(readOperator(b0, reader));
            } else if (b0 == 28) {
                this.stack.add(readNumber(b0, reader));
            } else if (b0 >= 29 && b0 <= 31) {
                this.stack.add(readOperator(b0, reader));
            } else {
                // Any value outside 32..255 that no earlier branch took is rejected.
                if (b0 < 32 || b0 > 255) {
                    throw new IllegalArgumentException();
                }
                this.stack.add(readNumber(b0, reader));
            }
        }

        return this.stack;
    }

    /**
     * Copies, without removing, the run of Numbers at the top of the stack, stopping at the first
     * Operator, and keeps their original order.
     */
    private List<Number> takeTrailingNumbers() {
        List<Number> nums = new ArrayList<>();
        for (int i = this.stack.size() - 1; i > -1; i--) {
            Object e = this.stack.get(i);
            if (e instanceof Number) {
                nums.add(0, (Number) e);
            } else {
                break;
            }
        }
        return nums;
    }

    private Operator readOperator(int b0, CharstringReader reader) throws EOFException {
        if (b0 == 1 || b0 == 18) {
            // Each pair of pending numbers is one stem; an odd count such as 5 gives 2. Counting
            // before hintmask (19, 20) also picks up implied vertical stems.
            this.hstemCount = this.hstemCount + takeTrailingNumbers().size() / 2;
        } else if (b0 == 3 || b0 == 19 || b0 == 20 || b0 == 23) {
            this.vstemCount = this.vstemCount + takeTrailingNumbers().size() / 2;
        }

        if (b0 == 12) {
            // Code 12 is an escape, so the operator is identified by two bytes.
            int b1 = reader.readByte();
            return new Operator(b0, b1);
        } else if (b0 == 19 || b0 == 20) {
            // The mask length uses the stem counts as updated just above.
            int numBytes = hintMaskBytes();
            int[] vals = new int[numBytes + 1];
            vals[0] = b0;
            for (int i = 1; i < numBytes + 1; i++) {
                vals[i] = reader.readByte();
            }
            return new Operator(vals);
        } else {
            return new Operator(b0);
        }
    }

    private Integer readNumber(int b0, CharstringReader reader) throws EOFException {
        if (b0 == 28) {
            int b1 = reader.readByte();
            int b2 = reader.readByte();
            return (int) ((short) ((b1 << 8) | b2));
        } else if (b0 >= 32 && b0 <= 246) {
            // One-byte form: 32 gives -107 and 246 gives 107.
            return b0 - 139;
        } else if (b0 >= 247 && b0 <= 250) {
            // Subtraction binds tighter than the shift, so 247 followed by 0 gives 108, and 250
            // followed by 255 gives 3*256 + 255 + 108 = 1131.
            return ((b0 - 247 << 8) & 0xFF00) + reader.readByte() + 108;
        } else if (b0 >= 251 && b0 <= 254) {
            // Mirror of the positive two-byte form, giving -108 through -1131.
            return -((b0 - 251 << 8) & 0xFF00) - reader.readByte() - 108;
        } else if (b0 == 255) {
            int b1 = reader.readByte();
            int b2 = reader.readByte();
            // Only the first two of the four bytes make up the result.
            reader.readByte();
            reader.readByte();
            return (int) ((short) ((b1 << 8) | b2));
        } else {
            throw new IllegalArgumentException();
        }
    }

    public List<Object> parse(byte[] bytes, SubroutineIndex globalSubrs,
                              SubroutineIndex localSubrs) throws EOFException {
        return parseInto(bytes, globalSubrs, localSubrs, true);
    }
}
