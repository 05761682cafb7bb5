// Stand-in for the WordML filter library: how a shape sits in the text (inline or floating, wrapping).
package com.tf.writefilter.drawing;

/** Placement of a shape in the text flow. */
public class ShapeLayout {
    private boolean inline;

    private int wrapType;

    private boolean locked;

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    /** 0 = no wrap (in front of text), 4 = in line with text. */
    public void setWrapType(int wrapType) {
        this.wrapType = wrapType;
    }

    /** Anchor locked to its paragraph. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
