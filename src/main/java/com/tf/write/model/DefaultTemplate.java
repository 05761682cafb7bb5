/*
 * Builds the fallback template as one WordML string. It holds the XML declaration and root, empty
 * document properties, a Normal style and a DefaultFonts style, nine heading styles and nine
 * table-of-contents styles. It ends with a body of one empty paragraph in a section sized as A4 in
 * twips.
 */
package com.tf.write.model;

/**
 * The built-in template, used when no template resource is found.
 */
public final class DefaultTemplate {
    /**
     * Half-point sizes for Heading1 to Heading9, indexed by level minus one; Heading1 gets 32,
     * that is 16 pt.
     */
    private static final int[] HEADING_SIZES = { 32, 28, 26, 24, 24, 24, 24, 24, 24 };

    private DefaultTemplate() {
    }

    /** A Word 2003 XML document: the base styles, document properties and one empty A4 section. */
    public static String getXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + WordMLReader.ROOT
                + "<o:DocumentProperties><o:Title></o:Title><o:Author></o:Author><o:Revision>1</o:Revision>"
                + "<o:TotalTime>0</o:TotalTime></o:DocumentProperties><w:styles>"
                + "<w:style w:type=\"paragraph\" w:default=\"on\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/>"
                + "<w:rPr><w:rFonts w:ascii=\"Times New Roman\" w:h-ansi=\"Times New Roman\"/><w:sz w:val=\"24\"/></w:rPr></w:style>"
                + "<w:style w:type=\"paragraph\" w:styleId=\"DefaultFonts\"><w:name w:val=\"\\DefaultFonts\\default\"/>"
                + "<w:rPr><w:rFonts w:ascii=\"Times New Roman\" w:h-ansi=\"Times New Roman\"/></w:rPr></w:style>");
        // Each heading is bold, keeps with the next paragraph and carries outline level i - 1, so
        // Heading1 is level 0.
        for (int i = 1; i <= 9; i++) {
            b.append("<w:style w:type=\"paragraph\" w:styleId=\"Heading" + i + "\"><w:name w:val=\"heading " + i + "\"/>"
                    + "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/><w:pPr><w:keepNext/>"
                    + "<w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"" + (i - 1) + "\"/></w:pPr>"
                    + "<w:rPr><w:b/><w:sz w:val=\"" + HEADING_SIZES[i - 1] + "\"/></w:rPr></w:style>");
        }
        // TOC levels indent 220 twips per level below the first: TOC1 at 0, TOC3 at 440.
        for (int i = 1; i <= 9; i++) {
            b.append("<w:style w:type=\"paragraph\" w:styleId=\"TOC" + i + "\"><w:name w:val=\"toc " + i + "\"/>"
                    + "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>"
                    + "<w:pPr><w:ind w:left=\"" + (i - 1) * 220 + "\"/></w:pPr></w:style>");
        }
        // Page size, margins and header/footer distances are in twips; the grid has a 360 twip
        // line pitch.
        return b.append("</w:styles><w:body><wx:sect><w:p/><w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/>"
                + "<w:pgMar w:top=\"1985\" w:right=\"1701\" w:bottom=\"1701\" w:left=\"1701\" w:header=\"851\""
                + " w:footer=\"992\" w:gutter=\"0\"/><w:cols w:space=\"425\"/><w:docGrid w:type=\"lines\""
                + " w:line-pitch=\"360\"/></w:sectPr></wx:sect></w:body></w:wordDocument>").toString();
    }
}
