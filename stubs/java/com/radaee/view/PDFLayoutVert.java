/*
 * Stand-in for Radaee PDF's PDFLayoutVert (com.radaee.view), the vertical page layout of a
 * commercial PDF engine whose native library no registry serves: the pages one below the other,
 * scaled so that the widest fits the view's width.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.RectF;

public class PDFLayoutVert extends PDFLayout {

    public PDFLayoutVert(Context context) {
        super(context);
    }

    @Override
    protected void vLayout(int w) {
        int count = m_doc.GetPageCount();
        m_scale = (w - 2 * GAP) / m_doc.GetPagesMaxSize()[0];
        m_rects = new RectF[count];
        float top = GAP;
        for (int i = 0; i < count; i++) {
            float width = m_doc.GetPageWidth(i) * m_scale;
            float left = (w - width) / 2;
            m_rects[i] = new RectF(left, top, left + width, top + m_doc.GetPageHeight(i) * m_scale);
            top = m_rects[i].bottom + GAP;
        }
        m_docw = w;
        m_doch = (int) top;
    }
}
