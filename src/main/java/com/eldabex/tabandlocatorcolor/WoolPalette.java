/*
 * Lists the sixteen wool colours, each with a display name, a lowercase key, a hue, a grayscale
 * flag and a base RGB value, all exposed through plain accessors.
 */
package com.eldabex.tabandlocatorcolor;

public enum WoolPalette {
    /**
     * Every grayscale entry (WHITE, GRAY, LIGHT_GRAY, BLACK) uses -1f as its hue; every other
     * entry has a hue between 0 and 340.
     */
    WHITE("White", "white", -1f, true, 0xF9FFFE),
    ORANGE("Orange", "orange", 30f, false, 0xF9801D),
    MAGENTA("Magenta", "magenta", 300f, false, 0xC74EBD),
    LIGHT_BLUE("Light Blue", "light_blue", 200f, false, 0x3AB3DA),
    YELLOW("Yellow", "yellow", 60f, false, 0xFED83D),
    LIME("Lime", "lime", 110f, false, 0x80C71F),
    PINK("Pink", "pink", 340f, false, 0xF38BAA),
    GRAY("Gray", "gray", -1f, true, 0x474F52),
    LIGHT_GRAY("Light Gray", "light_gray", -1f, true, 0x9D9D97),
    CYAN("Cyan", "cyan", 180f, false, 0x169C9C),
    PURPLE("Purple", "purple", 270f, false, 0x8932B8),
    BLUE("Blue", "blue", 240f, false, 0x3C44AA),
    BROWN("Brown", "brown", 24f, false, 0x835432),
    GREEN("Green", "green", 135f, false, 0x5E7C16),
    RED("Red", "red", 0f, false, 0xB02E26),
    BLACK("Black", "black", -1f, true, 0x1D1D21);

    /**
     * baseRgb is written as a six-digit hex int with no alpha byte.
     */
    private final String display; private final String key; private final float hue; private final boolean grayscale; private final int baseRgb;
    WoolPalette(String display, String key, float hue, boolean grayscale, int baseRgb) { this.display=display; this.key=key; this.hue=hue; this.grayscale=grayscale; this.baseRgb=baseRgb; }
    public String display(){return display;} public String key(){return key;} public float hue(){return hue;} public boolean grayscale(){return grayscale;} public int baseRgb(){return baseRgb;}
}
