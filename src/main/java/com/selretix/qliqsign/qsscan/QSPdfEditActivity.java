/*
 * Runs a PDF annotation editor. It opens the file named in the launching intent and shows it in
 * m_view with a thumbnail strip. The user can place text, date, drawing, check, circle, initial
 * and signature annotations, or owner-tagged placeholders for other contacts. The selected tool
 * lives in the m_b* flags and in m_selAnnotType. Blank taps, color picks and size buttons all
 * branch on that state. A shared FrameLayout stacks the main toolbar and one sub-toolbar per
 * annotation type. A drag handle, the soft keyboard and a date picker share the tempDistance
 * scroll offset. Done saves the document and hands the path to the singleton's saveBlock, whose
 * callback returns the result to the caller.
 */
package com.selretix.qliqsign.qsscan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretix.qliqsign.QliqSign;
import com.selretix.qliqsign.QliqSignUser;
import com.selretix.qliqsign.R;
import com.selretix.qliqsign.qsscan.datepicker.WheelDayPicker;
import com.selretix.qliqsign.qsscan.datepicker.WheelMonthPicker;
import com.selretix.qliqsign.qsscan.datepicker.WheelYearPicker;
import com.selretix.qliqsign.qsscan.signature.SignatureViewActivity;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFViewThumb;
import com.radaee.view.VPage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for every toolbar button, the receiver of the archive-path callback,
 * and the PDFLayoutView listener. m_view reports taps, edit-box activation, page changes and
 * modifications through that listener.
 */
