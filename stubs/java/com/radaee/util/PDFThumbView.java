/*
 * Stand-in for Radaee PDF's PDFThumbView (com.radaee.util), the page thumbnail strip of a
 * commercial PDF engine whose native library no registry serves. It shows each page of the open
 * document as a plain placeholder at the strip's height, the current one framed, scrolls with a
 * finger and reports a tapped page to its listener.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    private static final int GAP = 8;

    private Document m_doc;
    private PDFViewThumb.PDFThumbListener m_listener;
    private boolean m_rtol;
    private int m_pageno;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float m_down_x;
    private int m_down_scroll;
    private boolean m_moved;

    public PDFThumbView(Context context) {
        super(context);
    }

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows doc's pages, right to left when rtol is set. */
    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener, boolean rtol) {
        m_doc = doc;
        m_listener = listener;
        m_rtol = rtol;
        m_pageno = 0;
        scrollTo(0, 0);
        invalidate();
    }

    /** Frames pageno and scrolls it into view. */
    public void thumbGotoPage(int pageno) {
        m_pageno = pageno;
        RectF rect = pageRect(pageno);
        if (rect != null && (rect.left < getScrollX() || rect.right > getScrollX() + getWidth())) {
            scrollTo(Math.max(0, (int) rect.left - GAP), 0);
        }
        invalidate();
    }

    /** The place of page pageno in the strip, or null when nothing is open. */
    private RectF pageRect(int pageno) {
        if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount()) {
            return null;
        }
        float scale = (getHeight() - 2 * GAP) / m_doc.GetPagesMaxSize()[1];
        float left = GAP;
        int count = m_doc.GetPageCount();
        for (int i = 0; i < count; i++) {
            int p = m_rtol ? count - 1 - i : i;
            float width = m_doc.GetPageWidth(p) * scale;
            if (p == pageno) {
                return new RectF(left, GAP, left + width, GAP + m_doc.GetPageHeight(p) * scale);
            }
            left += width + GAP;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_doc == null) {
            return;
        }
        canvas.drawColor(Color.GRAY);
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_paint.setTextSize(getHeight() / 4f);
        for (int i = 0; i < m_doc.GetPageCount(); i++) {
            RectF rect = pageRect(i);
            m_paint.setStyle(Paint.Style.FILL);
            m_paint.setColor(Color.WHITE);
            canvas.drawRect(rect, m_paint);
            m_paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(i + 1), rect.centerX(), rect.centerY(), m_paint);
            if (i == m_pageno) {
                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setStrokeWidth(GAP / 2f);
                m_paint.setColor(Color.BLUE);
                canvas.drawRect(rect, m_paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_doc == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_down_x = event.getX();
                m_down_scroll = getScrollX();
                m_moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                m_moved |= Math.abs(event.getX() - m_down_x) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (m_moved) {
                    RectF last = pageRect(m_rtol ? 0 : m_doc.GetPageCount() - 1);
                    int max = Math.max(0, (int) last.right + GAP - getWidth());
                    scrollTo(Math.max(0, Math.min(max, (int) (m_down_scroll + m_down_x - event.getX()))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!m_moved) {
                    float x = event.getX() + getScrollX();
                    for (int i = 0; i < m_doc.GetPageCount(); i++) {
                        RectF rect = pageRect(i);
                        if (x >= rect.left && x <= rect.right) {
                            thumbGotoPage(i);
                            if (m_listener != null) {
                                m_listener.OnPageClicked(i);
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }
}
