/*
 * Stand-in for Radaee PDF's PDFLayoutView (com.radaee.reader), the reader and editor view of a
 * commercial PDF engine whose native library no registry serves, in the customised form the
 * fill-and-sign module calls. It only lets the app run: it shows the open document's pages as plain
 * placeholders (PDFLayoutVert), scrolls them with a finger, reports a tap and the page shown. Adding,
 * changing and removing annotations is editing, which Radaee refuses without an activated licence,
 * and no licence is ever activated here (com.radaee.pdf.Global.Init): those calls change nothing.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutVert;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {
    private PDFLayout m_layout;
    private Document m_doc;
    private PDFLayoutListener m_listener;
    private PDFLayout.PDFPos m_goto_pos;
    private float m_down_x;
    private float m_down_y;
    private int m_down_docx;
    private int m_down_docy;
    private boolean m_moved;

    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFBlankTapped(float x, float y);

        void OnPDFAnnotTapped(VPage page, Page.Annotation annot, float x, float y);

        void onPDFCacheRendered(int pageno);

        void onPDFPageRendered(int pageno);

        void onPDFPageDisplayed(Canvas canvas, VPage vpage);

        void onPDFSearchFinished(boolean found);

        void OnPDFLongPressed(PDFLayout layout, float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpen3D(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnAnnotEditBox(String text, int color, float x, float y);

        void updateDragHandlerPosition(float x, float y);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();
    }

    public PDFLayoutView(Context context) {
        super(context);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows doc; listener may be null. */
    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        PDFClose();
        m_doc = doc;
        m_listener = listener;
        // Always the vertical layout: Global.def_view is not read here, unlike Radaee, whose
        // PDFOpen picks the layout (vertical, dual pages and others) from that setting.
        m_layout = new PDFLayoutVert(getContext());
        m_layout.vOpen(doc, new PDFLayout.LayoutListener() {
            public void OnPageChanged(int pageno) {
                if (m_listener != null) {
                    m_listener.OnPDFPageChanged(pageno);
                }
            }

            public void OnPageRendered(int pageno) {
            }

            public void OnCacheRendered(int pageno) {
            }

            public void OnFound(boolean found) {
            }

            public void OnPageDisplayed(Canvas canvas, VPage vpage) {
            }

            public void OnTimer() {
            }
        });
        m_layout.vResize(getWidth(), getHeight());
        invalidate();
    }

    public void PDFClose() {
        if (m_layout != null) {
            m_layout.vClose();
            m_layout = null;
        }
        m_doc = null;
    }

    public Document PDFGetDoc() {
        return m_doc;
    }

    /** Before the view has a size the page is kept, and shown once it has one. */
    public void PDFGotoPage(int pageno) {
        if (m_layout == null) {
            return;
        }
        if (getWidth() > 0) {
            m_layout.vGotoPage(pageno);
            invalidate();
        } else {
            m_goto_pos = m_layout.new PDFPos();
            m_goto_pos.pageno = pageno;
            m_goto_pos.y = m_doc.GetPageHeight(pageno);
        }
    }

    public void BundleSavePos(Bundle bundle) {
        if (m_layout != null) {
            PDFLayout.PDFPos pos = m_layout.vGetPos(0, 0);
            bundle.putInt("rdpdf_page", pos.pageno);
            bundle.putFloat("rdpdf_x", pos.x);
            bundle.putFloat("rdpdf_y", pos.y);
        }
    }

    public void BundleRestorePos(Bundle bundle) {
        if (m_layout != null && bundle.containsKey("rdpdf_page")) {
            PDFLayout.PDFPos pos = m_layout.new PDFPos();
            pos.pageno = bundle.getInt("rdpdf_page");
            pos.x = bundle.getFloat("rdpdf_x");
            pos.y = bundle.getFloat("rdpdf_y");
            if (getWidth() > 0) {
                m_layout.vSetPos(0, 0, pos);
                invalidate();
            } else {
                m_goto_pos = pos;
            }
        }
    }

    /** Pixels of the view per PDF unit. */
    public float getScale() {
        return m_layout == null ? 1 : m_layout.vGetZoom();
    }

    /** No annotation can be added without a licence, so there is no placeholder to count. */
    public int getPlaceholderCount(String userIdentifier) {
        return 0;
    }

    // Editing, refused without a licence: these change nothing. With no annotation there is no
    // placeholder owner to keep either.

    public void setUserIdentifier(String userIdentifier) {
    }

    public void PDFSetInk(int code) {
    }

    public void PDFRemoveAnnot() {
    }

    public void PDFEndAnnot() {
    }

    public void setIsHandlerDragging(boolean dragging) {
    }

    public void movedEditAnnot(float dx, float dy, int x, int y) {
    }

    public void movingEditAnnot(float dx, float dy) {
    }

    public void setEditBoxText(String text, int type, boolean commit) {
    }

    public void addAnnotEditText(float x, float y) {
    }

    public void addAnnotDateText(float x, float y) {
    }

    public void addAnnotCheck(float x, float y, Bitmap bitmap) {
    }

    public void addAnnotCircle(float x, float y, Bitmap bitmap) {
    }

    public void addAnnotSignature(float x, float y, Bitmap bitmap) {
    }

    public void addAnnotInitial(float x, float y, Bitmap bitmap) {
    }

    public void addPlaceholderAnnot(float x, float y, String userIdentifier, Bitmap bitmap, int type) {
    }

    public void selectPlaceholder(String userIdentifier, int index) {
    }

    public void sizeUpAnnotEditText(int type) {
    }

    public void sizeDownAnnotEditText(int type) {
    }

    public void sizeUpAnnotDraw() {
    }

    public void sizeDownAnnotDraw() {
    }

    public void sizeUpAnnotCheck(int limit, float step) {
    }

    public void sizeDownAnnotCheck(int limit, float step) {
    }

    public void sizeUpAnnotCircle(int limit, float step) {
    }

    public void sizeDownAnnotCircle(int limit, float step) {
    }

    public void sizeUpAnnotSignature(int type) {
    }

    public void sizeDownAnnotSignature(int type) {
    }

    public void initTextFontSize() {
    }

    public void initDateFontSize() {
    }

    public void initCheckWdith() {
    }

    public void initCircleWdith() {
    }

    public void initInitialWidthHeight() {
    }

    public void initSignWidthHeight() {
    }

    public void setDrawThickness() {
    }

    public void setDrawColor() {
    }

    public void setEditBoxTextColor(int type) {
    }

    public void setCheckImage(Bitmap bitmap) {
    }

    public void setCircleImage(Bitmap bitmap) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (m_layout != null && w > 0 && h > 0) {
            m_layout.vResize(w, h);
            if (m_goto_pos != null) {
                m_layout.vSetPos(0, 0, m_goto_pos);
                m_goto_pos = null;
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_layout != null) {
            m_layout.vDraw(canvas, false);
        }
    }

    /** A drag scrolls the pages; a touch that does not move is a tap on the page. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_layout == null) {
            return false;
        }
        // Only one-finger drags and taps are handled here, unlike Radaee, whose view also zooms on
        // a pinch and reports double taps and long presses through OnPDFDoubleTapped and
        // OnPDFLongPressed; no zoom or gesture callback of the listener is ever called by this
        // stub.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_down_x = event.getX();
                m_down_y = event.getY();
                m_down_docx = m_layout.vGetX();
                m_down_docy = m_layout.vGetY();
                m_moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                m_moved |= Math.abs(event.getX() - m_down_x) > slop || Math.abs(event.getY() - m_down_y) > slop;
                if (m_moved) {
                    m_layout.vSetX((int) (m_down_docx + m_down_x - event.getX()));
                    m_layout.vSetY((int) (m_down_docy + m_down_y - event.getY()));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Every still tap is reported as a blank tap, as no page here has annotations;
                // Radaee first looks for an annotation under the point and reports
                // OnPDFAnnotTapped when it finds one.
                if (!m_moved && m_listener != null) {
                    m_listener.OnPDFBlankTapped(event.getX(), event.getY());
                }
                break;
        }
        return true;
    }
}
