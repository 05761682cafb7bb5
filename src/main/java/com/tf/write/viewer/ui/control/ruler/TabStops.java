package com.tf.write.viewer.ui.control.ruler;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab stops of a paragraph, kept sorted by position; one stop per position.
 */
public class TabStops
{
    private final List<TabStop> stops = new ArrayList<>();

    /** Adds the stop, replacing one at the same position. */
    public void add(TabStop stop)
    {
        int i = 0;
        while (i < stops.size() && stops.get(i).getPosition() < stop.getPosition())
        {
            i++;
        }
        if (i < stops.size() && stops.get(i).getPosition() == stop.getPosition())
        {
            stops.set(i, stop);
        }
        else
        {
            stops.add(i, stop);
        }
    }

    public int size()
    {
        return stops.size();
    }

    public TabStop get(int index)
    {
        return stops.get(index);
    }
}
