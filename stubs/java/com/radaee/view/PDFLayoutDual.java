/*
 * Stand-in for Radaee PDF's PDFLayoutDual (com.radaee.view), the two-pages-a-row layout of a
 * commercial PDF engine whose native library no registry serves: pages side by side in pairs,
 * right to left when asked, and a page marked in the cover array on a row of its own, scaled so
 * that a row of the widest pages fits the view's width.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.RectF;

public class PDFLayoutDual extends PDFLayout {
    private boolean[] m_cover;
    private boolean m_rtol;

    public PDFLayoutDual(Context context) {
        super(context);
    }

    /** verts is not used: every row is laid out horizontally. */
    public void vSetLayoutPara(boolean[] verts, boolean[] cover, boolean rtol, boolean sameWidth) {
        m_cover = cover;
        m_rtol = rtol;
    }

    @Override
    protected void vLayout(int w) {
        int count = m_doc.GetPageCount();
        m_scale = (w - 3 * GAP) / (2 * m_doc.GetPagesMaxSize()[0]);
        m_rects = new RectF[count];
        float top = GAP;
        for (int i = 0; i < count; ) {
            boolean single = i + 1 == count || isCover(i) || isCover(i + 1);
            int last = single ? i : i + 1;
            float width = 0;
            float height = 0;
            for (int p = i; p <= last; p++) {
                width += m_doc.GetPageWidth(p) * m_scale;
                height = Math.max(height, m_doc.GetPageHeight(p) * m_scale);
            }
            float left = (w - width - (last - i) * GAP) / 2;
            for (int n = 0; n <= last - i; n++) {
                int p = m_rtol ? last - n : i + n;
                float pw = m_doc.GetPageWidth(p) * m_scale;
                m_rects[p] = new RectF(left, top, left + pw, top + m_doc.GetPageHeight(p) * m_scale);
                left += pw + GAP;
            }
            top += height + GAP;
            i = last + 1;
        }
        m_docw = w;
        m_doch = (int) top;
    }

    private boolean isCover(int pageno) {
        return m_cover != null && pageno < m_cover.length && m_cover[pageno];
    }
}
