/*
 * Keeps one PageView per page of the DocumentBox and stacks them in a column. The cached tops
 * array gives each page's y for one zoom, and painting, caret lookup and hit testing all read
 * positions from it. replace and append edit the page list, drop the cache and ask the host to
 * refresh, which happens only after setHost. getPageIndex binary-searches page end offsets, so
 * pages must stay in document order.
 */
package com.tf.write.model.view5.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.tf.write.model.view5.LayoutSet;
import com.tf.write.model.view5.ViewHost;
import com.tf.write.model.view5.layout.DocumentBox;
import com.tf.write.model.view5.layout.LayoutBox;

/**
 * The pages stacked vertically, GAP pixels apart and centred, in host pixels at the host's zoom.
 */
public class DocumentView extends BoxView {
    public static final int GAP = 16;
    private static final Color DESK = new Color(0xC8CCD2);
    private final List<PageView> pages = new ArrayList<>();
    private ViewHost host;
    /**
     * Null after any page list change; also rebuilt when the zoom differs from topsZoom.
     */
    private int[] tops;
    private float topsZoom;

    DocumentView(DocumentBox box, LayoutSet layoutSet) {
        super(box, layoutSet);
        for (int i = 0; i < box.getChildCount(); i++) {
            pages.add((PageView) create(box.getChild(i), layoutSet));
        }
    }

    public void setHost(ViewHost host) {
        this.host = host;
    }

    public BoxView getView(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public int getViewCount() {
        return pages.size();
    }

    /** The first page holding offset in [start, end), or emptied to it by a removal; the last page also takes its end; else -1. */
    public int getPageIndex(int offset) {
        // Finds the first page whose end is at or after offset: with ends 100, 200, 300 and offset
        // 200 it stops at index 1.
        int lo = 0;
        int hi = pages.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (pages.get(mid).getBox().getEndOffset() < offset) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // End offsets are exclusive, so a page ending exactly at offset may not hold it; that page
        // and the next are tested. A page emptied by a removal (start == end) matches when it
        // starts at offset.
        for (int i = lo; i < pages.size() && i <= lo + 1; i++) {
            LayoutBox b = pages.get(i).getBox();
            if (b.getStartOffset() <= offset && (offset < b.getEndOffset() || b.getStartOffset() == b.getEndOffset()
                    || i == pages.size() - 1 && offset == b.getEndOffset())) {
                return i;
            }
        }
        return -1;
    }

    public void replace(int index, int count, BoxView[] views) {
        // Views must be PageViews; a count running past the end removes only what is there.
        pages.subList(index, Math.min(pages.size(), index + count)).clear();
        if (views != null) {
            for (int i = 0; i < views.length; i++) {
                pages.add(index + i, (PageView) views[i]);
            }
        }
        changed(index);
    }

    public void append(BoxView view) {
        pages.add((PageView) view);
        changed(pages.size() - 1);
    }

    /** Revalidates the host; repaints it only when page index or a later one is in view. */
    private void changed(int index) {
        tops = null;
        if (host != null) {
            Rectangle v = host.getVisibleBounds(new Rectangle());
            // Repaints when pages were removed from the end or the changed page's top lies above
            // the bottom of the visible rectangle.
            host.refresh(null, true, index >= pages.size() || tops(host.getZoom())[index] < v.y + v.height);
        }
    }

    /** Page tops relative to the allocation; the last entry is the total height. */
    private int[] tops(float zoom) {
        if (tops == null || topsZoom != zoom) {
            int[] t = new int[pages.size() + 1];
            // The first page starts one GAP down and each page adds its height plus GAP: two pages
            // of 1123 pixels give tops 16 and 1155 and a total of 2294.
            int y = GAP;
            for (int i = 0; i < pages.size(); i++) {
                t[i] = y;
                y += pages.get(i).getHeight(zoom) + GAP;
            }
            t[pages.size()] = y;
            tops = t;
            topsZoom = zoom;
        }
        return tops;
    }

    public Dimension getPreferredSize(float zoom) {
        int w = 0;
        for (PageView p : pages) {
            w = Math.max(w, p.getWidth(zoom));
        }
        // The widest page plus a GAP on both sides.
        return new Dimension(w + 2 * GAP, tops(zoom)[pages.size()]);
    }

    private int pageX(PageView p, Rectangle a, float zoom) {
        // Centred, but never closer than GAP to the left edge when the allocation is narrower than
        // the page.
        return a.x + Math.max(GAP, (a.width - p.getWidth(zoom)) / 2);
    }

    /** Paints the visible pages; [s0, s1) is the selection. */
    public void paint(Graphics g, Rectangle a, float zoom, int s0, int s1, Color selection) {
        // Without a clip the whole allocation is painted.
        Rectangle clip = g.getClipBounds() != null ? g.getClipBounds() : a;
        g.setColor(DESK);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        int[] t = tops(zoom);
        // A miss gives -k-2, the page starting above the clip top. With tops 16 and 1155, clip y
        // 500 gives k = -2 and page 0; clip y 10 gives -1, clamped to 0.
        int k = Arrays.binarySearch(t, 0, pages.size(), clip.y - a.y);
        int first = k >= 0 ? k : Math.max(0, -k - 2);
        // Stops at the first page starting below the clip.
        for (int i = first; i < pages.size() && a.y + t[i] < clip.y + clip.height; i++) {
            PageView p = pages.get(i);
            p.paint((Graphics2D) g, pageX(p, a, zoom), a.y + t[i], zoom, s0, s1, selection);
        }
    }

    private int nearest(int offset) {
        int i = getPageIndex(offset);
        // Offsets on no page go to the first page when at or below 0, else to the last page.
        return i >= 0 ? i : offset <= 0 || pages.isEmpty() ? 0 : pages.size() - 1;
    }

    /** The caret rectangle of offset, or null without pages; anchor: the left column edge of its line. */
    public Rectangle modelToView(int offset, Rectangle a, float zoom, boolean anchor) {
        if (pages.isEmpty()) {
            return null;
        }
        int i = nearest(offset);
        PageView p = pages.get(i);
        return p.modelToView(offset, pageX(p, a, zoom), a.y + tops(zoom)[i], zoom, anchor);
    }

    /** The offset at host point (x, y). */
    public int viewToModel(int x, int y, Rectangle a, float zoom, boolean headerFooter) {
        if (pages.isEmpty()) {
            return 0;
        }
        int[] t = tops(zoom);
        int i = 0;
        // Pages are split in the middle of the gap: a point more than 8 pixels past a page's
        // bottom belongs to the next page.
        while (i < pages.size() - 1 && y - a.y >= t[i + 1] - GAP / 2) {
            i++;
        }
        PageView p = pages.get(i);
        return p.viewToModel(x, y, pageX(p, a, zoom), a.y + t[i], zoom, headerFooter);
    }
}
