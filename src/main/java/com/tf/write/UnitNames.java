package com.tf.write;

/**
 * Display names of the measurement units, indexed by the unit codes of {@link WriteOptions#unit}.
 */
public final class UnitNames
{
    /** 0 = centimeter, 1 = millimeter, 2 = inch, 3 = point. */
    public static final String[] LABELS = { "cm", "mm", "in", "pt" };

    private UnitNames()
    {
    }
}
