/*
 * Reads the \t argument of a table of contents as alternating style names and levels. It also
 * answers, for a paragraph, whether its style is listed and at which level. Keys are kept lower
 * case and levels are clamped to 1..9, so lookups ignore case and never return a level outside
 * that range.
 */
package com.tf.write.model.field;

import com.tf.write.model.Element;
import com.tf.write.model.LookupFlag;
import com.tf.write.model.LookupScope;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.StyleRef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The \t switch of a TOC: "Style,level,Style,level" maps paragraph styles to entry levels.
 */
class TocStyleLevels
{
    private final Map<String, Integer> levels = new LinkedHashMap<>();

    TocStyleLevels(String argument)
    {
        // Either comma or semicolon separates items; a trailing name with no level after it is
        // dropped, because the loop needs both i and i + 1.
        String[] parts = argument.split("[,;]");
        for (int i = 0; i + 1 < parts.length; i += 2)
        {
            int level;
            try
            {
                level = Integer.parseInt(parts[i + 1].trim());
            }
            catch (NumberFormatException e)
            {
                // An unreadable level counts as 1; after clamping, "Heading 1,12" stores 9 and
                // "Heading 1,0" stores 1.
                level = 1;
            }
            // A style named twice keeps its first insertion position, but the later level
            // overwrites the earlier one.
            levels.put(parts[i].trim().toLowerCase(), Math.max(1, Math.min(9, level)));
        }
    }

    boolean contains(Element paragraph)
    {
        return find(paragraph) != null;
    }

    int getLevel(Element paragraph)
    {
        Integer level = find(paragraph);
        // A paragraph whose style is not listed is placed at level 1.
        return level != null ? level : 1;
    }

    /** The level of the paragraph's style, matched by display name or style id. */
    private Integer find(Element paragraph)
    {
        Object style = paragraph.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);
        if (!(style instanceof StyleRef))
        {
            return null;
        }
        StyleRef ref = (StyleRef) style;
        // Lookup tries the display name first and the style id only when the name gives no level.
        Integer level = ref.getName() != null ? levels.get(ref.getName().toLowerCase()) : null;
        if (level == null && ref.getStyleId() != null)
        {
            level = levels.get(ref.getStyleId().toLowerCase());
        }
        return level;
    }
}
