// Stand-in for the drawing engine library: the group the engine makes when shapes are grouped.
package com.tf.drawing;

public class TextBoxGroup extends GroupShape {
    public TextBoxGroup(TextModel bounds) {
        super(bounds);
    }
}
