package com.tf.write.model;

/** The mark of one field character; each mark is its own object. */
public class FieldMark {
    public static final int BEGIN = 0;
    public static final int SEPARATE = 1;
    public static final int END = 2;

    private final int type;

    public FieldMark(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "fldChar:" + (type == BEGIN ? "begin" : type == SEPARATE ? "separate" : "end");
    }
}
