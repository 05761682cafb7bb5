package com.tf.write.model.field;

/**
 * The switches a field kind knows, and whether each takes an argument.
 */
public class SwitchDefinitions
{
    private final char[] letters;
    private final boolean[] hasArgument;

    /** Parallel arrays: hasArgument[i] belongs to letters[i]. */
    public SwitchDefinitions(char[] letters, boolean[] hasArgument)
    {
        this.letters = letters;
        this.hasArgument = hasArgument;
    }

    /** True if the switch takes an argument; the general format switches \* \# \@ always do. */
    boolean takesArgument(char c)
    {
        for (int i = 0; i < letters.length; i++)
        {
            if (letters[i] == c)
            {
                return hasArgument[i];
            }
        }
        return c == '*' || c == '#' || c == '@';
    }
}
