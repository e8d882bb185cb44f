/*
 * Paragraph span that reserves a fixed left margin and draws a number with a divider in it on the
 * paragraph's first line. The color depends on whether the item is emphasized.
 */
package com.alvetec.rdcframework.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import java.util.Locale;

public class OrderedListSpan implements LeadingMarginSpan
{
    private final int indent;
    private final int index;
    private final String divider;
    private final boolean isEmphasized;
    private final int primaryColor;
    private final int emphasisColor;

    public OrderedListSpan(int indent, int index, String divider, boolean isEmphasized, int primaryColor, int emphasisColor)
    {
        this.indent = indent;
        this.index = index;
        this.divider = divider;
        this.isEmphasized = isEmphasized;
        this.primaryColor = primaryColor;
        this.emphasisColor = emphasisColor;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout)
    {
        // Sets the color on the paint passed in by the layout.
        paint.setColor(isEmphasized ? emphasisColor : primaryColor);

        if (first)
        {
            // The index is zero-based, so index 0 with divider "." draws "1.". Locale.US keeps
            // ASCII digits.
            canvas.drawText(String.format(Locale.US, "%d%s", index + 1, divider), x, baseline, paint);
        }
    }

    @Override
    public int getLeadingMargin(boolean first)
    {
        // The same indent for first and wrapped lines keeps continuation lines aligned under the
        // first line's text.
        return indent;
    }
}
