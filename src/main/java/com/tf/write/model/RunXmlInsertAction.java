package com.tf.write.model;

/**
 * Inserts runs: a fragment whose content lies between StartFragment/EndFragment inside one w:p.
 */
public class RunXmlInsertAction extends RunInsertAction
{
    private static final long serialVersionUID = 1L;
}
