package com.tf.write.viewer.ui.control.ruler;

/**
 * One paragraph tab stop: alignment, position in twips and leader.
 */
public class TabStop
{
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    /** WordML w:val of each alignment, indexed by the align number. */
    public static final String[] ALIGNS = { "left", "center", "right", "decimal" };
    /** WordML w:leader values, indexed by the leader number. */
    public static final String[] LEADERS = { "none", "dot", "hyphen", "underscore", "heavy", "middleDot" };

    private final int align;
    private final int position;
    private final int leader;

    public TabStop(int align, int position)
    {
        this(align, position, 0);
    }

    public TabStop(int align, int position, int leader)
    {
        this.align = align;
        this.position = position;
        this.leader = leader;
    }

    public int getAlign()
    {
        return align;
    }

    public int getPosition()
    {
        return position;
    }

    public int getLeader()
    {
        return leader;
    }
}
