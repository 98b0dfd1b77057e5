/*
 * Initializes the PDF library, keeps the callbacks a host app registers, and hands requests to
 * them, all through one shared instance from getInstance. The block and return methods call the
 * matching listener directly, so each listener must be set first. qliqsignAddAuditLog opens a PDF
 * and counts the history entries this method tagged on the last page. It then places the new entry
 * below them, or on an appended page when there is none or no room left. It draws an icon
 * annotation with a date, a time and a text line, and saves the file.
 */
package com.selretix.qliqsign;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selretix.qliqsign.qsscan.MyPDFFontDel;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.radaee.pdf.Path;
import com.radaee.pdf.ResFont;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class QliqSign
{
	// Metadata
	public static final String EXTRA_PDF_PATH = "pdfFileName";
	public static final String EXTRA_FILLSIGNTYPE = "fillSignType";
	public static final String EXTRA_CONTACTS = "contacts";
	public static final String EXTRA_OTHERS = "others";
	public static final String EXTRA_ME = "me";
	public static final String EXTRA_IS_EXISTING_PDF = "isExistingPDF";

	// Signature types
	public static final int SIGN_ME_ONLY = 0;
	public static final int SIGN_ME_AND_OTHERS = 1;
	public static final int SIGN_OTHERS_ONLY = 2;

	// Implementation listeners
	private ArchivePathRequestListener mArchivePathRequestListener;
	private ArchivePathResponseListener mArchivePathResponseListener;
	private AuthorizationRequestListener mAuthorizationRequestListener;
	private FillSignTypeRequestListener mFillSignTypeRequestListener;
	private AddPageGalleryRequestListener mAddPageGalleryRequestListener;
	private AddPageGalleryResponseListener mAddPageGalleryResponseListener;

	public Bitmap tempSignature;

    private static QliqSign mInstance;
    public static QliqSign getInstance()
    {
        // The instance is created on the first call and reused after that, so listeners set on it
        // stay in place for later calls.
        if (mInstance == null)
            mInstance = new QliqSign();
        return mInstance;
    }

    // Initializes the PDF library with the given context
    public boolean init(Context context)
    {
        // Debug mode is turned off whether or not Init succeeded; the caller only learns the
        // outcome from the returned flag.
        boolean ok = Global.Init(context);
        Global.debug_mode = false;
        return ok;
    }

    // Initializes the PDF library with the given context and license data
    public boolean init(Context context, int res_lic, String res_key, String res_progress, String res_download)
    {
        // The cast means the context must be a ContextWrapper, such as an Activity or Application,
        // or a ClassCastException is thrown.
        boolean ok = Global.Init((ContextWrapper)context, res_lic, res_key, res_progress, res_download);
        Global.debug_mode = false;
        return ok;
    }

	// Setters
	public void setArchivePathRequestListener(ArchivePathRequestListener listener) {
		mArchivePathRequestListener = listener;
	}

	public void setArchivePathResponseListener(ArchivePathResponseListener listener) {
		mArchivePathResponseListener = listener;
	}

	public void setAuthorizationRequestListener(AuthorizationRequestListener listener) {
		mAuthorizationRequestListener = listener;
	}

	public void setFillSignTypeRequestListener(FillSignTypeRequestListener listener) {
		mFillSignTypeRequestListener = listener;
	}

	public FillSignTypeRequestListener getFillSignTypeRequestListener()
	{
		return mFillSignTypeRequestListener;
	}

	public void setAddPageGalleryRequestListener(AddPageGalleryRequestListener listener){
		mAddPageGalleryRequestListener = listener;
	}

	public void setAddPageGalleryResponseListener(AddPageGalleryResponseListener listener){
		mAddPageGalleryResponseListener = listener;
	}

	// Utility adapter methods that forward to the registered listeners
	public void saveBlock(Context context, String pdfFileName, boolean isExistingPDF)
	{
		// Passes the arguments through unchanged; a NullPointerException is thrown if no archive
		// request listener was set.
		mArchivePathRequestListener.archiveDocument(context, pdfFileName, isExistingPDF);
	}

	public void returnArchivePath(String selectedArchivepath)
	{
		mArchivePathResponseListener.selectedArchivePath(selectedArchivepath);
	}

	public boolean fillSignAuthorizationBlock(Context context)
	{
		// The authorization decision belongs wholly to the host listener, and its result is
		// returned as is.
		return mAuthorizationRequestListener.fillSignAuthorization(context);
	}

	public void addPageFromGalleryBlock(Context context)
	{
		mAddPageGalleryRequestListener.addPageFromGallery(context);
	}

	public void returnSelectedImageUri(Uri imageUri)
	{
		mAddPageGalleryResponseListener.selectedImageUri(imageUri);
	}

	// Custom Font Delegate class
	private MyPDFFontDel m_font_del = new MyPDFFontDel();

	// Audit logs: DocumentSent / DocumentSigned / DocumentFilled
	public int qliqsignAddAuditLog(Context context, String filename, int flag, Date date, String text) {
		// Returns 1 after the entry is written and saved, and 0 when input is rejected or the file
		// cannot be opened or saved.
		if (filename == null || date == null || text == null)
			return 0;

		// The range 0..2 matches the three cases of the icon switch below, so a bitmap is always
		// chosen there.
		if(flag < 0 || flag > 2)
			return 0;

		Document doc = new Document();

		// open document using an empty password; give up if it does not return OK(0).
		int ret = doc.Open(filename, "");
		if (ret != 0)
			return 0;

		String tmp = Global.tmp_path;

		// The cache file is always named temp00000000.dat in the library's temp directory, because
		// the formatted index is fixed at 0.
		doc.SetCache(String.format("%s/temp%08x.dat", tmp, 0));

		doc.SetFontDel(m_font_del);

		// Count history entries on the last page
		int pageCount = doc.GetPageCount();
		int lastIndex = pageCount - 1;

		Page page = doc.GetPage(lastIndex);
		page.ObjsStart();

		int annotationCount = page.GetAnnotCount();
		int historyCount = 0;
		boolean historyExists = false;

		// Only annotations tagged docHistoryObj by earlier calls are counted, and only on the last
		// page, because each new page restarts the count.
		for (int i = 0; i < annotationCount; i++) {
			Page.Annotation annotation = page.GetAnnot(i);
			String popupSubject = annotation.GetPopupSubject();

			if ("docHistoryObj".equals(popupSubject)) {
				historyCount++;
				historyExists = true;
			}
		}

		// If no history exists or there is no room for another entry, add a page
		float pageWidth = doc.GetPageWidth(lastIndex);
		float pageHeight = doc.GetPageHeight(lastIndex);
		float y = pageHeight - 70;
		boolean newPage = false;

		// Each entry takes 92 points: it starts 70 plus 50 below the top and needs 42 for its
		// lines, with a 30-point bottom margin. Example with pageHeight 792: after 6 entries y is
		// 722-552=170, and 170-42-50=78 is not below 30, so the entry stays. After 7 entries y is
		// 78, and 78-92 is -14, so a new page is added. A file with no history always gets a new
		// page, even if the last page has space.
		if (!historyExists || (y - 92 * historyCount) - 42 - 50 < 30) {
			newPage = true;
			y = pageHeight - 70;
		} else {
			y -= 92 * historyCount;
		}

		// Insert fonts
		Document.DocFont textFont = doc.NewFontCID("Helvetica", 0);

		Document.DocFont dateFont = doc.NewFontCID("Helvetica", 1);

		if(newPage) {
			// The last page is closed before the variable is pointed at the new page, which is
			// appended at index pageCount, after all existing pages.
			page.Close();
			page = doc.NewPage(pageCount, pageWidth, pageHeight);
			page.ObjsStart();

			// historyCount is 0 only when no history was found, so the rule and the title appear
			// only on the first history page.
			if (historyCount == 0) {
				// Horizontal line
				Document.DocForm form = doc.NewForm();

				PageContent ruleFormContent = new PageContent();
				ruleFormContent.Create();

				Path path = new Path();

				// The rule is a filled rectangle pageWidth-40 wide and 1.5 high. Placed at x 20,
				// it leaves a 20-point margin on both sides, 30 points below the top.
				path.MoveTo(0, 0);
				path.LineTo(pageWidth - 40, 0);
				path.LineTo(pageWidth - 40, 1.5f);
				path.LineTo(0, 1.5f);
				path.ClosePath();

				ruleFormContent.SetFillColor(0xFFAAAAAA);
				ruleFormContent.FillPath(path, false);

				form.SetContent(ruleFormContent, 0, 0, pageWidth - 40, 1.5f);

				PageContent ruleContent = new PageContent();
				ruleContent.Create();
				ruleContent.GSSave();
				ruleContent.GSSetMatrix(new Matrix(1, 1, 20, pageHeight - 30));
				ruleContent.DrawForm(page.AddResForm(form));
				ruleContent.GSRestore();

				page.AddContent(ruleContent, true);

				ruleContent.Destroy();
				ruleFormContent.Destroy();

				// Document history title
				PageContent titleContent = new PageContent();
				titleContent.Create();
				titleContent.GSSave();
				// The title baseline sits at pageHeight-70, the same starting y as the first
				// entry.
				titleContent.GSSetMatrix(new Matrix(1, 1, 20, y));

				ResFont font = page.AddResFont(textFont);
				titleContent.TextBegin();
				titleContent.TextSetFont(font, 24);
				titleContent.SetFillColor(0xFFAAAAAA);
				titleContent.TextSetCharSpace(0);
				titleContent.TextSetWordSpace((float) 0.3);
				titleContent.TextSetLeading(20);
				titleContent.TextSetRenderMode(0);
				titleContent.DrawText("Document History");
				titleContent.TextEnd();

				titleContent.GSRestore();
				page.AddContent(titleContent, true);

				titleContent.Destroy();
			}
		}

		// Log icon
		y -= 50;
		float[] margins = new float[] {40, y-42, 82, y};

		Bitmap image = null;

		switch (flag) {
			case 0: // DocumentSent
				image = BitmapFactory.decodeResource(context.getResources(), R.drawable.sent_log_icon);
				break;
			case 1: // DocumentSigned
				image = BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_log_icon);
				break;
			case 2: // DocumentFilled
				image = BitmapFactory.decodeResource(context.getResources(), R.drawable.filled_log_icon);
				break;
			default:
				break;
		}

		Document.DocImage docImage = doc.NewImage(image, true);
		page.AddAnnotBitmap(docImage, margins);

		// The annotation just added is the last one. Tagging it docHistoryObj lets later calls
		// count it when placing their entries, and locking it keeps it fixed.
		Page.Annotation annotation = page.GetAnnot(page.GetAnnotCount()-1);
		annotation.SetPopupSubject("docHistoryObj");

		annotation.SetLocked(true);

		// Timestamps
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateText = formatter.format(date);

		PageContent dateContent = new PageContent();
		dateContent.Create();
		dateContent.GSSave();
		// The date sits 16 below the entry top at x 112, just right of the icon, and the time 26
		// below it.
		dateContent.GSSetMatrix(new Matrix(1, 1, 112, y - 16));

		ResFont font = page.AddResFont(dateFont);
		dateContent.TextBegin();
		dateContent.TextSetFont(font, 16);
		dateContent.SetFillColor(0xFF000000);
		dateContent.TextSetCharSpace(0);
		dateContent.TextSetWordSpace((float) 0.3);
		dateContent.TextSetLeading(20);
		dateContent.TextSetRenderMode(0);
		dateContent.DrawText(dateText);
		dateContent.TextEnd();

		dateContent.GSRestore();
		page.AddContent(dateContent, true);

		dateContent.Destroy();

		formatter = new SimpleDateFormat("HH:mm:ss z");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeText = formatter.format(date);

		PageContent timeContent = new PageContent();
		timeContent.Create();
		timeContent.GSSave();
		timeContent.GSSetMatrix(new Matrix(1, 1, 112, y - 42));

		font = page.AddResFont(textFont);
		timeContent.TextBegin();
		timeContent.TextSetFont(font, 16);
		timeContent.SetFillColor(0xFF000000);
		timeContent.TextSetCharSpace(0);
		timeContent.TextSetWordSpace((float) 0.3);
		timeContent.TextSetLeading(20);
		timeContent.TextSetRenderMode(0);
		timeContent.DrawText(timeText);
		timeContent.TextEnd();

		timeContent.GSRestore();
		page.AddContent(timeContent, true);

		timeContent.Destroy();

		// Audit info string
		PageContent auditTextContent = new PageContent();
		auditTextContent.Create();
		auditTextContent.GSSave();
		// The audit text shares the date's baseline but starts at x 312, to the right of the date
		// and time column.
		auditTextContent.GSSetMatrix(new Matrix(1, 1, 312, y - 16));

		font = page.AddResFont(textFont);
		auditTextContent.TextBegin();
		auditTextContent.TextSetFont(font, 16);
		auditTextContent.SetFillColor(0xFF000000);
		auditTextContent.TextSetCharSpace(0);
		auditTextContent.TextSetWordSpace((float) 0.3);
		auditTextContent.TextSetLeading(20);
		auditTextContent.TextSetRenderMode(0);
		auditTextContent.DrawText(text);
		auditTextContent.TextEnd();

		auditTextContent.GSRestore();
		page.AddContent(auditTextContent, true);

		auditTextContent.Destroy();

		// The page is closed before saving, and the method returns 1 only when Save reports
		// success.
		page.Close();

		boolean saved = doc.Save();
		doc.Close();

		return saved ? 1 : 0;
	}

	// Interfaces
	public interface ArchivePathRequestListener {
		/**
		 * Called by saveBlock with the same arguments.
		 */
		void archiveDocument(Context context, String pdfFileName, boolean isExistingPDF);
	}

	public interface ArchivePathResponseListener {
		/**
		 * Receives the path passed to returnArchivePath.
		 */
		void selectedArchivePath(String path);
	}

	public interface AuthorizationRequestListener {
		/**
		 * Its result becomes the return value of fillSignAuthorizationBlock.
		 */
		boolean fillSignAuthorization(Context context);
	}

	public interface FillSignTypeRequestListener {
		/**
		 * Not called in this class; callers get the listener through
		 * getFillSignTypeRequestListener.
		 */
		Intent getContactsChooserIntent(Context context, int fillsignType);
	}

	public interface AddPageGalleryRequestListener {
		/**
		 * Called by addPageFromGalleryBlock.
		 */
		void addPageFromGallery(Context context);
	}

	public interface AddPageGalleryResponseListener {
		/**
		 * Receives the Uri passed to returnSelectedImageUri.
		 */
		void selectedImageUri(Uri imageUri);
	}
}
