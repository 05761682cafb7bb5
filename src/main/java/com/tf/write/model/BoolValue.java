package com.tf.write.model;

/** The lookup flags under the name the pane uses. */
public final class BoolValue {
    public static final TriState True = TriState.True;
    public static final TriState False = TriState.False;

    private BoolValue() {
    }
}
