// Stand-in for the WordML filter library: how a shape sits in the text (inline or floating, wrapping).
package com.tf.writefilter.drawing;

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

    /** 0 = placed in the line as a character, 4 = in front of the text at its own position. */
    public void setWrapType(int wrapType) {
        this.wrapType = wrapType;
    }

    public int getWrapType() {
        return wrapType;
    }

    /** Anchor locked to its paragraph. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
