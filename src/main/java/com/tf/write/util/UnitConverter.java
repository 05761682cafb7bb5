package com.tf.write.util;

/**
 * Converts lengths between twips (1/1440 inch), screen pixels (96 dpi) and display units.
 */
public final class UnitConverter
{
    /** Twips per display unit, indexed by the unit codes of WriteOptions.unit (cm, mm, inch, point). */
    private static final double[] TWIPS_PER_UNIT = { 1440 / 2.54, 144 / 2.54, 1440, 20 };

    private static final float TWIPS_PER_PIXEL = 15f;

    private UnitConverter()
    {
    }

    /** Twips to the display unit, rounded to the given number of decimal places. */
    public static double convert(float twips, int unit, int digits)
    {
        double scale = Math.pow(10, digits);
        return Math.round(twips / TWIPS_PER_UNIT[unit] * scale) / scale;
    }

    /** A value in the display unit to whole twips. */
    public static int toTwips(double value, int unit)
    {
        return (int)Math.round(value * TWIPS_PER_UNIT[unit]);
    }

    public static float pixelsToTwips(int pixels)
    {
        return pixels * TWIPS_PER_PIXEL;
    }

    /** Twips to view pixels at the given zoom (1.0 = 100 %). */
    public static int twipsToView(int twips, float zoom)
    {
        return Math.round(twips * zoom / TWIPS_PER_PIXEL);
    }

    public static int viewToTwips(int pixels, float zoom)
    {
        return Math.round(pixels * TWIPS_PER_PIXEL / zoom);
    }
}
