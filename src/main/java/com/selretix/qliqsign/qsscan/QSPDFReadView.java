/*
 * Shows a PDF document through a Radaee layout object and turns touch input into one-finger
 * scrolling and two-finger pinch zoom. PDFOpen stores the document and calls PDFSetView to build
 * the layout. Touch, drawing, page jumps and position save or restore do nothing until that layout
 * exists. A position requested before the view has a size waits in m_goto_pos and is applied on
 * the next resize. The layout calls back through the LayoutListener methods, and OnTimer keeps
 * redrawing until a confirmed zoom ends and rendering finishes.
 */
package com.selretix.qliqsign.qsscan;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutDual;
import com.radaee.view.PDFLayoutVert;
import com.radaee.view.VPage;

public class QSPDFReadView extends View implements PDFLayout.LayoutListener
{
	/**
	 * Static, so one Paint is shared by every instance; it is used only for the debug memory text.
	 */
	private static Paint m_info_paint = new Paint();
	private PDFLayout m_layout;
	/**
	 * ALPHA_8 means no format is pending: a format requested before a layout exists is kept here,
	 * and PDFSetView applies it and resets this back to ALPHA_8.
	 */
	private Bitmap.Config m_bmp_format = Bitmap.Config.ALPHA_8;
	/**
	 * Finger distance, layout zoom and document point captured when the second finger goes down;
	 * each move computes the zoom from these gesture-start values.
	 */
	private float m_zoom_dis0;
	private float m_zoom_scale;
	private PDFLayout.PDFPos m_zoom_pos;
	/**
	 * 1 while a two-finger zoom is in progress, 0 otherwise.
	 */
	private int m_status = 0;
	/**
	 * Set when a zoom is confirmed and cleared by OnTimer once vZoomEnd returns true.
	 */
	private boolean m_zooming = false;
	private int m_pageno = 0;
	/**
	 * Position requested while the layout had no size; it is applied and cleared on the next
	 * resize or in PDFSetView.
	 */
	private PDFLayout.PDFPos m_goto_pos = null;
	public QSPDFReadView(Context context) {
		super(context);
	}
	public QSPDFReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public QSPDFReadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Touch point and layout offsets captured at ACTION_DOWN, used as the origin for the drag
	 * arithmetic.
	 */
	private float m_hold_x;
	private float m_hold_y;
	private int m_hold_docx;
	private int m_hold_docy;
	private boolean m_rtol = false;
	/**
	 * True while a one-finger drag is active; a pinch clears it so the pinch does not also scroll.
	 */
	private boolean m_hold = false;
	private Document m_doc = null;
	/**
	 * Zero sizes are skipped; after a real resize, any pending position is applied once and then
	 * cleared.
	 */
	protected void onSizeChanged(int w, int h, int ow , int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		if(m_layout != null && w > 0 && h > 0)
		{
			m_layout.vResize(w, h);
			if( m_goto_pos != null )
			{
				m_layout.vSetPos(0, 0, m_goto_pos);
				m_goto_pos = null;
				invalidate();
			}
		}
	}
	/**
	 * In debug mode, available system memory is drawn in red at (20, 150), as whole megabytes
	 * (availMem / 0x100000).
	 */
	protected void onDraw(Canvas canvas)
	{
		if( m_layout != null ) m_layout.vDraw(canvas, true);
		if( Global.debug_mode )
		{
			ActivityManager am = (ActivityManager)getContext().getSystemService(getContext().ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			m_info_paint.setARGB(255, 255, 0, 0);
			m_info_paint.setTextSize(30);
			canvas.drawText("AvialMem:" + (mi.availMem/0x100000) + " M", 20, 150, m_info_paint);
		}
	}
	@SuppressWarnings("deprecation")
	public boolean onTouchEvent(MotionEvent event)
	{
		if( m_layout == null ) return false;
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_hold_x = event.getX();
			m_hold_y = event.getY();
			m_hold_docx = m_layout.vGetX();
			m_hold_docy = m_layout.vGetY();
			// Stops any running fling so the drag starts from where the content currently is.
			m_layout.vScrollAbort();
			invalidate();
			m_hold = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if( event.getPointerCount() >= 2 ) {
				m_status = 1;
				// The pinch centre is the midpoint of the first two pointers; m_zoom_pos is the
				// document point under it, handed to vZoomSet on each move.
				m_hold_x = (event.getX(0)+event.getX(1)) / 2;
				m_hold_y = (event.getY(0)+event.getY(1)) / 2;
				m_zoom_pos = m_layout.vGetPos((int)m_hold_x, (int)m_hold_y);
				float dx = event.getX(0)-event.getX(1);
				float dy = event.getY(0)-event.getY(1);
				m_zoom_dis0 = Global.sqrtf(dx*dx+dy*dy);
				m_zoom_scale = m_layout.vGetZoom();
				m_status = 1;
				m_layout.vZoomStart();
				m_hold = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if( m_status == 1 && event.getPointerCount() >= 2 )
			{
				float dx = event.getX(0)-event.getX(1);
				float dy = event.getY(0)-event.getY(1);
				float dis1 = Global.sqrtf(dx*dx+dy*dy);
				// New zoom = start zoom times current distance over initial distance, e.g. start
				// zoom 2 with fingers 200 px apart, now 300 px apart: 2 * 300 / 200 = 3.
				m_layout.vZoomSet((int)m_hold_x, (int)m_hold_y, m_zoom_pos, m_zoom_scale * dis1 / m_zoom_dis0);
				invalidate();
			}
			else if( m_hold )
			{
				// Offset = offset at touch-down minus finger movement, e.g. docx 400 with the
				// finger moving from 100 to 150 gives 400 + 100 - 150 = 350, so the content
				// follows the finger.
				m_layout.vSetX((int)(m_hold_docx + m_hold_x - event.getX()));
				m_layout.vSetY((int)(m_hold_docy + m_hold_y - event.getY()));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any pointer ends the pinch; m_zooming hands the end of the zoom to OnTimer,
			// and m_hold stays false so the remaining finger does not drag.
			if( m_status == 1 )
			{
				m_layout.vZoomConfirmed();
				m_zooming = true;
				m_status = 0;
				invalidate();
			}
			else if( m_hold )
			{
				m_layout.vSetX((int)(m_hold_docx + m_hold_x - event.getX()));
				m_layout.vSetY((int)(m_hold_docy + m_hold_y - event.getY()));
				invalidate();
				m_layout.vMoveEnd();
				m_hold = false;
			}
			break;
		}
		return true;
	}
	/**
	 * Called by the View system while drawing; it keeps invalidating as long as vScrollCompute
	 * reports the scroll still running.
	 */
	public void computeScroll()
	{
		if( m_layout == null ) return;
		if( m_layout.vScrollCompute() ) invalidate();
	}
	/**
	 * Needs m_doc to be set first, since the layout is opened on it and case 3 reads its page
	 * count. The old layout's top-left position is saved before PDFClose so the new layout can
	 * return to it.
	 */
	public void PDFSetView(int view)
	{
		PDFLayout.PDFPos pos = null;
		if( m_layout != null ) pos = m_layout.vGetPos(0, 0);
		PDFClose();
		// 3: dual layout with per-page cover flags, 4 and 6: dual layout, others: vertical layout
		switch( view )
		{
		default:
			m_layout = new PDFLayoutVert(getContext());
			break;
		case 4:
		case 6:
		{
			PDFLayoutDual v = new PDFLayoutDual(getContext());
			v.vSetLayoutPara(null, null, m_rtol, false);
			m_layout = v;
		}
			break;
		case 3:
		{
			PDFLayoutDual v = new PDFLayoutDual(getContext());
			boolean[] cover = new boolean[m_doc.GetPageCount()];
			for(int i = 0; i < cover.length; i++) cover[i] = false;
			v.vSetLayoutPara(null, cover, m_rtol, false);
			m_layout = v;
		}
			break;
		}
		m_layout.vOpen(m_doc, this);
		if( m_bmp_format != Bitmap.Config.ALPHA_8 )
		{
			m_layout.vSetBmpFormat(m_bmp_format);
			m_bmp_format = Bitmap.Config.ALPHA_8;
		}
		// With no size yet, positioning waits for onSizeChanged, which applies only m_goto_pos, so
		// the saved old position is not used.
		if(getWidth() > 0 && getHeight() > 0) {
			m_layout.vResize(getWidth(), getHeight());
			if( m_goto_pos != null ) {
				m_layout.vSetPos(0, 0, m_goto_pos);
				m_goto_pos = null;
				invalidate();
			} else if( pos != null ) {
				m_layout.vSetPos(0, 0, pos);
				m_layout.vMoveEnd();
			}
		}
		invalidate();
	}
	public void PDFOpen(Document doc)
	{
		m_doc = doc;
		// The view mode comes from Global.def_view.
		PDFSetView(Global.def_view);
	}
	public void PDFSetBmpFormat(Bitmap.Config format)
	{
		// ALPHA_8 is ignored because it marks "nothing pending"; other formats go to the live
		// layout at once, or are stored for PDFSetView.
		if( format == Bitmap.Config.ALPHA_8 ) return;
		if( m_layout != null )
		{
			m_layout.vSetBmpFormat(format);
			m_bmp_format = Bitmap.Config.ALPHA_8;
			invalidate();
		}
		else
		{
			if( m_bmp_format != format ) m_bmp_format = format;
		}
	}
	/**
	 * With a sized layout it jumps at once; otherwise it stores a pending position on that page (x
	 * 0, y one unit past the page height) for the next resize. The second branch reads m_doc.
	 */
	public void PDFGotoPage(int pageno)
	{
		if( m_layout == null ) return;
		if( m_layout.vGetHeight() > 0 && m_layout.vGetWidth() > 0 )
		{
			m_layout.vGotoPage(pageno);
			invalidate();
		}
		else
		{
			m_goto_pos = m_layout.new PDFPos();
			m_goto_pos.pageno = pageno;
			m_goto_pos.x = 0;
			m_goto_pos.y = m_doc.GetPageHeight(pageno) + 1;
		}
	}
	public void PDFClose()
	{
		// Does nothing without a layout; otherwise it closes the layout and resets the gesture and
		// page state, but keeps m_doc so PDFSetView can reopen it.
		if( m_layout != null )
		{
			m_layout.vClose();
			m_layout = null;
			m_status = 0;
			m_zooming = false;
			m_pageno = -1;
		}
	}
	public void OnPageChanged(int no)
	{
		m_pageno = no;
	}
	public void OnPageRendered(int no)
	{
		invalidate();
	}
	public void OnFound(boolean result)
	{
		if( result )
			invalidate();
		else
			Toast.makeText(getContext(), "no more found", Toast.LENGTH_SHORT).show();
	}
	public void OnTimer()
	{
		if( m_layout == null ) return;
		// Redraws while a confirmed zoom is still ending or rendering is unfinished; once vZoomEnd
		// succeeds it clears m_zooming and redraws one last time.
		if( m_zooming && m_layout.vZoomEnd() ) {
			m_zooming = false;
			invalidate();
		} else if( !m_layout.vRenderFinished() ) {
			invalidate();
		}
	}
	public void OnCacheRendered(int pageno)
	{
	}
	protected void finalize() throws Throwable
	{
		PDFClose();
		super.finalize();
	}
	public void OnPageDisplayed(Canvas canvas, VPage vpage)
	{
	}
	/**
	 * Stores the document position at the view's top-left under view_page, view_x and view_y;
	 * nothing is written without a layout.
	 */
	public void BundleSavePos(Bundle bundle)
	{
		if( m_layout != null )
		{
			PDFLayout.PDFPos pos = m_layout.vGetPos(0, 0);
			bundle.putInt("view_page", pos.pageno);
			bundle.putFloat("view_x", pos.x);
			bundle.putFloat("view_y", pos.y);
		}
	}
	/**
	 * Missing keys read as 0 by Bundle defaults; if the layout has no size yet, the position is
	 * kept in m_goto_pos for the next resize.
	 */
	public void BundleRestorePos(Bundle bundle)
	{
		if( m_layout != null )
		{
			PDFLayout.PDFPos pos = m_layout.new PDFPos();
			pos.pageno = bundle.getInt("view_page");
			pos.x = bundle.getFloat("view_x");
			pos.y = bundle.getFloat("view_y");
			if( m_layout.vGetHeight() > 0 && m_layout.vGetWidth() > 0 )
			{
				m_layout.vSetPos(0, 0, pos);
				invalidate();
			}
			else
				m_goto_pos = pos;
		}
	}
	final public Document PDFGetDoc()
	{
		return m_doc;
	}
}
