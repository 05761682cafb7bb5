package com.tf.write.model;

/** The lookup flags under the name the fields use. */
public final class LookupFlag {
    public static final TriState True = TriState.True;
    public static final TriState False = TriState.False;

    private LookupFlag() {
    }
}
