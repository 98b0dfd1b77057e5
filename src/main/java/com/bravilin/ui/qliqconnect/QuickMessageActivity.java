/*
 * Lets the user pick a stored quick message to return to the caller, or, in edit mode, select,
 * add, edit, reorder and delete stored quick messages. Rows come from QuickMessageDAO through a
 * CursorLoader that is restarted after each change or search, and the inner CursorAdapter swaps in
 * each new cursor and keeps the selection as a set of quick message ids. onEditModePressed flips
 * mEditMode and rebuilds the whole layout, and the action bar, the add/edit dialog and the options
 * menu all read mEditMode, mQuery, msg and the adapter's selection. State saved in
 * onSaveInstanceState is read back in onCreate before that first toggle, which is why edit mode is
 * stored inverted.
 */
package com.bravilin.ui.qliqconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.QuickMessage;
import com.bravilin.services.db.QuickMessageDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.widget.SortableListView;

import java.util.ArrayList;
import java.util.List;

public class QuickMessageActivity extends BaseActivity 
	implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String TAG = "QuickMessageActivity";

	/**
	 * Result extra that carries the chosen message text back to the caller.
	 */
	public static final String EXTRA_MESSAGE="MESSAGE";
	/**
	 * Keys for saved instance state; EXTRA_EDIT_MODE holds the inverted flag, see
	 * onSaveInstanceState.
	 */
	public static final String EXTRA_EDIT_MODE = "mEditMode";
	public static final String EXTRA_CHECK_QUICK_MESSAGES = "mCheckQuickMessages";
	public static final String EXTRA_MSG = "msg";
	public static final String EXTRA_DIALOG = "dialog";
	public static final String EXTRA_INPUT = "input";

	/**
	 * Options menu item for the edit toggle; null until onCreateOptionsMenu runs, so
	 * setEditButtonText and setEditButtonVisible do nothing before then.
	 */
	private MenuItem mEditModeView;
	/**
	 * input and dialog belong to the add/edit dialog that onEditPressed builds; both are replaced
	 * each time it opens.
	 */
	private EditText input;
	private AlertDialog dialog;
	protected ListView mList;
	protected QuickMessageListAdapter mViewAdapter;
	/**
	 * Current trimmed search text, read when a loader is created; null until the first search.
	 */
	protected String mQuery;
	/**
	 * Message being added or edited in the dialog; the OK button writes the typed text into it.
	 */
	private QuickMessage msg;
	/**
	 * Starts true because onCreate toggles it once through onEditModePressed, so a fresh launch
	 * opens in pick mode (false).
	 */
	private boolean mEditMode = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing after super.onCreate, no further setup is done.
		if (isFinishing()) {
			return;
		}

		ArrayList<Integer> checkedRows = new ArrayList<Integer>();
		boolean dialogShown = false;
		if (savedInstanceState != null){
			mEditMode = savedInstanceState.getBoolean(EXTRA_EDIT_MODE);
			// Ids of the quick messages selected in edit mode; null when the state was saved
			// outside edit mode.
			checkedRows = (ArrayList<Integer>) savedInstanceState.getSerializable(EXTRA_CHECK_QUICK_MESSAGES);

			dialogShown = savedInstanceState.getBoolean(EXTRA_DIALOG,false);
			if (dialogShown){
				// Kept until onEditPressed fills the dialog's text box from it instead of from
				// msg.
				savedInput = savedInstanceState.getString(EXTRA_INPUT);
			}
			msg = (QuickMessage) savedInstanceState.getSerializable(EXTRA_MSG);
		}
		// Flips mEditMode: a fresh start goes from true to false, and a restore reads the inverted
		// saved flag, so it lands back on the saved mode. This call also creates the adapter and
		// the list.
		onEditModePressed(null);
		// The adapter exists now because loadList created it, so the saved ids can be selected
		// again; showActionMode runs once more so the bar shows the restored count.
		if (mEditMode && checkedRows != null) {
			for (int rowPosition = 0; rowPosition < checkedRows.size(); rowPosition++) {
				int rowId = checkedRows.get(rowPosition);
				mViewAdapter.toggleSelection(rowId);
			}
			showActionMode();
		}
		// Reopens the add/edit dialog for the restored msg, with savedInput as its text.
		if (dialogShown){
			onEditPressed(msg);
		}
		// The same loader id QUICK_MESSAGE_LOADER_ID is used by loadList and search.
		getSupportLoaderManager().initLoader(QUICK_MESSAGE_LOADER_ID, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor the adapter holds; the adapter may exist with no cursor yet.
		if (mViewAdapter != null && mViewAdapter.getCursor() != null) {
			mViewAdapter.getCursor().close();
		}
		// A showing dialog is dismissed so it does not outlive the activity window.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Makes sure the adapter exists, then restarts the loader so onCreateLoader builds a new query
	 * with the current mQuery and onLoadFinished swaps the result in. Called after every change to
	 * the stored messages.
	 */
	private void loadList()
	{
		if (mViewAdapter == null)
		{
			// Starts with no cursor, so getItem returns null until the first load finishes.
			mViewAdapter = new QuickMessageListAdapter(this, null);
		}
		getSupportLoaderManager().restartLoader(QUICK_MESSAGE_LOADER_ID, null, this);
	}
	
	private SortableListView.DropListener mDropListener = 
		new SortableListView.DropListener() {
	        @Override
	        public void drop(int from, int to) {
	        	// Rewrites displayOrder for the rows from the earlier to the later of from and to.
	        	// Rows outside that keep their stored order, and the moved row gets to + 1.
	        	int startIndex = Math.min(to, from);
	        	// Example, from 3 to 1: rows 1 and 2 get 3 and 4, row 3 gets 2. From 1 to 3: rows
	        	// 2 and 3 get 2 and 3, row 1 gets 4. In both cases each value is the row's 1-based
	        	// position after the move.
	        	int batchEnd = from > to ? from : to;
	        	
	        	for (int i = startIndex; i <= batchEnd; i++)
	        	{
	                // Positions past the current cursor's rows are skipped.
	                if (i < mViewAdapter.getCount()) 
	                {
	                	QuickMessage item = ((QuickMessage)mViewAdapter.getItem(i));
	                	if (i == from)
	                	{
	                		item.displayOrder = to + 1;
	                	}
	                	else
	                	{
		               		if (from < to)
		            		{
		               			item.displayOrder = i;
		                	}
	                		else
	                		{
	                			item.displayOrder = i + 2;
	                		}
	                	}
	 	                // Each row in the range is written on its own; the list then reloads so
	 	                // the new order shows.
	 	                QuickMessageDAO.updateQuickMessageOrder(item);
	                }
				}
	        	
	        	loadList();
	        }
	    };

	// Contextual action bar stuff
	public void showActionMode() {
		int selectedCount = mViewAdapter.getSelectedCount();
		// An open action bar is reused and only has its title and items refreshed;
		// startSupportActionMode may return null, hence the check below.
		if (mActionMode == null) {
			mActionMode = startSupportActionMode(new ActionModeCallback());
		}

		if (mActionMode != null)
		{
			int quickMsgCnt = mViewAdapter.getSelectedCount();
			mActionMode.setTitle(R.string.select_quick_messages);
			mActionMode.setSubtitle(getResources().getQuantityString(R.plurals.count_quick_messages, quickMsgCnt, quickMsgCnt));

			// Edit needs exactly one selected message because the edit action reads only the first
			// selected id; delete needs at least one.
			MenuItem editItem = mActionMode.getMenu().findItem(R.id.quick_message_list_row_edit);
			if (editItem != null) {
				editItem.setVisible(mViewAdapter.getSelectedCount() == 1);
			}
			
			MenuItem deleteItem = mActionMode.getMenu().findItem(R.id.quick_message_list_row_delete);
			if (deleteItem != null) {
				deleteItem.setVisible(mViewAdapter.getSelectedCount() > 0);
			}
		}
	}

	/**
	 * Open contextual action bar, or null when none is showing; cleared in onDestroyActionMode.
	 */
	private ActionMode mActionMode;
	/**
	 * Dialog text restored from saved state, used up by the next onEditPressed.
	 */
	private String savedInput;

	/**
	 * Drives the contextual action bar used in edit mode; its items act on the adapter's
	 * selection.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		// Called when the action mode is created; startSupportActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_quick_messages_context, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed here; item visibility
			// is set in showActionMode instead.
			return false;
		}

		// Handle click events on the quick message context menu
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.quick_message_list_row_add:
				// Opens the dialog for a new message; this reload runs before the dialog is
				// confirmed, and saving reloads again.
				onAddPressed(null);
				loadList();
				return true;
				
			case R.id.quick_message_list_row_edit:

					SparseBooleanArray selectedPositions = mViewAdapter.getSelectedIds();
					// Keys are quick message ids, not list positions; edit is only visible with
					// one selection, so key 0 is that message.
					int quickMessageId = selectedPositions.keyAt(0);
					
					// The message is read again from the database rather than from the cursor.
					QuickMessage msg = QuickMessageDAO.getQuickMessageById(quickMessageId);
					QuickMessageActivity.this.onEditPressed(msg);
					return true;
					
			case R.id.quick_message_list_row_delete:
					showDeleteConfirmationDlg();
					return true;
					
			default:
				return false;
			}
		}

		private void showDeleteConfirmationDlg() {
			
			new AlertDialog.Builder(QuickMessageActivity.this)
			.setTitle(R.string.deleteConfirmation_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.deleteConfirmation)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialogI, final int which) {
					dialogI.dismiss();
					SparseBooleanArray selectedPositions;
					List<Integer> qMessageIds = new ArrayList<Integer>();
					selectedPositions = mViewAdapter.getSelectedIds();
					// selectView stores only true values, so every key here is collected.
					for (int i = (selectedPositions.size() - 1); i >= 0; i--) {
						if (selectedPositions.valueAt(i)) {
							Integer quickMessageId  = selectedPositions.keyAt(i);
							qMessageIds.add(quickMessageId);
						}
					}
					// The selection is cleared before deleting so no removed id stays selected.
					mViewAdapter.removeSelection();
					QuickMessageDAO.deleteQuickMessages(qMessageIds);
					loadList();
					// Refreshes the action bar with zero selected, which hides edit and delete.
					showActionMode();
				}
			}).show();
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action bar clears the selection and flips edit mode through
			// onEditModePressed, which rebuilds the layout; mActionMode is nulled so the next
			// showActionMode starts a new bar.
			mViewAdapter.removeSelection();
			onEditModePressed(null);
			mActionMode = null;
			loadList();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long row)
	{
		if (mEditMode)
		{
			// The selection is keyed by the message id from the row, not by the list position.
			QuickMessage msg = (QuickMessage)mViewAdapter.getItem(position);
			if (msg != null)
			{
				mViewAdapter.toggleSelection(msg.quickMessageId);
				
				// Updates the clicked row's checkmark in place instead of reloading the list.
				ImageView iv = view.findViewById(R.id.checkmark);
				iv.setImageDrawable(
						ContextCompat.getDrawable(this, (mViewAdapter.isChecked(msg.quickMessageId)
								? R.drawable.apptheme_btn_check_on_holo_light
								: R.drawable.apptheme_btn_check_off_holo_light)));
				showActionMode();
			}
		}
		else
		{
			QuickMessage item = (QuickMessage)mViewAdapter.getItem(position); 
			if (item != null){
				// Pick mode: the launching intent is reused as the result, with the message text
				// added under EXTRA_MESSAGE.
				Intent returnIntent = getIntent();
				String text = item.message;
				returnIntent.putExtra(EXTRA_MESSAGE,text);
				setResult(RESULT_OK, returnIntent);
				// The keyboard is hidden before finishing so it does not stay up over the caller.
				KeyboardListener.hideSoftInput(this);
				finish();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Item ids are the array indexes, 0 for edit and 1 for delete, and the same values set the
		// menu order.
		int[] menuItems = new int[] {
				R.string.edit_quick_message,
				R.string.delete_quick_message };

		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, getString(menuItems[i]));
		}
	}

	/**
	 * Builds and shows the add/edit dialog for qMsg; a message whose id is not above zero is
	 * added, otherwise it is updated. The OK handler writes into msg, so qMsg is expected to be
	 * non-null.
	 */
	public void onEditPressed(QuickMessage qMsg){
		this.msg = qMsg;
		input = new EditText(this);
		input.setTextColor(ContextCompat.getColor(this, R.color.text_main_blue));
		input.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
		input.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);

		// Text saved across a restart takes priority over the message's own text and is used only
		// once.
		if (savedInput !=null){
			input.setText(savedInput);
			// Puts the cursor at the end of the text.
			input.setSelection(savedInput.length());
			savedInput = null;
		}else{
			if (this.msg != null){
				input.setText(this.msg.message);
				if(this.msg.message != null){
					input.setSelection(this.msg.message.length());
				}
			}
		}

		// The edit title is used only for a stored message (id above zero); new messages get the
		// add title.
		dialog = new AlertDialog.Builder(this).setTitle(getString(msg != null && msg.quickMessageId > 0  ? R.string.edit_quick_message : R.string.add_quick_message)) 
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// this is some hack for not closing dialog automaticly
					}  })
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int whichButton) {
							// this is some hack for not closing dialog automaticly
						}})
						.create();

		// Keeps the soft keyboard up while the dialog shows.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		input.requestFocus();

		// The buttons can only be fetched after the dialog is shown, so their handlers are
		// attached here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterf) {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						KeyboardListener.hideVirtualKeyboard(QuickMessageActivity.this);
						KeyboardListener.hideSoftInput(QuickMessageActivity.this,input);
						dialog.dismiss();
					}
				});      

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The text is copied into msg before the check, so msg keeps even text
						// that is then rejected.
						msg.message = input.getText().toString();

						// Empty or whitespace-only text shows a toast and returns without
						// dismissing, which leaves the dialog open for another try.
						if (TextUtils.isEmpty(msg.message) || TextUtils.isEmpty(msg.message.trim())){
							Toast.makeText(QuickMessageActivity.this, R.string.empty_quick_message_error, Toast.LENGTH_SHORT).show();
							return;
						}else{
							// Stored messages (id above zero) are updated; others are inserted.
							if (msg.quickMessageId > 0)
							{
								QuickMessageDAO.updateQuickMessage(msg);
							}
							else
							{
								QuickMessageDAO.addQuickMessage(msg);
							}
							KeyboardListener.hideVirtualKeyboard(QuickMessageActivity.this);
							KeyboardListener.hideSoftInput(QuickMessageActivity.this,input);
							dialog.dismiss();
							// Reloads so the saved text shows in the list.
							loadList();
						}
					}
				}); 
			}
		});        
		dialog.show();
	}

	@Override
	public void onEditModePressed(View view)
	{
		// Every toggle replaces the whole layout, so mList and its listeners are set up again
		// below.
		mEditMode = !mEditMode;
		setContentView(R.layout.quick_message_list);
		setTitleText(getString(R.string.quick_message_list));
		
		setEditButtonVisible(true);
		// The label shows Done in edit mode and Edit otherwise; it has no effect before the
		// options menu exists.
		setEditButtonText(getString(mEditMode ? R.string.done : R.string.edit));
		// The menu is built again, so search shows only outside edit mode; an open search view
		// collapses and its filter is cleared.
		supportInvalidateOptionsMenu();

		mList = findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		mList.setTextFilterEnabled(true);

		// Creates the adapter on the first call so setAdapter below has one, and starts a fresh
		// load.
		loadList();

		// Edit mode also enables drag reordering, which needs the layout's list to be a
		// SortableListView, and opens the action bar.
		if (mEditMode) {
			mList.setAdapter(mViewAdapter);
			mList.setTextFilterEnabled(true);
			mList.setCacheColorHint(0);

			((SortableListView) mList).setDropListener(mDropListener);
			mList.setCacheColorHint(0);
			showActionMode();
		}else{
			mList.setAdapter(mViewAdapter);
			mList.setTextFilterEnabled(true);
		}
	}

	@Override
	public void onAddPressed(View view){
		// A new QuickMessage goes through the same dialog, which treats it as new when its id is
		// not above zero.
		onEditPressed(new QuickMessage());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Stored inverted because onCreate flips it once through onEditModePressed: saving true
		// stores false, and the restore toggles it back to true.
		outState.putBoolean(EXTRA_EDIT_MODE, !mEditMode);
		if (mEditMode){
			ArrayList<Integer> checkedIds = new ArrayList<Integer>();
			// Selected ids are saved only in edit mode; outside it the key is absent and onCreate
			// reads null.
			for (int i =0; i < mViewAdapter.getSelectedIds().size(); i++)
			{
				checkedIds.add(mViewAdapter.getSelectedIds().keyAt(i));
			}
			outState.putSerializable(EXTRA_CHECK_QUICK_MESSAGES, checkedIds);
		}

		if (dialog != null){
			// Saves whether the dialog is up and its current text, so onCreate can reopen it with
			// what was typed.
			outState.putBoolean(EXTRA_DIALOG, dialog.isShowing());
			if (input != null) {
				outState.putString(EXTRA_INPUT, input.getText().toString());
			}
		}

		if (msg != null)
		{
			// msg is saved whenever it is set, even with no dialog showing.
			outState.putSerializable(EXTRA_MSG, msg);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds quick message rows and keeps the edit-mode selection; selection keys are quick message
	 * ids even where parameters are called position.
	 */
	public class QuickMessageListAdapter extends CursorAdapter 
	{
		protected Context mContext;
		private SparseBooleanArray mSelectedItemsIds;

		public QuickMessageListAdapter(Context context, Cursor c)
		{
			// Flags 0 turn off automatic requery; new data arrives only through swapCursor from
			// the loader.
			super(context, c, 0);
			mContext = context;
			mSelectedItemsIds = new SparseBooleanArray();
		}

		@Override 
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.quick_message_row, parent, false);
			bindView(v, context, cursor);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// Reads the message and id columns by name, so both must be in the loader's cursor.
			TextView tv = view.findViewById(R.id.text1);
			tv.setText(cursor.getString(cursor.getColumnIndex("message")));
			// The icon and the checkmark show only in edit mode.
			view.findViewById(R.id.icon).setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			ImageView iv = view.findViewById(R.id.checkmark);
			int quickMessageId = cursor.getInt(cursor.getColumnIndex("id"));
			iv.setVisibility(mEditMode ? View.VISIBLE : View.GONE);

			if (mEditMode){
				iv.setImageDrawable(
						ContextCompat.getDrawable(mContext, (mViewAdapter.isChecked(quickMessageId)
								? R.drawable.apptheme_btn_check_on_holo_light
								: R.drawable.apptheme_btn_check_off_holo_light)));
			}
		}

		public void toggleSelection(int position) 
		{
			// Absent keys read as false, so the first toggle selects.
			selectView(position, !mSelectedItemsIds.get(position));
		}

		public void selectView(int position, boolean value) {
			// Only true is stored and false removes the key, so size() equals the number of
			// selected messages.
			if (value) {
				mSelectedItemsIds.put(position, value);
			} else {
				mSelectedItemsIds.delete(position);
			}
		}
		public boolean isChecked(int position)
		{
			return mSelectedItemsIds.get(position);
		}
		
		public int getSelectedCount() {
			return mSelectedItemsIds.size();
		}

		/**
		 * Returns the live array; removeSelection replaces it, so a reference taken earlier keeps
		 * the old selection.
		 */
		public SparseBooleanArray getSelectedIds() {
			return mSelectedItemsIds;
		}

		public void removeSelection() {
			mSelectedItemsIds = new SparseBooleanArray();
		}
		
		/**
		 * Moves the adapter's own cursor to position and converts that row; returns null while no
		 * cursor is loaded.
		 */
		@Override
		public Object getItem(int position) 
		{
			QuickMessage result = null;
			if (getCursor() != null)
			{
				getCursor().moveToPosition(position);
				result = QuickMessageDAO.cursorToQuickMessage(getCursor());
			}
			return result;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_quick_messages, menu);

		mEditModeView = menu.findItem(R.id.edit_button);
		
		// Search is hidden in edit mode; onEditModePressed invalidates the menu so this runs again
		// after each toggle.
		MenuItem search = menu.findItem(R.id.action_search);
		if (search != null)
		{
			search.setVisible(!mEditMode);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem search = menu.findItem(R.id.action_search);
		
		if (search !=null) {
			// The listeners are attached again each time the menu is prepared.
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(search);
			if (searchView != null) {
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Returning false leaves submit to the default handling; filtering already
						// happens as the text changes.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						search(newText);
						return true;
					}
				});
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing the search clears the filter and reloads.
						cancelSearch();
						return true;
					}
				});
			}
			else
			{
				// Older platforms use the search view's close listener for the same reset.
				if (searchView != null)
				{
					searchView.setOnCloseListener(new SearchView.OnCloseListener() {
						@Override
						public boolean onClose() {
							cancelSearch();
							return false;
						}
					});
				}
			}
			if (searchView != null)
			{
				// Restores the current query text without submitting it.
				searchView.setQuery(mQuery, false);
			}
		}

		if (mEditModeView != null)
		{
			// The edit toggle is always shown, and its label follows mEditMode.
			mEditModeView.setVisible(true);
			setEditButtonText(getString(mEditMode ? R.string.done : R.string.edit));
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.edit_button)
		{
			onEditModePressed(null);
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			// The toolbar home item acts as back.
			onBackPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	protected void search(CharSequence newText) {
		// The query is trimmed before comparing, so adding only spaces does not reload; the first
		// call always goes on because mQuery starts null.
		String query = newText.toString().trim();

		if (mQuery != null) {
			if (mQuery.equals(query)) {
				return;
			}
		}
		mQuery = query;

		if (mViewAdapter != null)
		{
			// Nothing restarts before the adapter exists; onCreateLoader reads mQuery when the new
			// loader is built.
			getSupportLoaderManager().restartLoader(QUICK_MESSAGE_LOADER_ID, null, this);
		}

	}

	protected void cancelSearch() {
		// Sets the query to an empty string and reloads.
		search("");
	}
	
	@Override
	public void setEditButtonVisible(boolean isVisible)
	{
		if (mEditModeView != null)
		{
			mEditModeView.setVisible(isVisible);
		}
	}
	
	@Override
	public void setEditButtonText(String text)
	{
		if (mEditModeView != null)
		{
			mEditModeView.setTitle(text);
		}
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
		// Ignores id and args; the query is fixed into the loader when it is built, so a new
		// search needs restartLoader.
		return new QuickMessageCursorLoader(this, mQuery);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) 
	{
		// Only cursors from this activity's loader type are swapped in.
		if (loader instanceof QuickMessageActivity.QuickMessageCursorLoader)
		{
			mViewAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader is reset so the adapter stops using it.
		mViewAdapter.swapCursor(null);
	}

	/**
	 * Static, so the loader holds no reference to the activity; it runs the DAO query off the main
	 * thread.
	 */
	public static class QuickMessageCursorLoader extends CursorLoader 
	{
		/**
		 * Query captured at construction; it may be null before the first search.
		 */
		public CharSequence charSequence;

		QuickMessageCursorLoader(Context context, CharSequence query) 
		{
			super(context);
			charSequence = query;
		}

		@Override
		public Cursor loadInBackground() 
		{
			// The DAO builds the cursor, and CursorLoader delivers it to onLoadFinished.
			return QuickMessageDAO
					.getCursorQuickMessages(charSequence);
		}
	}

}