public class QSPdfEditActivity extends BaseActivity implements  View.OnClickListener,
																QliqSign.ArchivePathResponseListener, PDFLayoutView.PDFLayoutListener {
	/**
	 * The keyboard counts as open once the window area hidden below the visible frame exceeds this
	 * many dp. For example, 100 dp is 300 px at a density of 3.
	 */
	private static final int KEYBOARD_VISIBLE_THRESHOLD_DP = 100;

	private PDFLayoutView m_view = null;
	private PDFThumbView m_thumbView = null;
	/**
	 * Owned by this activity from onCreate until onDestroy closes it. It is set to null on open
	 * failure and when handed to the state bundle, and re-fetched from m_view in onResume.
	 */
	private Document m_doc = null;
	/**
	 * Set to true whenever the view reports that a page was modified.
	 */
	private boolean m_modified = false;
	/**
	 * When true, onSaveInstanceState moves the whole document into the bundle and drops m_doc.
	 * OpenTask from onCreate sets it to false; a restore sets it to true.
	 */
	private boolean need_save_doc = false;
	private MyPDFFontDel m_font_del = new MyPDFFontDel();
	/**
	 * Static, so every instance of this activity takes the next number for its cache file name.
	 * Index 26 gives temp0000001a.dat under Global.tmp_path.
	 */
	private static int m_tmp_index = 0;

	private TextView backBtn;
	private TextView doneBtn;
	private FrameLayout toolBarLayout;

	//***** Main Edit Toolbar *****//
	private RelativeLayout editToolBar;

	private RelativeLayout textToolBtn;
	private RelativeLayout drawToolBtn;
	private RelativeLayout checkToolBtn;
	private RelativeLayout circleToolBtn;
	private RelativeLayout initialToolBtn;
	private RelativeLayout signToolBtn;
	private RelativeLayout dateToolBtn;

	/**
	 * The main-toolbar button currently drawn with the highlight color, or null when no tool is
	 * active. Each tool switch clears this background before highlighting the new button.
	 */
	private RelativeLayout prevToolBtn = null;
	
	//select annotation types
	/*
	 *	1: text
	 *	2: draw
	 *	3: check
	 *	4: circle
	 *	5: initial
	 *	6: signature
	 *	7: date
	 *	8: empty text box 
	 *	9: empty date box
	 *	10: empty initial box
	 *	11: empty signature box
	 *	12: empty check
	 */
	int m_selAnnotType;

	/**
	 * At most one tool flag is set at a time, with one exception: the date tool sets both m_bDate
	 * and m_bEditText. Blank taps test m_bEditText first and then use m_bDate to choose between
	 * date and text.
	 */
	private boolean m_bEditText = false;
	private boolean m_bDraw = false;
	private boolean m_bCheck = false;
	private boolean m_bCircle = false;
	private boolean m_bInitial = false;
	private boolean m_bSign = false;
	private boolean m_bDate = false;
	private boolean m_bSel;
	
	//************************************//

	//***** Sub Edit Toolbar *****//

	//text
	private RelativeLayout textToolBar;

	private RelativeLayout textDelBtn;
	private RelativeLayout textUpBtn;
	private RelativeLayout textDownBtn;

	private CircleView textColorBtn;

	private TextView textDoneBtn;

	//draw
	private RelativeLayout drawToolBar;

	private RelativeLayout drawNewBtn;

	private RelativeLayout drawDelBtn;
	private RelativeLayout drawUpBtn;
	private RelativeLayout drawDownBtn;

	private CircleView drawColorBtn;

	private RelativeLayout drawThicknessBtn;

	private TextView drawDoneBtn;

	//check
	private RelativeLayout checkToolBar;

	private RelativeLayout checkDelBtn;
	private RelativeLayout checkUpBtn;
	private RelativeLayout checkDownBtn;

	private CircleView checkColorBtn;

	private TextView checkDoneBtn;

	//circle
	private RelativeLayout circleToolBar;

	private RelativeLayout circleDelBtn;
	private RelativeLayout circleUpBtn;
	private RelativeLayout circleDownBtn;

	private CircleView circleColorBtn;

	private TextView circleDoneBtn;

	//initial
	private RelativeLayout initialToolBar;

	private RelativeLayout initialDelBtn;
	private RelativeLayout initialUpBtn;
	private RelativeLayout initialDownBtn;

	private TextView initialDoneBtn;

	//signature
	private RelativeLayout signToolBar;

	private RelativeLayout signDelBtn;
	private RelativeLayout signUpBtn;
	private RelativeLayout signDownBtn;

	private TextView signDoneBtn;

	//date
	private RelativeLayout dateToolBar;

	private RelativeLayout dateDelBtn;
	private RelativeLayout dateUpBtn;
	private RelativeLayout dateDownBtn;

	private CircleView dateColorBtn;

	private TextView dateDoneBtn;

	//************************************//

	//***** Color Toolbar *****//
	private RelativeLayout colorItemsLayout;

	private CircleView blackColorBtn;
	private CircleView whiteColorBtn;
	private CircleView redColorBtn;
	private CircleView greenColorBtn;
	private CircleView blueColorBtn;
	private CircleView yellowColorBtn;

	//************************************//

	//***** Thickness Toolbar *****//
	private RelativeLayout thicknessItemsLayout;
	/**
	 * The three thickness buttons map to ink widths 1, 2 and 3. sizeBtn2 starts highlighted to
	 * match the default width of 2 set by the draw tool.
	 */
	private TextView sizeBtn1, sizeBtn2, sizeBtn3;

	//************************************//

	private ImageView dragHandler;
	/**
	 * The 25 dp handle size in pixels. It offsets the handle up and left of the edit box point, so
	 * the handle sits beside the box instead of covering it.
	 */
	private int dragHandlerHeight;

	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	private RelativeLayout navigationBarLayout;
	private TextView phCountLabel;

	private TextView phPrevBtn;
	private TextView phNextBtn;

	/**
	 * Y of the active edit box in view coordinates. It is compared with the visible PDF height to
	 * decide how far to scroll when the keyboard or date picker would cover the box.
	 */
	float tempEditboxYPos;
	/**
	 * The tap position is kept here because the initial or signature image arrives later, in
	 * onActivityResult, and is placed at this point.
	 */
	private float m_signatureX;
	private float m_signatureY;
	/**
	 * Pixels the PDF view was scrolled up to reveal the edit box. Hiding the keyboard or picker
	 * scrolls back by -tempDistance and moves the handle down by the same amount; 0 means no
	 * auto-scroll is active.
	 */
	int tempDistance;
	/**
	 * Number of placeholders owned by the current user as counted by m_view, and the navigation
	 * position. The index ranges from 0 to m_placeholderCount inclusive.
	 */
	int m_placeholderCount;
	int m_placeholderIndex;
	/**
	 * One-shot correction read by the next drag move after an auto-scroll. It is subtracted from
	 * that move's vertical delta and then cleared.
	 */
	int moveTempDistance;

	private InputMethodManager keyboardManager;
	private RelativeLayout accessoryView;
	private EditText inputField;

	//***** Date Picker *****//
	private LinearLayout datePickerLayout;
	private WheelYearPicker yearPicker;
	private WheelMonthPicker monthPicker;
	private WheelDayPicker dayPicker;
	/**
	 * One pattern both writes date box text and decides, in OnAnnotEditBox, whether an edit box
	 * holds a date or free text.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
	private View activityRoot;
	//************************//

	private int fillSignType;

	/**
	 * Owner chips, one per sub-toolbar: 1 for text, 2 for date, 3 for initial, 4 for signature, 5
	 * for check. They are wired and shown only when fillSignType is above 0.
	 */
	private LinearLayout userInfoView1, userInfoView2, userInfoView3, userInfoView4, userInfoView5;
	private CircleImageView userImgView1, userImgView2, userImgView3, userImgView4, userImgView5;
	private TextView userNameView1, userNameView2, userNameView3, userNameView4, userNameView5;
	/**
	 * Chip avatar size: 34 dp converted to pixels.
	 */
	private int avatarImgViewWidth;
	/**
	 * Rows of the user chooser dialog. For fillSignType 1, index 0 is always the owner, which the
	 * adapter relies on when it appends "(Me)".
	 */
	private ArrayList<QliqSignUser> allContacts = new ArrayList<>();
	private QliqSignUser myUserInfo = null;
	private ArrayList<QliqSignUser> otherContacts = new ArrayList<>();
	/**
	 * Owner given to new annotations and placeholders. It stays null for fillSignType 0, and for
	 * type 2 when there are no other contacts.
	 */
	private QliqSignUser selUserInfo = null;
	/**
	 * The chip that the chooser dialog updates. onClick sets it before the dialog is shown.
	 */
	private CircleImageView selUserImgView;
	private TextView selUserNameView;
	AlertDialog userChooseDlg;
	UserListAdapter userListAdapter;

	private boolean isExistingPDF = false;
	private String pdfFilePath;
	private static final int REQUEST_INITIAL_ACTIVITY = 100;
	private static final int REQUEST_SIGNATURE_ACTIVITY = 101;
	/**
	 * When true, each keystroke pushes the text into the edit box live. Otherwise only the IME
	 * Done action commits it.
	 */
	private boolean isInteractiveText = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qspdf_edit);

		// Chip avatar size converted once here. It is reused for every chip load.
		avatarImgViewWidth = (int) Utils.dpToPx(this, 34);

		Intent intent = getIntent();
		// Intent extras: whether the PDF already existed, the file path, and the fill mode. A
		// missing fillSignType defaults to 0, meaning just me.
		isExistingPDF = intent.getBooleanExtra("isExistingPDF", false);
		pdfFilePath = intent.getStringExtra("pdfFileName");

		fillSignType = intent.getIntExtra("fillSignType", 0);
		Bundle contactInfo = intent.getBundleExtra("contacts");

		keyboardManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		backBtn = findViewById(R.id.backBtn);
		doneBtn = findViewById(R.id.doneBtn);
		backBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);

		toolBarLayout = findViewById(R.id.toolBarLayout);

		// Without the "me" entry the activity stops here. The return matters because nearly
		// everything below dereferences myUserInfo.
		myUserInfo = (contactInfo != null) ? (QliqSignUser) contactInfo.getParcelable("me") : null;
		if (myUserInfo == null) {
			Toast.makeText(this, "The owner information is missing.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// contactInfo cannot be null at this point, since a null bundle would have left myUserInfo
		// null and returned above.
		otherContacts = contactInfo.getParcelableArrayList("others");
		if (otherContacts == null) {
			otherContacts = new ArrayList<>();
		}

		// 0: just me, 1: me and others, 2: others only
		if (fillSignType > 0) {
			// Mode 1 puts the owner first and selects them. Mode 2 selects the first other
			// contact; if there are none, selUserInfo stays null and placeholder creation returns
			// early.
			if (fillSignType == 1) {
				allContacts.add(myUserInfo);
				allContacts.addAll(otherContacts);

				selUserInfo = myUserInfo;
			}
			else if (fillSignType == 2) {
				if (otherContacts.size() > 0) {
					selUserInfo = otherContacts.get(0);
					allContacts.addAll(otherContacts);
				}
			}

			// The adapter reads allContacts and selUserInfo directly, so the dialog reflects the
			// current owner every time it opens.
			userListAdapter = new UserListAdapter(this);

			ListView userList = new ListView(this);
			userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A pick changes selUserInfo for every tool, not just the chip that opened the
					// dialog. Only selUserImgView and selUserNameView, chosen in onClick, are
					// refreshed here.
					selUserInfo = allContacts.get(position);

					loadAvatarImage(selUserImgView);

					// "(Me)" is appended by comparing keys, so it also appears when the owner is
					// chosen in mode 1 from a position other than the first.
					if (myUserInfo.key.equals(selUserInfo.key))
						selUserNameView.setText(selUserInfo.initials + " (Me)");
					else
						selUserNameView.setText(selUserInfo.initials);

					userChooseDlg.dismiss();
				}
			});

			userList.setAdapter(userListAdapter);

			userChooseDlg = new AlertDialog.Builder(this)
					.setTitle("Choose a user")
					.setView(userList)
					.create();
		}

		// Reset before setupNavigationToolBar, so the placeholder bar stays hidden until OpenTask
		// has counted the real placeholders.
		m_placeholderCount = 0;
		m_placeholderIndex = 0;

		// The sub-toolbars must be set up after selUserInfo is chosen above, because they fill the
		// owner chips from it.
		setupNavigationToolBar();
		setupMainEditToolBar();
		setupSubEditToolBars();
		setupColorToolBar();
		setupThicknessToolBar();

		// All toolbars share toolBarLayout. Raising the main edit toolbar makes it the visible one
		// at start.
		editToolBar.bringToFront();
		editToolBar.requestLayout();
		toolBarLayout.invalidate();

		m_view = findViewById(R.id.pdf_view);
		// The view is given the owner key, which it uses when counting and selecting that user's
		// placeholders.
		m_view.setUserIdentifier(myUserInfo.key);

		m_view.setFocusableInTouchMode(true);
		m_view.setFocusable(true);

		m_thumbView = findViewById(R.id.thumb_view);
		dragHandler = findViewById(R.id.dragHandler);

		// Handle size in pixels, used for every margin computation below.
		dragHandlerHeight = (int) Utils.dpToPx(this, 25);

		// Moves the active edit annotation by dragging the handle. DOWN closes the keyboard or
		// picker, MOVE shifts the handle and annotation step by step, and UP commits the last step
		// together with the release point.
		dragHandler.setOnTouchListener(new View.OnTouchListener() {
			RelativeLayout.LayoutParams layoutParams;
			float disX, disY;
			float tempX, tempY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates are used so the deltas stay correct even though the
				// handle itself moves under the finger.
				int x = (int)event.getRawX();
				int y = (int)event.getRawY();

				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// The flag tells m_view that a handle drag is in progress, for the
						// duration of the gesture.
						m_view.setIsHandlerDragging(true);

						tempX = x;
						tempY = y;

						// If the picker is open, hiding it undoes the earlier auto-scroll and
						// moves the handle back down by tempDistance. Otherwise the keyboard is
						// hidden, and the layout listener undoes the scroll.
						if (datePickerLayout.getVisibility() == View.VISIBLE) {
							datePickerLayout.setVisibility(View.GONE);
							m_thumbView.setVisibility(View.VISIBLE);
							m_view.scrollBy(0, tempDistance * -1);

							//reset dragHandler' position
							RelativeLayout.LayoutParams layoutParams =
									(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
							layoutParams.topMargin = layoutParams.topMargin + tempDistance;
							dragHandler.setLayoutParams(layoutParams);
						}
						else {
							keyboardManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
							accessoryView.setVisibility(View.GONE);
							m_thumbView.setVisibility(View.VISIBLE);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						m_view.setIsHandlerDragging(false);

						// tempX and tempY were updated on every MOVE, so this is only the
						// increment since the last move, not the whole drag distance.
						disX = x - tempX;
						disY = y - tempY;

						layoutParams = (RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
						layoutParams.leftMargin = (int) (layoutParams.leftMargin + disX);
						layoutParams.topMargin = (int) (layoutParams.topMargin + disY);
						dragHandler.setLayoutParams(layoutParams);

						Rect rctPDFView = new Rect();
						m_view.getGlobalVisibleRect(rctPDFView);

						// Subtracting the PDF view's top turns the raw release y into view
						// coordinates. For example, raw y 900 with the view top at 150 gives 750.
						m_view.movedEditAnnot(disX, disY, x, y-rctPDFView.top);
						break;
					case MotionEvent.ACTION_MOVE:
						// Incremental delta; the anchor is moved to the current point right after.
						disX = x - tempX;
						disY = y - tempY;

						tempX = x;
						tempY = y;

						// Cancels the jump left by an auto-scroll. With a 120 px scroll and a
						// first move of 15 px down, disY becomes 15 - 120 = -105.
						if (moveTempDistance > 0) {
							disY = disY - moveTempDistance;
							moveTempDistance = 0;
						}

						layoutParams = (RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
						layoutParams.leftMargin = (int) (layoutParams.leftMargin + disX);
						layoutParams.topMargin = (int) (layoutParams.topMargin + disY);
						dragHandler.setLayoutParams(layoutParams);

						m_view.movingEditAnnot(disX, disY);
						break;
				}

				// Returning false leaves the event to the handle's own touch handling.
				return false;
			}
		});

		accessoryView = findViewById(R.id.accessoryView);
		inputField = findViewById(R.id.editText);
		// The IME Done action commits the text with the final flag true. Type 1 is the text box,
		// as opposed to 2 for dates.
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					m_view.setEditBoxText(inputField.getText().toString(), 1, true);
				}

				return false;
			}
		});

		if (isInteractiveText) {
			inputField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Live update with the final flag false, sent on every change while typing.
					m_view.setEditBoxText(editable.toString(), 1, false);
				}
			});
		}

		datePickerLayout = findViewById(R.id.datePickerLayout);
		yearPicker = findViewById(R.id.yearWheelView);
		monthPicker = findViewById(R.id.monthWheelView);
		dayPicker = findViewById(R.id.dayWheelView);

		yearPicker.setOnYearSelectedListener(new WheelYearPicker.OnYearSelectedListener() {
			@Override
			public void onYearSelected(WheelYearPicker picker, int position, String curText) {
				// Rebuilds the date from all three wheels. Calendar is lenient, so an impossible
				// day rolls forward: day 31 with February picked in a non-leap year becomes March
				// 3, which updateDatePicker then shows.
				Calendar datetime = Calendar.getInstance();
				datetime.set(Calendar.YEAR, yearPicker.getCurrentYear());
				datetime.set(Calendar.MONTH, monthPicker.getCurrentMonth());
				datetime.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentDay());
				updateDatePicker(datetime);

				// The date box text is written in MM/dd/yyyy, the same pattern OnAnnotEditBox
				// later parses to recognize it.
				m_view.setEditBoxText(dateFormatter.format(datetime.getTime()), 2, false);
			}
		});

		monthPicker.setOnMonthSelectedListener(new WheelMonthPicker.OnMonthSelectedListener() {
			@Override
			public void onMonthSelected(WheelMonthPicker picker, int position, String curText) {
				Calendar datetime = Calendar.getInstance();
				datetime.set(Calendar.YEAR, yearPicker.getCurrentYear());
				datetime.set(Calendar.MONTH, monthPicker.getCurrentMonth());
				datetime.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentDay());
				updateDatePicker(datetime);

				m_view.setEditBoxText(dateFormatter.format(datetime.getTime()), 2, false);
			}
		});

		dayPicker.setOnDaySelectedListener(new WheelDayPicker.OnDaySelectedListener() {
			@Override
			public void onDaySelected(WheelDayPicker picker, int position, String curText) {
				Calendar datetime = Calendar.getInstance();
				datetime.set(Calendar.YEAR, yearPicker.getCurrentYear());
				datetime.set(Calendar.MONTH, monthPicker.getCurrentMonth());
				datetime.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentDay());
				updateDatePicker(datetime);

				m_view.setEditBoxText(dateFormatter.format(datetime.getTime()), 2, false);
			}
		});

		// The wheels start on today's date.
		updateDatePicker(Calendar.getInstance());

		activityRoot = findViewById(R.id.activity_qspdf_edit);
		// Detects keyboard open and close from layout changes. When the keyboard opens, the view
		// scrolls so the edit box stays visible; when it closes, that scroll is undone and the
		// handle is moved back.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect visibleFrame = new Rect();
			private boolean wasOpend = false;
			private final int visibleThreshold = (int)Math.round(Utils.dpToPx(getApplicationContext(), KEYBOARD_VISIBLE_THRESHOLD_DP));

			@Override
			public void onGlobalLayout() {
				activityRoot.getWindowVisibleDisplayFrame(visibleFrame);

				// Root height minus visible frame height is the area covered by the keyboard or
				// system bars.
				int hiddenPanelHeight = activityRoot.getRootView().getHeight() - visibleFrame.height();
				boolean isOpened = (hiddenPanelHeight > visibleThreshold);

				// Layout callbacks fire often. Only an open/closed transition acts, so the scroll
				// is applied and undone exactly once each time.
				if (isOpened == wasOpend) {
					return;
				}

				wasOpend = isOpened;

				if (isOpened) {
					Rect rctPDFView = new Rect();
					m_view.getGlobalVisibleRect(rctPDFView);

					if (tempEditboxYPos > rctPDFView.height()) {
						// The scroll is the overflow plus 10 px. With a visible height of 900 and
						// a box y of 1000, tempDistance is 110, and the handle moves up by 110 as
						// well.
						tempDistance = (int)tempEditboxYPos - rctPDFView.height() + 10;
						moveTempDistance = tempDistance;
						m_view.scrollBy(0, tempDistance);

						//reset dragHandler' position
						RelativeLayout.LayoutParams layoutParams =
								(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
						layoutParams.topMargin -= tempDistance;
						dragHandler.setLayoutParams(layoutParams);
					}
					else {
						// Zero makes the close branch scroll by nothing.
						tempDistance = 0;
					}
				}
				else {
					// Undoes whatever the open branch applied: tempDistance is either the overflow
					// or 0.
					m_view.scrollBy(0, tempDistance * -1);

					//reset dragHandler' position
					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
					layoutParams.topMargin += tempDistance;
					dragHandler.setLayoutParams(layoutParams);
				}
			}
		};
		// The listener is kept in a field so onDestroy can remove the same instance.
		activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		m_doc = new Document();
		// Opens with an empty password. The integer result is mapped to a message in
		// ProcessOpenResult.
		int res = m_doc.Open(pdfFilePath, "");
		// Each document gets its own cache file, named from the static counter, which is then
		// advanced.
		m_doc.SetCache(String.format("%s/temp%08x.dat",Global.tmp_path, m_tmp_index));
		m_tmp_index++;
		m_doc.SetFontDel(m_font_del);
		// Only a result of 0 goes on to OpenTask. Every other code closes the document and
		// finishes.
		ProcessOpenResult(res);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered on every resume so that saveBlock's callback reaches this instance. onDestroy
		// clears it again.
		QliqSign.getInstance().setArchivePathResponseListener(this);

		// m_doc is null after onSaveInstanceState handed it to the bundle, so the document is
		// taken back from the view.
		if (m_doc == null) {
			m_doc = m_view.PDFGetDoc();
		}
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();

		// The listener removal method was renamed at API 16; the old name is used below that
		// level.
		if (activityRoot != null && Build.VERSION.SDK_INT >= 16)
			activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
		else if (activityRoot != null)
			activityRoot.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);

		// The view is closed before the document it renders. A document already moved into the
		// bundle is null here and is not closed.
		if( m_doc != null ) {
			m_view.PDFClose();
			m_doc.Close();
			m_doc = null;
		}
		// Removes temporary files in Global.tmp_path, including cache files made through the
		// counter.
		Global.RemoveTmp();

		QliqSign.getInstance().setArchivePathResponseListener(null);
	}

	/**
	 * The scroll position is always saved. The document is moved into the bundle only when
	 * need_save_doc is set, and m_doc is set to null so onDestroy leaves it open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		m_view.BundleSavePos(outState);

		if (need_save_doc && m_doc != null) {
			Document.BundleSave(outState, m_doc);
			m_doc = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores only when m_doc was given to the bundle. It reopens the view and the thumbnails
		// and marks later saves to bundle the document again.
		if (m_doc == null) {
			m_doc = Document.BundleRestore(savedInstanceState);
			m_view.PDFOpen(m_doc, this);
			m_thumbView.thumbOpen(m_view.PDFGetDoc(), new PDFViewThumb.PDFThumbListener(){
				public void OnPageClicked(int page_no) {
					m_view.PDFGotoPage(page_no);
				}
			}, false );
			need_save_doc = true;
		}
		// Scroll position is restored in every case, after any document reopen.
		m_view.BundleRestorePos(savedInstanceState);
	}

	/**
	 * At onCreate time the count is still 0, so in practice this only finds the bar views and
	 * wires prev and next. The label reads index/count, with prev hidden at 0 and next hidden at
	 * count.
	 */
	private void setupNavigationToolBar() {
		navigationBarLayout = findViewById(R.id.navigationBarLayout);

		phCountLabel = findViewById(R.id.phCountLabel);

		phPrevBtn = findViewById(R.id.prevPhBtn);
		phNextBtn = findViewById(R.id.nextPhBtn);

		phPrevBtn.setOnClickListener(this);
		phNextBtn.setOnClickListener(this);

		if (m_placeholderCount > 0) {
			navigationBarLayout.setVisibility(View.VISIBLE);

			phCountLabel.setText(m_placeholderIndex + "/" + m_placeholderCount);
			if (m_placeholderIndex == 0) {
				phPrevBtn.setVisibility(View.INVISIBLE);
			}
			else if (m_placeholderIndex > 0 && m_placeholderIndex < m_placeholderCount) {
				phPrevBtn.setVisibility(View.VISIBLE);
				phNextBtn.setVisibility(View.VISIBLE);
			}
			else if (m_placeholderIndex == m_placeholderCount) {
				phNextBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Finds the seven tool buttons and routes them all to onClick.
	 */
	private void setupMainEditToolBar() {
		editToolBar = findViewById(R.id.editToolBar);

		textToolBtn = findViewById(R.id.textToolBtn);
		drawToolBtn = findViewById(R.id.drawToolBtn);
		checkToolBtn = findViewById(R.id.checkToolBtn);
		circleToolBtn = findViewById(R.id.circleToolBtn);
		initialToolBtn = findViewById(R.id.initialToolBtn);
		signToolBtn = findViewById(R.id.signToolBtn);
		dateToolBtn = findViewById(R.id.dateToolBtn);

		textToolBtn.setOnClickListener(this);
		drawToolBtn.setOnClickListener(this);
		checkToolBtn.setOnClickListener(this);
		circleToolBtn.setOnClickListener(this);
		initialToolBtn.setOnClickListener(this);
		signToolBtn.setOnClickListener(this);
		dateToolBtn.setOnClickListener(this);
	}

	/**
	 * Finds and wires every sub-toolbar. When fillSignType is above 0, it also reveals each owner
	 * chip and fills it from selUserInfo.
	 */
	private void setupSubEditToolBars() {
		//text
		textToolBar	= findViewById(R.id.textToolBar);
		
		textDelBtn = findViewById(R.id.textDelBtn);
		textUpBtn = findViewById(R.id.textUpBtn);
		textDownBtn = findViewById(R.id.textDownBtn);

		textColorBtn = findViewById(R.id.textColorBtn);

		textDoneBtn = findViewById(R.id.textDoneBtn);

		textDelBtn.setOnClickListener(this);
		textUpBtn.setOnClickListener(this);
		textDownBtn.setOnClickListener(this);

		textColorBtn.setOnClickListener(this);

		textDoneBtn.setOnClickListener(this);
		
		// user info toolbar
		if (fillSignType > 0) {
			userInfoView1 = findViewById(R.id.userInfoView1);
			userImgView1 = findViewById(R.id.userImgView1);
			userNameView1 = findViewById(R.id.userNameView1);

			userInfoView1.setOnClickListener(this);
			userInfoView1.setVisibility(View.VISIBLE);

			if (selUserInfo != null) {
				loadAvatarImage(userImgView1);

				// Mode 1 starts with the owner selected and mode 2 with another contact, so "(Me)"
				// is added only in mode 1.
				if (fillSignType == 1)
					userNameView1.setText(selUserInfo.initials + " (Me)");
				else
					userNameView1.setText(selUserInfo.initials);
			}
		}
		
		//draw
		drawToolBar	= findViewById(R.id.drawToolBar);
		
		drawNewBtn = findViewById(R.id.drawNewBtn);
		
		drawDelBtn = findViewById(R.id.drawDelBtn);
		drawUpBtn = findViewById(R.id.drawUpBtn);
		drawDownBtn = findViewById(R.id.drawDownBtn);

		drawColorBtn = findViewById(R.id.drawColorBtn);

		drawThicknessBtn = findViewById(R.id.drawThicknessBtn);

		drawDoneBtn = findViewById(R.id.drawDoneBtn);

		drawNewBtn.setOnClickListener(this);
		drawDelBtn.setOnClickListener(this);
		drawUpBtn.setOnClickListener(this);
		drawDownBtn.setOnClickListener(this);
		drawColorBtn.setOnClickListener(this);
		drawThicknessBtn.setOnClickListener(this);
		drawDoneBtn.setOnClickListener(this);
		
		//check
		checkToolBar = findViewById(R.id.checkToolBar);

		checkDelBtn = findViewById(R.id.checkDelBtn);
		checkUpBtn = findViewById(R.id.checkUpBtn);
		checkDownBtn = findViewById(R.id.checkDownBtn);

		checkColorBtn = findViewById(R.id.checkColorBtn);

		checkDoneBtn = findViewById(R.id.checkDoneBtn);
		
		checkDelBtn.setOnClickListener(this);
		checkUpBtn.setOnClickListener(this);
		checkDownBtn.setOnClickListener(this);

		checkColorBtn.setOnClickListener(this);

		checkDoneBtn.setOnClickListener(this);

		if (fillSignType > 0) {
			userInfoView5 = (LinearLayout)findViewById(R.id.userInfoView5);
			userImgView5 = (CircleImageView)findViewById(R.id.userImgView5);
			userNameView5 = (TextView)findViewById(R.id.userNameView5);

			userInfoView5.setOnClickListener(this);
			userInfoView5.setVisibility(View.VISIBLE);

			if (selUserInfo != null) {
				loadAvatarImage(userImgView5);

				if (fillSignType == 1)
					userNameView5.setText(selUserInfo.initials + " (Me)");
				else
					userNameView5.setText(selUserInfo.initials);
			}
		}
		
		//circle
		circleToolBar = findViewById(R.id.circleToolBar);
		
		circleDelBtn = findViewById(R.id.circleDelBtn);
		circleUpBtn = findViewById(R.id.circleUpBtn);
		circleDownBtn = findViewById(R.id.circleDownBtn);
		
		circleColorBtn = findViewById(R.id.circleColorBtn);
		
		circleDoneBtn = findViewById(R.id.circleDoneBtn);
		
		circleDelBtn.setOnClickListener(this);
		circleUpBtn.setOnClickListener(this);
		circleDownBtn.setOnClickListener(this);
		
		circleColorBtn.setOnClickListener(this);
		
		circleDoneBtn.setOnClickListener(this);
		
		//initial
		initialToolBar = findViewById(R.id.initialToolBar);
		
		initialDelBtn = findViewById(R.id.initialDelBtn);
		initialUpBtn = findViewById(R.id.initialUpBtn);
		initialDownBtn = findViewById(R.id.initialDownBtn);
		
		initialDoneBtn = findViewById(R.id.initialDoneBtn);
		
		initialDelBtn.setOnClickListener(this);
		initialUpBtn.setOnClickListener(this);
		initialDownBtn.setOnClickListener(this);
		
		initialDoneBtn.setOnClickListener(this);

		if (fillSignType > 0) {
			userInfoView3 = (LinearLayout)findViewById(R.id.userInfoView3);
			userImgView3 = (CircleImageView)findViewById(R.id.userImgView3);
			userNameView3 = (TextView)findViewById(R.id.userNameView3);

			userInfoView3.setOnClickListener(this);
			userInfoView3.setVisibility(View.VISIBLE);

			if (selUserInfo != null) {
				loadAvatarImage(userImgView3);

				if (fillSignType == 1)
					userNameView3.setText(selUserInfo.initials + " (Me)");
				else
					userNameView3.setText(selUserInfo.initials);
			}
		}
		
		//sign
		signToolBar = findViewById(R.id.signToolBar);
		
		signDelBtn = findViewById(R.id.signDelBtn);
		signUpBtn = findViewById(R.id.signUpBtn);
		signDownBtn = findViewById(R.id.signDownBtn);
		
		signDoneBtn = findViewById(R.id.signDoneBtn);
		
		signDelBtn.setOnClickListener(this);
		signUpBtn.setOnClickListener(this);
		signDownBtn.setOnClickListener(this);
		
		signDoneBtn.setOnClickListener(this);

		if (fillSignType > 0) {
			userInfoView4 = (LinearLayout)findViewById(R.id.userInfoView4);
			userImgView4 = (CircleImageView)findViewById(R.id.userImgView4);
			userNameView4 = (TextView)findViewById(R.id.userNameView4);

			userInfoView4.setOnClickListener(this);
			userInfoView4.setVisibility(View.VISIBLE);

			if (selUserInfo != null) {
				loadAvatarImage(userImgView4);

				if (fillSignType == 1)
					userNameView4.setText(selUserInfo.initials + " (Me)");
				else
					userNameView4.setText(selUserInfo.initials);
			}
		}
		
		//date
		dateToolBar = findViewById(R.id.dateToolBar);

		dateDelBtn = findViewById(R.id.dateDelBtn);
		dateUpBtn = findViewById(R.id.dateUpBtn);
		dateDownBtn = findViewById(R.id.dateDownBtn);

		dateColorBtn = findViewById(R.id.dateColorBtn);

		dateDoneBtn = findViewById(R.id.dateDoneBtn);

		dateDelBtn.setOnClickListener(this);
		dateUpBtn.setOnClickListener(this);
		dateDownBtn.setOnClickListener(this);

		dateColorBtn.setOnClickListener(this);

		dateDoneBtn.setOnClickListener(this);

		if (fillSignType > 0) {
			userInfoView2 = (LinearLayout)findViewById(R.id.userInfoView2);
			userImgView2 = (CircleImageView)findViewById(R.id.userImgView2);
			userNameView2 = (TextView)findViewById(R.id.userNameView2);

			userInfoView2.setOnClickListener(this);
			userInfoView2.setVisibility(View.VISIBLE);

			if (selUserInfo != null) {
				loadAvatarImage(userImgView2);

				if (fillSignType == 1)
					userNameView2.setText(selUserInfo.initials + " (Me)");
				else
					userNameView2.setText(selUserInfo.initials);
			}
		}
	}
	
	/**
	 * Six palette buttons. Each passes its color to chooseColor, which applies it to the selected
	 * annotation type.
	 */
	private void setupColorToolBar() {
		colorItemsLayout = findViewById(R.id.colorItemsLayout);
		
		blackColorBtn = findViewById(R.id.blackColorBtn);
		whiteColorBtn = findViewById(R.id.whiteColorBtn);
		redColorBtn = findViewById(R.id.redColorBtn);
		greenColorBtn = findViewById(R.id.greenColorBtn);
		blueColorBtn = findViewById(R.id.blueColorBtn);
		yellowColorBtn = findViewById(R.id.yellowColorBtn);
		
		blackColorBtn.setOnClickListener(this);
		whiteColorBtn.setOnClickListener(this);
		redColorBtn.setOnClickListener(this);
		greenColorBtn.setOnClickListener(this);
		blueColorBtn.setOnClickListener(this);
		yellowColorBtn.setOnClickListener(this);
	}
	
	private void setupThicknessToolBar() {
		thicknessItemsLayout = findViewById(R.id.thicknessItemsLayout);

		sizeBtn1 = findViewById(R.id.sizeBtn1);
		sizeBtn2 = (TextView)findViewById(R.id.sizeBtn2);
		sizeBtn3 = (TextView)findViewById(R.id.sizeBtn3);

		// The middle thickness is highlighted to match the default ink width of 2.
		sizeBtn2.setBackgroundColor(0xffd3d3d3);

		sizeBtn1.setOnClickListener(this);
		sizeBtn2.setOnClickListener(this);
		sizeBtn3.setOnClickListener(this);
	}

    /**
     * Ends the editor after a failed open: closes the half-opened document, shows the reason
     * briefly, and finishes.
     */
    private void onFail(String reason)
    {
    	m_doc.Close();
    	m_doc = null;
		Toast toast = Toast.makeText(this, reason, Toast.LENGTH_SHORT);
		toast.show();
    	finish();
    }
	/**
	 * Maps Document.Open codes to user messages. Any code not listed falls to "Unknown Error".
	 */
	private final void ProcessOpenResult(int res) {
        switch ( res ) {
        case 0:
                // false means the opened document is not bundled on state save until a restore
                // sets need_save_doc.
                new OpenTask(false).execute();
                break;
        case -10:
                onFail("Open Failed: Access denied or Invalid path");
                break;
        case -2:
                onFail("Open Failed: Unknown Encryption");
                break;
        case -1:
                onFail("Open Failed: Invalid Password");
                break;
        case -3:
                onFail("Open Failed: Damaged or Invalid PDF file");
                break;
        default:
                onFail("Open Failed: Unknown Error");
        }
	}

	@Override
	public void selectedArchivePath(String   path) {
		if (path != null) {
            pdfFilePath = path;

            Intent data = new Intent();
            data.putExtra("pdfFileName", pdfFilePath);
			setResult(RESULT_OK, data);

			finish();
		}
	}

	@Override
	public void OnPDFPageModified(int pageno) {
		m_modified = true;
	}

	@Override
	public void OnPDFPageChanged(int pageno) {
		m_thumbView.thumbGotoPage(pageno);
	}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float x, float y) {
		return false;
	}

	@Override
	public void OnPDFBlankTapped(float x, float y) {
		if (m_bEditText) {//text or date
			if ((fillSignType == 0) ||
					(fillSignType == 1 && myUserInfo.key.equals(selUserInfo.key))) {

				// Remembered so the keyboard or picker logic can scroll this box into view.
				tempEditboxYPos =  y;

				if (m_bDate) {
					m_selAnnotType = 7;

					showDateToolBar();

					m_view.addAnnotDateText(x, y);
				} else {
					m_selAnnotType = 1;

					showTextToolBar();

					m_view.addAnnotEditText(x, y);
				}
			}
			else {
				// Placeholder kinds passed to m_view: 2 for date, 1 for text. m_selAnnotType
				// records 9 or 8.
				if (m_bDate) {
					m_selAnnotType = 9;
					addPlaceholderAnnot(x, y, 2, R.drawable.date_icon);
				}
				else {
					m_selAnnotType = 8;
					addPlaceholderAnnot(x, y, 1, R.drawable.text_icon);
				}
			}
		}
		else if (m_bCheck) {//checkbox
			if ((fillSignType == 0) ||
					(fillSignType == 1 && myUserInfo.key.equals(selUserInfo.key))) {
				m_selAnnotType = 3;

				// The check icon is tinted to the current check color. The tinted copy is recycled
				// as soon as addAnnotCheck returns.
				Bitmap checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
				Bitmap finalImgCheck = makeFinalImage(checkIcon, Global.checkColor);
				m_view.addAnnotCheck(x, y, finalImgCheck);
				finalImgCheck.recycle();

				showCheckToolBar();
			}
			else {
				m_selAnnotType = 12;
				addPlaceholderAnnot(x, y, 5, R.drawable.check_icon);
			}
		}
		else if (m_bCircle) {//circle
			// Circles skip the owner test, so they are always drawn directly, even while another
			// contact is selected.
			m_selAnnotType = 4;
			
			Bitmap circleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.circle_icon);
			Bitmap finalImgCircle = makeFinalImage(circleIcon, Global.circleColor);
			m_view.addAnnotCircle(x, y, finalImgCircle);
			finalImgCircle.recycle();
			showCircleToolBar();
		}
		else if (m_bInitial) {//initial
			if ((fillSignType == 0) ||
					(fillSignType == 1 && myUserInfo.key.equals(selUserInfo.key))) {
				m_selAnnotType = 5;

				// Saved because the initials image comes back later in onActivityResult and is
				// placed at this point.
				m_signatureX = x;
				m_signatureY = y;

				Intent initialIntent = new Intent(this, SignatureViewActivity.class);
				initialIntent.putExtra("type", 1);
				// type 1 asks SignatureViewActivity for initials; type 2, used for signatures,
				// asks for a full signature.
				startActivityForResult(initialIntent, REQUEST_INITIAL_ACTIVITY);

				// The toolbar switches immediately, before the captured image arrives.
				showInitialToolBar();
			}
			else {
				m_selAnnotType = 10;
				addPlaceholderAnnot(x, y, 3, R.drawable.signature_icon);
			}
		}
		else if (m_bSign) {//signature
			if ((fillSignType == 0) ||
					(fillSignType == 1 && myUserInfo.key.equals(selUserInfo.key))) {
				m_selAnnotType = 6;

				m_signatureX = x;
				m_signatureY = y;

				Intent signatureIntent = new Intent(this, SignatureViewActivity.class);
				signatureIntent.putExtra("type", 2);
				startActivityForResult(signatureIntent, REQUEST_SIGNATURE_ACTIVITY);

				showSignToolBar();
			}
			else {
				m_selAnnotType = 11;
				addPlaceholderAnnot(x, y, 4, R.drawable.signature_icon);
			}
		}
	}
	
	@Override
	public void OnPDFAnnotTapped(VPage page, Page.Annotation annot, float x, float y) {
		if( page != null && annot != null ) {
			String popup_subject = annot.GetPopupSubject();
			if ("draw".equals(popup_subject)) {
				m_selAnnotType = 2;
				
				// The stored stroke is in scaled units, so it is divided by the zoom and rounded
				// up. A width of 5 at scale 2 gives 2.5, which becomes 3.
				Global.inkWidth = (float) Math.ceil( (annot.GetStrokeWidth() / m_view.getScale()) );
				Global.inkColor = annot.GetStrokeColor();

				drawColorBtn.setFillColor(Global.inkColor);
				
				showDrawToolBar();
			}
			else if ("check".equals(popup_subject)) {
				m_selAnnotType = 3;

				// Check and circle annotations keep their color as a decimal integer string in the
				// popup text.
				Global.checkColor = Integer.parseInt(annot.GetPopupText());

				checkColorBtn.setFillColor(Global.checkColor);

				showCheckToolBar();
			}
			else if ("circle".equals(popup_subject)) {
				m_selAnnotType = 4;
				
				Global.circleColor = Integer.parseInt(annot.GetPopupText());
				
				circleColorBtn.setFillColor(Global.circleColor);
				
				showCircleToolBar();
			}
			else if ("initial".equals(popup_subject)) {
				m_selAnnotType = 5;
				
				showInitialToolBar();
			}
			else if ("signature".equals(popup_subject)) {
				m_selAnnotType = 6;
				
				showSignToolBar();
			}
			else if ("edit_placeholder".equals(popup_subject)) {
				m_selAnnotType = 8;

				String fieldOwnerKey = annot.GetPopupText();
				// The popup text holds the owner key. A match means the user is filling their own
				// field, so the placeholder is removed and an editable box is added at the same
				// point.
				if (myUserInfo.key.equals(fieldOwnerKey)) {
					m_view.PDFRemoveAnnot();

					// Both counters go down together. updateNavigationToolBar clamps a negative
					// index to 0 and hides the bar when the count reaches 0.
					m_placeholderCount--;
					m_placeholderIndex--;

					updateNavigationToolBar();

					tempEditboxYPos =  y;

					m_selAnnotType = 1;

					m_view.addAnnotEditText(x, y);
				}
				else if (fillSignType > 0) {
					for (int i = 0 ; i < otherContacts.size() ; i++) {
						QliqSignUser otherUser = otherContacts.get(i);
						if (otherUser.key.equals(fieldOwnerKey)) {
							loadAvatarImage(userImgView1, avatarImgViewWidth, otherUser.avatarUrl);

							userNameView1.setText(otherUser.initials);
							break;
						}
					}
				}

				// The text toolbar is shown in both branches, so delete and done act on this
				// field.
				showTextToolBar();
			}
			else if ("date_placeholder".equals(popup_subject)) {
				m_selAnnotType = 9;

				String fieldOwnerKey = annot.GetPopupText();
				if (myUserInfo.key.equals(fieldOwnerKey)) {
					m_view.PDFRemoveAnnot();

					m_placeholderCount--;
					m_placeholderIndex--;

					updateNavigationToolBar();

					tempEditboxYPos =  y;

					m_selAnnotType = 7;

					m_view.addAnnotDateText(x, y);
				}
				else if (fillSignType > 0) {
					for (int i = 0 ; i < otherContacts.size() ; i++) {
						QliqSignUser otherUser = otherContacts.get(i);
						if (otherUser.key.equals(fieldOwnerKey)) {
							loadAvatarImage(userImgView2, avatarImgViewWidth, otherUser.avatarUrl);

							userNameView2.setText(otherUser.initials);
							break;
						}
					}
				}

				showDateToolBar();
			}
			else if ("sign_placeholder".equals(popup_subject)) {
				m_selAnnotType = 11;

				String fieldOwnerKey = annot.GetPopupText();
				if (myUserInfo.key.equals(fieldOwnerKey)) {
					m_view.PDFRemoveAnnot();

					m_placeholderCount--;
					m_placeholderIndex--;

					updateNavigationToolBar();

					// The type is switched to 6 before launch, so onActivityResult, which removes
					// a placeholder only for type 11, does not remove a second annotation.
					m_selAnnotType = 6;

					m_signatureX = x;
					m_signatureY = y;

					Intent signatureIntent = new Intent(this, SignatureViewActivity.class);
					signatureIntent.putExtra("type", 2);
					startActivityForResult(signatureIntent, REQUEST_SIGNATURE_ACTIVITY);
				}
				else if (fillSignType > 0) {
					for (int i = 0 ; i < otherContacts.size() ; i++) {
						QliqSignUser otherUser = otherContacts.get(i);
						if (otherUser.key.equals(fieldOwnerKey)) {
							loadAvatarImage(userImgView4, avatarImgViewWidth, otherUser.avatarUrl);

							userNameView4.setText(otherUser.initials);
							break;
						}
					}
				}

				showSignToolBar();
			}
			else if ("initial_placeholder".equals(popup_subject)) {
				m_selAnnotType = 10;

				String fieldOwnerKey = annot.GetPopupText();
				if (myUserInfo.key.equals(fieldOwnerKey)) {
					m_view.PDFRemoveAnnot();

					m_placeholderCount--;
					m_placeholderIndex--;

					updateNavigationToolBar();

					// The placeholder is already removed above. Setting 5 keeps onActivityResult's
					// type 10 removal from running again.
					m_selAnnotType = 5;

					m_signatureX = x;
					m_signatureY = y;

					Intent initialIntent = new Intent(this, SignatureViewActivity.class);
					initialIntent.putExtra("type", 1);
					startActivityForResult(initialIntent, REQUEST_INITIAL_ACTIVITY);
				}
				else if (fillSignType > 0) {
					for (int i = 0 ; i < otherContacts.size() ; i++) {
						QliqSignUser otherUser = otherContacts.get(i);
						if (otherUser.key.equals(fieldOwnerKey)) {
							loadAvatarImage(userImgView3, avatarImgViewWidth, otherUser.avatarUrl);

							userNameView3.setText(otherUser.initials);
							break;
						}
					}
				}

				showInitialToolBar();
			}
			else if ("check_placeholder".equals(popup_subject)) {
				m_selAnnotType = 12;

				String fieldOwnerKey = annot.GetPopupText();
				if (myUserInfo.key.equals(fieldOwnerKey)) {
					m_view.PDFRemoveAnnot();

					m_placeholderCount--;
					m_placeholderIndex--;

					updateNavigationToolBar();

					// A check needs no input, so the owner's check placeholder becomes a tinted
					// check at once.
					m_selAnnotType = 3;

					Bitmap checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
					Bitmap finalImgCheck = makeFinalImage(checkIcon, Global.checkColor);
					m_view.addAnnotCheck(x, y, finalImgCheck);
					finalImgCheck.recycle();
				}
				else if (fillSignType > 0) {
					for (int i = 0 ; i < otherContacts.size() ; i++) {
						QliqSignUser otherUser = otherContacts.get(i);
						if (otherUser.key.equals(fieldOwnerKey)) {
							loadAvatarImage(userImgView5, avatarImgViewWidth, otherUser.avatarUrl);

							userNameView5.setText(otherUser.initials);
							break;
						}
					}
				}

				showCheckToolBar();
			}
		}
		else {
			//when touching on empty page, all of annotations will be deselected.
			if (page == null && annot == null) {
				colorItemsLayout.setVisibility(View.GONE);
				thicknessItemsLayout.setVisibility(View.GONE);
				
				if (accessoryView.getVisibility() == View.VISIBLE) {
					keyboardManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
					accessoryView.setVisibility(View.GONE);
					m_thumbView.setVisibility(View.VISIBLE);
				}

				if (datePickerLayout.getVisibility() == View.VISIBLE) {
					datePickerLayout.setVisibility(View.GONE);
					m_thumbView.setVisibility(View.VISIBLE);
					// Undoes the picker's auto-scroll. The handle is hidden just below, so its
					// margin is not restored here.
					m_view.scrollBy(0, tempDistance * -1);
				}

				dragHandler.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rendering, search, selection, media, zoom and long-press callbacks are left empty. The
	 * editor reacts only to taps, edit-box activation, page changes and modifications.
	 */
	@Override
	public void onPDFCacheRendered(int pageno) {

	}

	@Override
	public void onPDFPageRendered(int pageno) {

	}

	@Override
	public void onPDFPageDisplayed(Canvas canvas, VPage vpage) {

	}

	@Override
	public void onPDFSearchFinished(boolean found) {

	}

	@Override
	public void OnPDFLongPressed(PDFLayout pdfLayout, float x, float y) {
	}

	@Override
	public void OnPDFSelectEnd(String text) {

	}

	@Override
	public void OnPDFOpenURI(String uri) {

	}

	@Override
	public void OnPDFOpenJS(String js) {

	}

	@Override
	public void OnPDFOpenMovie(String path) {

	}

	@Override
	public void OnPDFOpen3D(String path) {

	}

	@Override
	public void OnPDFOpenSound(int[] ms, String path) {

	}

	@Override
	public void OnPDFOpenAttachment(String path) {

	}

	@Override
	public void OnAnnotEditBox(String cur_text, int color, float x, float y) {
		Date date = null;

		// A parse failure leaves date null, which selects text mode. parse(String) only has to
		// match from the start, so text beginning with a valid date also counts as a date.
		try {
			date = dateFormatter.parse(cur_text);
		} catch (ParseException e) {
		}

		tempEditboxYPos = y;

		dragHandler.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
		// Moves from page to screen position: y 600 with scroll 200 and a 75 px handle gives a top
		// margin of 325.
		layoutParams.topMargin = (int)y - m_view.getScrollY() - dragHandlerHeight;
		layoutParams.leftMargin = (int)x - dragHandlerHeight;
		dragHandler.setLayoutParams(layoutParams);

		if (date != null) {
			m_selAnnotType = 7;

			showDateToolBar();
			
			Global.dateColor = color;
			dateColorBtn.setFillColor(color);

			Calendar dateTime = Calendar.getInstance();
			dateTime.setTime(date);
			// The wheels are synced to the box's stored date before the picker appears.
			updateDatePicker(dateTime);
			yearPicker.setYear(dateTime.get(Calendar.YEAR));

			Rect rctPDFView = new Rect();
			m_view.getGlobalVisibleRect(rctPDFView);

			datePickerLayout.setVisibility(View.VISIBLE);
			m_thumbView.setVisibility(View.GONE);

			// The picker covers about 150 dp, so the box must end above the visible height minus
			// that. With a height of 1000 px and 150 dp at 450 px, the threshold is 550; a box y
			// of 700 scrolls by 160.
			if (tempEditboxYPos > (double)rctPDFView.height() - Utils.dpToPx(getApplicationContext(), 150)) {
				tempDistance = (int)(tempEditboxYPos - ((double)rctPDFView.height() - Utils.dpToPx(getApplicationContext(), 150))) + 10;
				moveTempDistance = tempDistance;
				m_view.scrollBy(0, tempDistance);
				
				//reset dragHandler' position
				RelativeLayout.LayoutParams layoutParams1 =
						(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
				layoutParams1.topMargin = layoutParams1.topMargin - tempDistance;
				dragHandler.setLayoutParams(layoutParams1);
			}
			else {
				tempDistance = 0;
			}
		}
		else {
			m_selAnnotType = 1;

			showTextToolBar();

			Global.textColor = color;
			textColorBtn.setFillColor(color);

			// Text mode loads the current text into the accessory field, puts the cursor at the
			// end and opens the keyboard. The layout listener then scrolls the box into view.
			accessoryView.setVisibility(View.VISIBLE);
			inputField.setText(cur_text);

			inputField.requestFocus();
			inputField.setSelection(cur_text.length(), cur_text.length());

			keyboardManager.showSoftInput(inputField, 0);
			m_thumbView.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateDragHandlerPosition(float x, float y) {
		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) dragHandler.getLayoutParams();
		if (tempDistance == 0)
			layoutParams.topMargin = (int)y - m_view.getScrollY() - dragHandlerHeight;

		layoutParams.leftMargin = (int)x - dragHandlerHeight;

		dragHandler.setLayoutParams(layoutParams);
	}

	@Override
	public void OnPDFZoomStart() {

	}

	@Override
	public void OnPDFZoomEnd() {

	}

	/**
	 * Tints an icon: each pixel with any opacity keeps its alpha and takes the RGB of color. Fully
	 * transparent pixels stay clear. For example, a pixel with alpha 128 tinted blue becomes (128,
	 * 0, 0, 255). src is recycled, so callers must not use it afterwards.
	 */
	public Bitmap makeFinalImage(Bitmap src, int color) {
		int[] allpixels = new int[ src.getHeight() * src.getWidth()];
		src.getPixels(allpixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

		for (int i = 0; i < allpixels.length; i++) {
			if (Color.alpha(allpixels[i]) != 0) {
				allpixels[i] = Color.argb(Color.alpha(allpixels[i]), Color.red(color), Color.green(color), Color.blue(color));
			}
		}

		// The new bitmap always uses ARGB_8888, whatever the source config.
		Bitmap bmp = Bitmap.createBitmap(allpixels, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

		src.recycle();

		return bmp;
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			// Leaving discards edits; RESULT_CANCELED is set only after the user confirms.
			new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage("Are you sure?\nYou will lose all your edits.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
		else if (v == doneBtn) {
			// The document is saved to its file before saveBlock runs. The result comes back
			// through selectedArchivePath.
			m_doc.Save();
			QliqSign.getInstance().saveBlock(this, pdfFilePath, isExistingPDF);
		}
		else if (v == textToolBtn) {
			// Pressing text while text is active turns it off. Pressing it while the date tool is
			// active, where m_bEditText is also set, switches to text instead.
			if (m_bEditText && !m_bDate) {
				m_bEditText = false;

				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 1;
				m_bEditText = true;
				m_bDraw = false;
				m_bDate = false;
				m_bCheck = false;
				m_bCircle = false;
				m_bInitial = false;
				m_bSign = false;

				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);

				textToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = textToolBtn;

				// Each activation resets the text color to blue and shows it on the chip.
				Global.textColor = Color.BLUE;
				textColorBtn.setFillColor(Global.textColor);

				showTextToolBar();

				// Refreshes the text chip with the current owner, because the chooser may have
				// changed it from another toolbar.
				if (selUserInfo != null) {
					loadAvatarImage(userImgView1);

					if ((fillSignType == 1) &&
							myUserInfo.key.equals(selUserInfo.key))
						userNameView1.setText(selUserInfo.initials + " (Me)");
					else
						userNameView1.setText(selUserInfo.initials);
				}
			}
		}
		else if (v == drawToolBtn) {
			if (m_bDraw) {
				m_bDraw = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
				
				// PDFSetInk(2) is issued when ink drawing is turned off here, and PDFSetInk(0)
				// when it starts below.
				m_view.PDFSetInk(2);
			}
			else {
				m_selAnnotType = 2;
				m_bDraw = true;
				m_bEditText = false;
				m_bDate = false;
				m_bCheck = false;
				m_bCircle = false;
				m_bInitial = false;
				m_bSign = false;

				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);

				drawToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = drawToolBtn;

				// Each activation restarts with width 2 and blue, matching the default thickness
				// highlight.
				Global.inkWidth = 2.0f;
				Global.inkColor = Color.BLUE;

				drawColorBtn.setFillColor(Global.inkColor);
				
				m_view.PDFSetInk(0);

				showDrawToolBar();
			}
		}
		else if (v == checkToolBtn) {
			if (m_bCheck) {
				m_bCheck = false;

				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 3;

				m_bCheck = true;
				m_bEditText = false;
				m_bDraw = false;
				m_bDate = false;
				m_bCircle = false;
				m_bInitial = false;
				m_bSign = false;

				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);

				checkToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = checkToolBtn;

				Global.checkColor = Color.BLUE;

				checkColorBtn.setFillColor(Global.checkColor);

				if (selUserInfo != null) {
					loadAvatarImage(userImgView5);

					if ((fillSignType == 1) &&
							myUserInfo.key.equals(selUserInfo.key))
						userNameView5.setText(selUserInfo.initials + " (Me)");
					else
						userNameView5.setText(selUserInfo.initials);
				}

				showCheckToolBar();
			}
		}
		else if (v == circleToolBtn) {
			if (m_bCircle) {
				m_bCircle = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 4;
				m_bCircle = true;
				m_bEditText = false;
				m_bDraw = false;
				m_bDate = false;
				m_bCheck = false;
				m_bInitial = false;
				m_bSign = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				
				circleToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = circleToolBtn;
				
				Global.circleColor = Color.BLUE;
				circleColorBtn.setFillColor(Global.circleColor);
				
				showCircleToolBar();
			}
		}
		else if (v == initialToolBtn) {
			if (m_bInitial) {
				m_bInitial = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 5;
				m_bInitial = true;
				m_bEditText = false;
				m_bDraw = false;
				m_bDate = false;
				m_bCheck = false;
				m_bCircle = false;
				m_bSign = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				
				initialToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = initialToolBtn;

				if (selUserInfo != null) {
					loadAvatarImage(userImgView3);

					if ((fillSignType == 1) &&
							myUserInfo.key.equals(selUserInfo.key))
						userNameView3.setText(selUserInfo.initials + " (Me)");
					else
						userNameView3.setText(selUserInfo.initials);
				}

				showInitialToolBar();
			}
		}
		else if (v == signToolBtn) {
			if (m_bSign) {
				m_bSign = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 6;
				m_bSign = true;
				m_bEditText = false;
				m_bDraw = false;
				m_bDate = false;
				m_bCheck = false;
				m_bCircle = false;
				m_bInitial = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				
				signToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = signToolBtn;

				if (selUserInfo != null) {
					loadAvatarImage(userImgView4);

					if ((fillSignType == 1) &&
							myUserInfo.key.equals(selUserInfo.key))
						userNameView4.setText(selUserInfo.initials + " (Me)");
					else
						userNameView4.setText(selUserInfo.initials);
				}

				showSignToolBar();
			}
		}
		else if (v == dateToolBtn) {
			// Turning the date tool off also clears m_bEditText, so blank taps stop making text
			// boxes.
			if (m_bDate) {
				m_bDate = false;
				m_bEditText = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				prevToolBtn = null;
			}
			else {
				m_selAnnotType = 7;
				m_bDate = true;
				m_bEditText = true;
				m_bDraw = false;
				m_bCheck = false;
				m_bCircle = false;
				m_bInitial = false;
				m_bSign = false;
				
				if (prevToolBtn != null)
					prevToolBtn.setBackgroundColor(Color.TRANSPARENT);
				
				dateToolBtn.setBackgroundColor(Color.parseColor("#d3d3d3"));
				prevToolBtn = dateToolBtn;
				
				Global.dateColor = Color.BLUE;
				dateColorBtn.setFillColor(Global.dateColor);

				if (selUserInfo != null) {
					loadAvatarImage(userImgView2);

					if ((fillSignType == 1) &&
							myUserInfo.key.equals(selUserInfo.key))
						userNameView2.setText(selUserInfo.initials + " (Me)");
					else
						userNameView2.setText(selUserInfo.initials);
				}

				showDateToolBar();
			}
		}
		else if (v == textDelBtn) {
			// Removes the selected annotation and returns to the main toolbar.
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == textUpBtn) {
			// Resizing applies only to a real text box, type 1, not to a text placeholder, type 8.
			if (m_selAnnotType == 1)
				m_view.sizeUpAnnotEditText(1);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == textDownBtn) {
			if (m_selAnnotType == 1)
				m_view.sizeDownAnnotEditText(1);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == textColorBtn) {
			showColorToolBar();
		}
		else if (v == textDoneBtn) {
			// An empty box is removed instead of committed. A placeholder or other type just ends
			// editing. The font size and color then go back to their defaults for the next box.
			if (m_selAnnotType == 1) {
				if (inputField.getText().toString().length() == 0)
					m_view.PDFRemoveAnnot();
				else
					m_view.setEditBoxText(inputField.getText().toString(), 1, true);
			}
			else
				m_view.PDFEndAnnot();
			
			m_view.initTextFontSize();
			
			Global.textColor = Color.BLUE;
			
			colorItemsLayout.setVisibility(View.GONE);
			showMainEditToolBar();
		}
		else if (v == drawNewBtn) {
			// Starts a new ink stroke set without leaving the draw toolbar.
			m_selAnnotType = 2;
			m_bDraw = true;
			m_bEditText = false;
			m_bDate = false;
			m_bCheck = false;
			m_bCircle = false;
			m_bInitial = false;
			m_bSign = false;
			
			m_view.PDFSetInk(0);
		}
		else if (v == drawDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == drawUpBtn) {
			m_view.sizeUpAnnotDraw();
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == drawDownBtn) {
			m_view.sizeDownAnnotDraw();
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == drawColorBtn) {
			showColorToolBar();
		}
		else if (v == drawThicknessBtn) {
			showThicknessToolBar();
		}
		else if (v == drawDoneBtn) {
			// Ink mode is ended before the annotation is finished, then the defaults of blue and
			// width 2 come back.
			m_view.PDFSetInk(2);
			
			m_view.PDFEndAnnot();
			
			showMainEditToolBar();
			
			Global.inkColor = Color.BLUE;
			Global.inkWidth = 2.0f;
			
			colorItemsLayout.setVisibility(View.GONE);
			thicknessItemsLayout.setVisibility(View.GONE);
		}
		else if (v == checkDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == checkUpBtn) {
			if (m_selAnnotType == 3)
				m_view.sizeUpAnnotCheck(80, 5.0f);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == checkDownBtn) {
			if (m_selAnnotType == 3)
				m_view.sizeDownAnnotCheck(20, 5.0f);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == checkColorBtn) {
			showColorToolBar();
		}
		else if (v == checkDoneBtn) {
			m_view.PDFEndAnnot();
			
			// After finishing, the check size goes back to its initial value for the next check.
			m_view.initCheckWdith();
			
			showMainEditToolBar();
			
			Global.checkColor = Color.BLUE;
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == circleDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == circleUpBtn) {
			m_view.sizeUpAnnotCircle(80, 5.0f);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == circleDownBtn) {
			m_view.sizeDownAnnotCircle(20, 5.0f);
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == circleColorBtn) {
			showColorToolBar();
		}
		else if (v == circleDoneBtn) {
			m_view.PDFEndAnnot();
			
			m_view.initCircleWdith();
			
			showMainEditToolBar();
			
			Global.circleColor = Color.BLUE;
			
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == initialDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();
		}
		else if (v == initialUpBtn) {
			// The argument picks the kind: 1 for initials, 2 for signatures, as in the sign
			// buttons below.
			if (m_selAnnotType == 5)
				m_view.sizeUpAnnotSignature(1);
		}
		else if (v == initialDownBtn) {
			if (m_selAnnotType == 5)
				m_view.sizeDownAnnotSignature(1);
		}
		else if (v == initialDoneBtn) {
			m_view.PDFEndAnnot();
			
			m_view.initInitialWidthHeight();
			
			showMainEditToolBar();
		}
		else if (v == signDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();
		}
		else if (v == signUpBtn) {
			if (m_selAnnotType == 6)
				m_view.sizeUpAnnotSignature(2);
		}
		else if (v == signDownBtn) {
			if (m_selAnnotType == 6)
				m_view.sizeDownAnnotSignature(2);
		}
		else if (v == signDoneBtn) {
			m_view.PDFEndAnnot();
			
			m_view.initSignWidthHeight();
			
			showMainEditToolBar();
		}
		else if (v == dateDelBtn) {
			m_view.PDFRemoveAnnot();
			
			showMainEditToolBar();

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == dateUpBtn) {
			m_view.sizeUpAnnotEditText(2);

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == dateDownBtn) {
			m_view.sizeDownAnnotEditText(2);

			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == dateColorBtn) {
			showColorToolBar();
		}
		else if (v == dateDoneBtn) {
			m_view.PDFEndAnnot();

			m_view.initDateFontSize();
			
			colorItemsLayout.setVisibility(View.GONE);
			showMainEditToolBar();
		}
		//***** color btns' action *****//
		else if (v == blackColorBtn) {
			// Each palette button applies its color to the selected type, then closes the palette.
			chooseColor(Color.BLACK);
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == whiteColorBtn) {
			chooseColor(Color.WHITE);
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == redColorBtn) {
			chooseColor(Color.RED);
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == greenColorBtn) {
			chooseColor(Color.GREEN);
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == blueColorBtn) {
			chooseColor(Color.BLUE);
			colorItemsLayout.setVisibility(View.GONE);
		}
		else if (v == yellowColorBtn) {
			chooseColor(Color.YELLOW);
			colorItemsLayout.setVisibility(View.GONE);
		}
		//******************************//
		else if (v == sizeBtn1) {
			// Highlights the chosen width, stores it in Global.inkWidth and applies it to the
			// current drawing.
			sizeBtn1.setBackgroundColor(0xffd3d3d3);
			sizeBtn2.setBackgroundColor(0xffffffff);
			sizeBtn3.setBackgroundColor(0xffffffff);
			
			Global.inkWidth = 1.0f;
			
			thicknessItemsLayout.setVisibility(View.GONE);
			
			m_view.setDrawThickness();
		}
		else if (v == sizeBtn2) {
			sizeBtn1.setBackgroundColor(0xffffffff);
			sizeBtn2.setBackgroundColor(0xffd3d3d3);
			sizeBtn3.setBackgroundColor(0xffffffff);
			
			Global.inkWidth = 2.0f;
			
			thicknessItemsLayout.setVisibility(View.GONE);
			
			m_view.setDrawThickness();
		}
		else if (v == sizeBtn3) {
			sizeBtn1.setBackgroundColor(0xffffffff);
			sizeBtn2.setBackgroundColor(0xffffffff);
			sizeBtn3.setBackgroundColor(0xffd3d3d3);
			
			Global.inkWidth = 3.0f;
			
			thicknessItemsLayout.setVisibility(View.GONE);
			
			m_view.setDrawThickness();
		}
		else if (v == userInfoView1) {
			// Remembers which chip the chooser should update, then opens it.
			selUserImgView = userImgView1;
			selUserNameView = userNameView1;
			userChooseDlg.show();
		}
		else if (v == userInfoView2) {
			selUserImgView = userImgView2;
			selUserNameView = userNameView2;
			userChooseDlg.show();
		}
		else if (v == userInfoView3) {
			selUserImgView = userImgView3;
			selUserNameView = userNameView3;
			userChooseDlg.show();
		}
		else if (v == userInfoView4) {
			selUserImgView = userImgView4;
			selUserNameView = userNameView4;
			userChooseDlg.show();
		}
		else if (v == userInfoView5) {
			selUserImgView = userImgView5;
			selUserNameView = userNameView5;
			userChooseDlg.show();
		}
		else if (v == phPrevBtn) {
			// Finishes any open annotation, steps back, and asks the view to select this user's
			// placeholder at the new index. Prev is hidden at 0, so the index cannot be stepped
			// below it here.
			m_view.PDFEndAnnot();

			m_placeholderIndex--;
			m_view.selectPlaceholder(myUserInfo.key, m_placeholderIndex);
			phCountLabel.setText(m_placeholderIndex + "/" + m_placeholderCount);

			if (m_placeholderIndex == 0) {
				phPrevBtn.setVisibility(View.INVISIBLE);
			}
			phNextBtn.setVisibility(View.VISIBLE);
		}
		else if (v == phNextBtn) {
			// Next is hidden once the index reaches the count, which keeps it in the range 0 to
			// count.
			m_view.PDFEndAnnot();

			m_placeholderIndex++;
			m_view.selectPlaceholder(myUserInfo.key, m_placeholderIndex);
			phCountLabel.setText(m_placeholderIndex + "/" + m_placeholderCount);

			if (m_placeholderIndex == m_placeholderCount) {
				phNextBtn.setVisibility(View.INVISIBLE);
			}
			phPrevBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every toolbar lives in toolBarLayout, and the one raised to the front is the one visible.
	 * requestLayout and invalidate make the new order appear on older platform versions too.
	 */
	private void showMainEditToolBar() {
		editToolBar.bringToFront();
		editToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showTextToolBar() {
		textToolBar.bringToFront();
		textToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showDrawToolBar() {
		drawToolBar.bringToFront();
		drawToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showCheckToolBar() {
		checkToolBar.bringToFront();
		checkToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showCircleToolBar() {
		circleToolBar.bringToFront();
		circleToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showInitialToolBar() {
		initialToolBar.bringToFront();
		initialToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showSignToolBar() {
		signToolBar.bringToFront();
		signToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	private void showDateToolBar() {
		dateToolBar.bringToFront();
		dateToolBar.requestLayout();
		toolBarLayout.invalidate();
	}

	/**
	 * Toggles the palette and closes the thickness list, so at most one of them is open.
	 */
	private void showColorToolBar() {
		if (colorItemsLayout.getVisibility() == View.VISIBLE)
			colorItemsLayout.setVisibility(View.GONE);
		else {
			colorItemsLayout.setVisibility(View.VISIBLE);
			
			thicknessItemsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the thickness list and syncs its highlight to Global.inkWidth. A width other than 1,
	 * 2 or 3, such as 4 read from a tapped drawing, leaves the highlights as they were.
	 */
	private void showThicknessToolBar() {
		if (thicknessItemsLayout.getVisibility() == View.VISIBLE)
			thicknessItemsLayout.setVisibility(View.GONE);
		else {
			thicknessItemsLayout.setVisibility(View.VISIBLE);
			
			colorItemsLayout.setVisibility(View.GONE);
			
			//set background item
			if (Global.inkWidth == 1.0f) {
				sizeBtn1.setBackgroundColor(0xffd3d3d3);
				sizeBtn2.setBackgroundColor(0xffffffff);
				sizeBtn3.setBackgroundColor(0xffffffff);
			}
			else if (Global.inkWidth == 2.0f) {
				sizeBtn1.setBackgroundColor(0xffffffff);
				sizeBtn2.setBackgroundColor(0xffd3d3d3);
				sizeBtn3.setBackgroundColor(0xffffffff);
			}
			else if (Global.inkWidth == 3.0f) {
				sizeBtn1.setBackgroundColor(0xffffffff);
				sizeBtn2.setBackgroundColor(0xffffffff);
				sizeBtn3.setBackgroundColor(0xffd3d3d3);
			}
		}
	}
	
	/**
	 * Applies a color to the type in m_selAnnotType. Types 5 and 6 and every placeholder code fall
	 * to default and are ignored. Check and circle are images, so their icons are re-tinted
	 * instead of recolored.
	 */
	private void chooseColor(int _color) {
		switch (m_selAnnotType) {
		case 1:
			Global.textColor = _color;
			
			textColorBtn.setFillColor(_color);
			
			m_view.setEditBoxTextColor(1);
			break;
		case 2:
			Global.inkColor =_color;
			
			drawColorBtn.setFillColor(_color);
			
			m_view.setDrawColor();
			break;
		case 3: {
			Global.checkColor = _color;

			checkColorBtn.setFillColor(_color);

			Bitmap checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
			Bitmap finalImgCheck = makeFinalImage(checkIcon, Global.checkColor);
			m_view.setCheckImage(finalImgCheck);
			finalImgCheck.recycle();
			break;
		}
		case 4: 
			Global.circleColor = _color;
			
			circleColorBtn.setFillColor(_color);
			
			Bitmap circleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.circle_icon);
			Bitmap finalImgCircle = makeFinalImage(circleIcon, Global.circleColor);
			m_view.setCircleImage(finalImgCircle);
			finalImgCircle.recycle();
			break;
		case 7:
			Global.dateColor = _color;
			
			dateColorBtn.setFillColor(_color);
			
			m_view.setEditBoxTextColor(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Days are rebuilt for the chosen year and month before the day is set, so the day wheel has
	 * the right length; February 2024 gets 29 days.
	 */
	private void updateDatePicker(Calendar calendar) {
		yearPicker.setYear(calendar.get(Calendar.YEAR));

		monthPicker.setMonth(calendar.get(Calendar.MONTH));

		dayPicker.updateDays(yearPicker.getCurrentYear(), monthPicker.getCurrentMonth());
		dayPicker.setDay(calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Feeds the chooser from allContacts and marks the row of selUserInfo. The click listener
	 * indexes allContacts directly, so getItem and getItemId play no part in selection.
	 */
	class UserListAdapter extends BaseAdapter {
		private Context mContext;

		UserListAdapter(Context _context) {
			mContext = _context;
		}

		@Override
		public int getCount() {
			return allContacts.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			LayoutInflater inflater = getLayoutInflater();

			ViewHolder viewHolder;

			// A new cell caches its child views in a holder. A recycled cell reads them back from
			// the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.user_info_cell, null, true);

				viewHolder = new ViewHolder();

				viewHolder.userImgView = view.findViewById(R.id.userImgView);
				viewHolder.statusView = view.findViewById(R.id.statusView);
				viewHolder.nameView = view.findViewById(R.id.userNameView);
				viewHolder.titleView = view.findViewById(R.id.userTitleView);

				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}

			QliqSignUser curUser = allContacts.get(i);

			loadAvatarImage(viewHolder.userImgView, (int)Utils.dpToPx(mContext, 50), curUser.avatarUrl);

			if ("online".equals(curUser.status))
				viewHolder.statusView.setBackgroundResource(R.drawable.user_status_on);
			else
				viewHolder.statusView.setBackgroundResource(R.drawable.user_status_on);

			// "(Me)" relies on onCreate putting the owner first in mode 1.
			if ((fillSignType == 1) && (i == 0))
				viewHolder.nameView.setText(curUser.firstName + ", " + curUser.lastName + " (Me)");
			else
				viewHolder.nameView.setText(curUser.firstName + ", " + curUser.lastName);

			viewHolder.titleView.setText(curUser.profession);

			// selUserInfo is non-null whenever rows exist: mode 1 starts with the owner, and mode
			// 2 leaves the list empty when there are no contacts.
			if (curUser.key.equals(selUserInfo.key))
				view.setBackgroundColor(0xffd3d3d3);
			else
				view.setBackgroundColor(0xffffffff);

			return view;
		}

		class ViewHolder {
			ImageView userImgView;
			View statusView;
			TextView nameView;
			TextView titleView;
		}
	}

	/**
	 * Refreshes the placeholder bar after a change to the count or index. With count 0 the bar is
	 * hidden; a negative index becomes 0. For example, index 0 and count 3 after a conversion
	 * become 0/2, with prev hidden.
	 */
	private void updateNavigationToolBar() {
		if (m_placeholderCount == 0) {
			navigationBarLayout.setVisibility(View.GONE);
			return;
		}

		if (m_placeholderIndex < 0)
			m_placeholderIndex = 0;

		phCountLabel.setText(m_placeholderIndex + "/" + m_placeholderCount);

		if (m_placeholderIndex == 0) {
			phPrevBtn.setVisibility(View.INVISIBLE);
		}
		else if (m_placeholderIndex > 0 && m_placeholderIndex < m_placeholderCount) {
			phPrevBtn.setVisibility(View.VISIBLE);
			phNextBtn.setVisibility(View.VISIBLE);
		}
		else if (m_placeholderIndex == m_placeholderCount) {
			phNextBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a 40 px high placeholder image: the type icon at x 0, the avatar at x 45 and the
	 * initials at x 88. The width is the rounded text width plus 91; initials measuring 30.4 px
	 * give 30 + 91 = 121 px.
	 */
	private Bitmap createPlaceholderBitmap(Bitmap typeImg, Bitmap avatar, String initials) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(24);
		paint.setColor(Color.BLACK);

		// Centers the text on y = 20. With an ascent of -22 and a descent of 6, the baseline is 20
		// - (-16 / 2) = 28.
		float textY = (20 - (paint.ascent() + paint.descent()) / 2);
		float textWidth = paint.measureText(initials);

		int lastImageWidth = ((int)(textWidth + (float)0.5)) + 91;
		Bitmap finalImg = Bitmap.createBitmap(lastImageWidth, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(finalImg);

		canvas.drawBitmap(typeImg, 0, 0, paint);
		canvas.drawBitmap(avatar, 45, 0, paint);
		canvas.drawText(initials, 88, textY, paint);

		return finalImg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bitmap signImg;
			switch (requestCode) {
				case REQUEST_SIGNATURE_ACTIVITY: {
					if (m_selAnnotType == 11) {
						m_view.PDFRemoveAnnot();

						m_placeholderCount--;
						m_placeholderIndex--;

						updateNavigationToolBar();
					}

					m_selAnnotType = 6;

					// The captured image is read from the singleton's tempSignature and recycled
					// once added.
					signImg = QliqSign.getInstance().tempSignature;
					m_view.addAnnotSignature(m_signatureX, m_signatureY, signImg);
					signImg.recycle();
					break;
				}
				case REQUEST_INITIAL_ACTIVITY: {
					if (m_selAnnotType == 10) {
						m_view.PDFRemoveAnnot();

						m_placeholderCount--;
						m_placeholderIndex--;

						updateNavigationToolBar();
					}

					m_selAnnotType = 5;

					signImg = QliqSign.getInstance().tempSignature;
					m_view.addAnnotInitial(m_signatureX, m_signatureY, signImg);
					signImg.recycle();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Loads the current owner's avatar; callers must make sure selUserInfo is not null.
	 */
	private void loadAvatarImage(ImageView imgView) {
		loadAvatarImage(imgView, avatarImgViewWidth, selUserInfo.avatarUrl);
	}

	/**
	 * A non-empty URL is loaded with the default avatar on error. An empty or null URL loads the
	 * default directly. Both are resized to a square of imgWidth.
	 */
	private void loadAvatarImage(ImageView imgView, int imgWidth, String avatarUrl) {
		if (!TextUtils.isEmpty(avatarUrl)) {
			Picasso.with(this)
					.load(avatarUrl)
					.error(R.drawable.contact_default_avatar)
					.resize(imgWidth, imgWidth)
					.into(imgView);
		}
		else {
			Picasso.with(this)
					.load(R.drawable.contact_default_avatar)
					.resize(imgWidth, imgWidth)
					.into(imgView);
		}
	}

	/**
	 * Adds an owner-tagged placeholder once the owner's 40 px avatar has loaded. With no selected
	 * owner it does nothing. selUserInfo is read again when the bitmap arrives, so the owner
	 * current at that moment is used. A failed load adds nothing.
	 */
	private void addPlaceholderAnnot(final float x, final float y, final int annotType, final int resId) {//1: text, 2: date, 3: initial, 4: signature, 5: check
		if (selUserInfo == null)
			return;

		final Target target = new Target() {//use target to load the avatar image of owner of field
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The type icon is scaled to 40x40 to match the avatar. All three intermediate
				// bitmaps are recycled after the view takes the result.
				Bitmap typeImg = BitmapFactory.decodeResource(getResources(), resId);
				Bitmap scaledTypeImg = Bitmap.createScaledBitmap(typeImg, 40, 40, false);
				Bitmap finalImg = createPlaceholderBitmap(scaledTypeImg, bitmap, selUserInfo.initials);
				m_view.addPlaceholderAnnot(x, y, selUserInfo.key, finalImg, annotType);
				typeImg.recycle();
				scaledTypeImg.recycle();
				finalImg.recycle();
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};

		if (!TextUtils.isEmpty(selUserInfo.avatarUrl)) {
			Picasso.with(this)
					.load(selUserInfo.avatarUrl)
					.error(R.drawable.contact_default_avatar)
					.resize(40, 40)
					.into(target);
		}
		else {
			Picasso.with(this)
					.load(R.drawable.contact_default_avatar)
					.resize(40, 40)
					.into(target);
		}
	}

	/**
	 * Runs the page-size pass of the opened document off the main thread, then attaches the
	 * document to the view and the thumbnails. It also counts this user's placeholders to set up
	 * the navigation bar.
	 */
	class OpenTask extends AsyncTask<Void, Integer, Integer>
	{
		private boolean need_save;
		private ProgressDialog dlg;
		private Handler handler;
		private Runnable runable;
		OpenTask(boolean _need_save)
		{
			need_save = _need_save;
		}
		protected Integer doInBackground(Void... params) {
			m_doc.GetPagesMaxSize();
			return null;
		}

		protected void onPreExecute() {
			handler = new Handler();
			runable = new Runnable() {
				public void run() {
					dlg = ProgressDialog.show(QSPdfEditActivity.this, "Please wait", "Loading PDF file...", true);
				}
			};
			// The progress dialog appears only if loading takes longer than one second.
			handler.postDelayed(runable, 1000);
		}

		protected void onPostExecute(Integer result) {
			m_view.PDFOpen(m_doc, (PDFLayoutView.PDFLayoutListener)QSPdfEditActivity.this);
			m_thumbView.thumbOpen(m_view.PDFGetDoc(), new PDFViewThumb.PDFThumbListener(){
				public void OnPageClicked(int page_no) {
					m_view.PDFGotoPage(page_no);
				}
			}, false );
			need_save_doc = need_save;
			// A null dialog means the delayed runnable has not run yet. Removing it stops the
			// dialog from appearing after loading has finished.
			if(dlg!=null)
				dlg.dismiss();
			else
				handler.removeCallbacks(runable);

			// Modes 0 and 1 count placeholders for the owner. In mode 2 the user fills nothing, so
			// the bar stays hidden.
			if (fillSignType < 2) {
				m_placeholderCount = m_view.getPlaceholderCount(myUserInfo.key);
				if (m_placeholderCount > 0) {//if count of placeholders of current user is more than 0, toolbar is shown.
					navigationBarLayout.setVisibility(View.VISIBLE);

					phCountLabel.setText(m_placeholderIndex + "/" + m_placeholderCount);
					if (m_placeholderIndex == 0) {
						phPrevBtn.setVisibility(View.INVISIBLE);
					}
					else if (m_placeholderIndex > 0 && m_placeholderIndex < m_placeholderCount) {
						phPrevBtn.setVisibility(View.VISIBLE);
						phNextBtn.setVisibility(View.VISIBLE);
					}
					else if (m_placeholderIndex == m_placeholderCount) {
						phNextBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
}
