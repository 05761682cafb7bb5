package com.tf.write.model;

import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;

/**
 * A kit with input attributes: the run format that typed text takes, following the caret.
 */
public class FormattedEditorKit extends BaseEditorKit {
    private static final long serialVersionUID = 1L;
    private final SimpleWriteAttributes inputAttributes = new SimpleWriteAttributes();
    private WriteEditorPane pane;
    private final CaretListener caretListener = e -> updateInputAttributes();

    public MutableWriteAttributes getInputAttributes() {
        return inputAttributes;
    }

    @Override
    public void install(WriteEditorPane pane) {
        this.pane = pane;
        pane.addCaretListener(caretListener);
    }

    @Override
    public void deinstall(WriteEditorPane pane) {
        pane.removeCaretListener(caretListener);
        this.pane = null;
    }

    /** Called once the pane is built: takes the format at the caret. */
    public void completeInit() {
        updateInputAttributes();
    }

    /** Copies the format of the text run before the caret (or at it, at a paragraph start). */
    private void updateInputAttributes() {
        if (pane == null || !(pane.getDocument() instanceof XMLDocument))
            return;
        XMLDocument doc = (XMLDocument) pane.getDocument();
        int dot = pane.getCaretPosition();
        Element run = doc.getCharacterElement(dot > 0 && doc.getParagraphElement(dot).getStartOffset() != dot ? dot - 1 : dot);
        inputAttributes.removeAttributes(inputAttributes);
        if (XML.Tag.RUN.getQName().equals(run.getTagName())) {
            inputAttributes.addAttributes(run.getAttributes());
            inputAttributes.removeAttribute(AbstractDocument.ElementNameAttribute);
            inputAttributes.removeAttribute(WriteConstants.EMPTY_MARK);
            inputAttributes.removeAttribute(WriteConstants.HIDDEN_MARK);
        }
    }
}
