// Stand-in for the drawing engine library: the group the engine makes when shapes are grouped.
package com.tf.drawing;

/** A group made from selected shapes (they may hold text). */
public class TextBoxGroup extends GroupShape {
    public TextBoxGroup(TextModel bounds) {
        super(bounds);
    }
}
