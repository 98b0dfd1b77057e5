/*
 * Stand-in for Radaee PDF's PDFLayout (com.radaee.view), the page layout of a reader view of a
 * commercial PDF engine whose native library no registry serves. It lays the pages out at the
 * view's width (PDFLayoutVert, PDFLayoutDual), scrolls over them and draws each page as a plain
 * placeholder (a white sheet with its page number), since no engine renders content here.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.radaee.pdf.Document;

public abstract class PDFLayout {
    protected static final int GAP = 16;

    protected Document m_doc;
    protected LayoutListener m_listener;
    /** The page rectangles in layout pixels, and the size of the whole layout. */
    protected RectF[] m_rects;
    protected int m_docw;
    protected int m_doch;
    protected float m_scale = 1;
    private int m_w;
    private int m_h;
    private int m_x;
    private int m_y;
    private int m_pageno = -1;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface LayoutListener {
        void OnPageChanged(int pageno);

        void OnPageRendered(int pageno);

        void OnCacheRendered(int pageno);

        void OnFound(boolean found);

        void OnPageDisplayed(Canvas canvas, VPage vpage);

        void OnTimer();
    }

    public class PDFPos {
        public int pageno;
        /** A point on the page in PDF units, y upwards from the page's bottom. */
        public float x;
        public float y;
    }

    protected PDFLayout(Context context) {
        m_paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Fills m_rects, m_docw, m_doch and m_scale for a view of width w. */
    protected abstract void vLayout(int w);

    public void vOpen(Document doc, LayoutListener listener) {
        m_doc = doc;
        m_listener = listener;
    }

    public void vClose() {
        m_doc = null;
        m_rects = null;
    }

    public void vResize(int w, int h) {
        m_w = w;
        m_h = h;
        if (m_doc != null && w > 0) {
            vLayout(w);
            vSetX(m_x);
            vSetY(m_y);
        }
    }

    /** Placeholders are drawn directly, with no page bitmaps, so there is no format to set. */
    public void vSetBmpFormat(Bitmap.Config format) {
    }

    public int vGetWidth() {
        return m_w;
    }

    public int vGetHeight() {
        return m_h;
    }

    public int vGetX() {
        return m_x;
    }

    public int vGetY() {
        return m_y;
    }

    public void vSetX(int x) {
        m_x = Math.max(0, Math.min(x, m_docw - m_w));
    }

    /** Scrolls and reports the page that now holds the middle of the view. */
    public void vSetY(int y) {
        m_y = Math.max(0, Math.min(y, m_doch - m_h));
        if (m_rects != null) {
            int pageno = vGetPos(m_w / 2, m_h / 2).pageno;
            if (pageno != m_pageno) {
                m_pageno = pageno;
                if (m_listener != null) {
                    m_listener.OnPageChanged(pageno);
                }
            }
        }
    }

    public float vGetZoom() {
        return m_scale;
    }

    /** Zooming is not offered: pages always fit the view's width. */
    public void vZoomStart() {
    }

    public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
    }

    public void vZoomConfirmed() {
    }

    public boolean vZoomEnd() {
        return true;
    }

    /** There is no fling: a move ends where the finger leaves. */
    public void vMoveEnd() {
    }

    public void vScrollAbort() {
    }

    public boolean vScrollCompute() {
        return false;
    }

    public boolean vRenderFinished() {
        return true;
    }

    /** The page at the view point (vx, vy), or the nearest one, and the point on it. */
    public PDFPos vGetPos(int vx, int vy) {
        PDFPos pos = new PDFPos();
        if (m_rects == null) {
            return pos;
        }
        float x = vx + m_x;
        float y = vy + m_y;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i < m_rects.length; i++) {
            RectF rect = m_rects[i];
            float dx = Math.max(0, Math.max(rect.left - x, x - rect.right));
            float dy = Math.max(0, Math.max(rect.top - y, y - rect.bottom));
            if (dx * dx + dy * dy < nearest) {
                nearest = dx * dx + dy * dy;
                pos.pageno = i;
            }
        }
        pos.x = (x - m_rects[pos.pageno].left) / m_scale;
        pos.y = (m_rects[pos.pageno].bottom - y) / m_scale;
        return pos;
    }

    /** Scrolls so that the point pos lands on the view point (vx, vy). */
    public void vSetPos(int vx, int vy, PDFPos pos) {
        if (m_rects == null || pos.pageno < 0 || pos.pageno >= m_rects.length) {
            return;
        }
        RectF rect = m_rects[pos.pageno];
        vSetX((int) (rect.left + pos.x * m_scale) - vx);
        vSetY((int) (rect.bottom - pos.y * m_scale) - vy);
    }

    public void vGotoPage(int pageno) {
        if (m_rects != null && pageno >= 0 && pageno < m_rects.length) {
            vSetY((int) m_rects[pageno].top - GAP);
        }
    }

    public void vDraw(Canvas canvas, boolean zooming) {
        if (m_rects == null) {
            return;
        }
        canvas.drawColor(Color.GRAY);
        m_paint.setTextSize(Math.max(12, 48 * m_scale));
        for (int i = 0; i < m_rects.length; i++) {
            RectF rect = new RectF(m_rects[i]);
            rect.offset(-m_x, -m_y);
            if (rect.bottom < 0 || rect.top > m_h) {
                continue;
            }
            m_paint.setColor(Color.WHITE);
            canvas.drawRect(rect, m_paint);
            m_paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(i + 1), rect.centerX(), rect.centerY(), m_paint);
        }
    }
}
