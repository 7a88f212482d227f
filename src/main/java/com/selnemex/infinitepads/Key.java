/*
 * Lists twelve pitch keys plus NONE, using two numberings. toInt returns each key's declared
 * value, counted from A, while getKey counts from C, so getKey(k.toInt()) does not return k:
 * A.toInt() is 0, but getKey(0) is C. getString gives lower-case names, and NONE gives the empty
 * string.
 */
package com.selnemex.infinitepads;

public enum Key {
    A(0),
    AB(1),
    B(2),
    C(3),
    CD(4),
    D(5),
    DE(6),
    E(7),
    F(8),
    FG(9),
    G(10),
    GA(11),
    NONE(12);

    /**
     * Matches declaration order, 0 for A up to 12 for NONE.
     */
    private final int value;

    Key(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    // Maps 0..11 to the keys starting from c; anything else is NONE
    public static Key getKey(int keyInt) {
        switch (keyInt) {
            case 0: return C;
            case 1: return CD;
            case 2: return D;
            case 3: return DE;
            case 4: return E;
            case 5: return F;
            case 6: return FG;
            case 7: return G;
            case 8: return GA;
            case 9: return A;
            case 10: return AB;
            case 11: return B;
            // Any int outside 0..11, negative ones included, becomes NONE.
            default: return NONE;
        }
    }

    public static String getString(Key key) {
        switch (key) {
            case A: return "a";
            case AB: return "ab";
            case B: return "b";
            case C: return "c";
            case CD: return "cd";
            case D: return "d";
            case DE: return "de";
            case E: return "e";
            case F: return "f";
            case FG: return "fg";
            case G: return "g";
            case GA: return "ga";
            // Covers NONE; a null key throws NullPointerException at the switch, as with any enum
            // switch.
            default: return "";
        }
    }

    // Convenience function
    public static String getString(int keyInt) {
        // For example, 9 maps to A, which gives "a".
        Key key = getKey(keyInt);
        return getString(key);
    }
}
