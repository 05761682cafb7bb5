package com.tf.write.model;

/**
 * Inserts whole paragraphs: a fragment of w:p elements between StartFragment/EndFragment.
 */
public class ParagraphXmlInsertAction extends RunInsertAction
{
    private static final long serialVersionUID = 1L;
}
