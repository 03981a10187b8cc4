package com.pririrex.libs.commons.utils;

public class TextSize {

    /** The width of the text. */
    public final float width;
    /** The height of the text. */
    public final float height;
    /** The height of each line in the text. */
    public final float lineHeight;

    public TextSize(float width, float height, float lineHeight) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
    }

    @Override
    public boolean equals(Object o) {
        // Floats are compared exactly, so a NaN field makes two distinct instances unequal.
        return this == o
                || (o instanceof TextSize && ((TextSize) o).width == width && ((TextSize) o).height == height && ((TextSize) o).lineHeight == lineHeight);
    }

    @Override
    public int hashCode() {
        int result = hash(width);
        result = 31 * result + hash(height);
        result = 31 * result + hash(lineHeight);
        return result;
    }

    private static int hash(float f) {
        // 0.0f and -0.0f are equal under ==, so they must hash alike.
        return f == 0f ? 0 : Float.floatToIntBits(f);
    }

}
