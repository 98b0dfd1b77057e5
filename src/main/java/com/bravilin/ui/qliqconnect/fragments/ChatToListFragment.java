/*
 * Keeps a chat's recipient field and subject field in step with the host's recipient list.
 * Recipients are drawn as RecipientSpan chips in one EditText, or as a comma-separated plain list.
 * A text watcher, attached after setup, tracks the name typed after the chips and drops a
 * recipient whose name leaves the text. It then asks ChatActivity to open its contact picker with
 * the chip recipients and the typed word. The delete key removes a whole chip and reports it to
 * the host, which must implement ChatToListActionListener. The subject field autocompletes from
 * past conversation subjects loaded in the background, and onConversationEdited hands both
 * recipient lists and the subject to the host.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.widget.RecipientSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatToListFragment extends Fragment {
    private static final String TAG = "ChatToListFragment";
    /**
     * Recipients the host treats as current; the three-argument setRecipients can make this differ
     * from the recipients behind mSpans, and onConversationEdited reports both lists.
     */
    private final List<IRecipient> mRecipients = new ArrayList<>();
    private EditText mEdit;
    private ChatToListActionListener mListener;
    /**
     * Chips in rendered order; after a chip is deleted this is rebuilt from the Editable, so it
     * follows what is actually in the text.
     */
    private List<RecipientSpan> mSpans = new ArrayList<>();
    private AutoCompleteTextView mRegarding;
    /**
     * True only while spanEditText rewrites the text, so the watcher ignores that rewrite.
     */
    private boolean mTextSpanned;
    /**
     * True only while removeSpanEditText rewrites the text, so the watcher ignores that rewrite.
     */
    private boolean mTextDeSpanned;
    /**
     * Offset where the name being typed starts; saved and restored along with
     * suggestedContactName.
     */
    private int suggestedContactNamePosition;
    private StringBuilder suggestedContactName = new StringBuilder();
    // Off while the text watcher is being attached, so that doing so does not open the contact picker
    private boolean mSelectParticipants;

    public ChatToListFragment() {
        mSelectParticipants = false;
    }

    private TextWatcher mSuggestedWordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Programmatic rewrites are skipped, as is any edit whose replaced and inserted
            // lengths are equal.
            if (!mTextSpanned && !mTextDeSpanned && before != count) {

                boolean isRemove = false;

                SpannableStringBuilder builder = new SpannableStringBuilder();

                // Fewer characters inserted than replaced means a deletion.
                if (count < before) {
                    // remove
                    if (start >= suggestedContactNamePosition &&
                            start < suggestedContactNamePosition + suggestedContactName.length()) {
                        // Deleting inside the tracked name removes one character at the same
                        // offset; with the name at position 10 and a deletion at 12, index 2 is
                        // removed.
                        int index = start - suggestedContactNamePosition;
                        suggestedContactName.deleteCharAt(index);
                    }

                    // Rebuilds the chip prefix as the text should now read: each chip is followed
                    // by a space except the first one whose name is missing, and that recipient is
                    // dropped from mRecipients.
                    for (RecipientSpan span : mSpans) {
                        builder.append(span.toSpannableString());
                        // only the first recipient missing from the text is removed
                        if (!s.toString().contains(span.getRecipient().getDisplayName()) && !isRemove) {
                            mRecipients.remove(span.getRecipient());
                            isRemove = true;
                        } else {
                            builder.append(" ");
                        }
                    }
                } else {
                    // A new name starts when none is tracked or the edit lies outside it; an
                    // insertion right at its end, start equal to position plus length, continues
                    // it.
                    if (suggestedContactName.length() == 0 ||
                            (start < suggestedContactNamePosition ||
                                    start > suggestedContactNamePosition + suggestedContactName.length())) {
                        //out of suggestedContactName creating new suggestedContactName
                        suggestedContactNamePosition = start;
                        suggestedContactName = new StringBuilder();
                    }
                    // Takes only the characters beyond the replaced length: inserting 4 over 2 at
                    // start 5 appends characters 7 and 8, trimmed of spaces.
                    suggestedContactName.append(s.subSequence(before + start, start + count)
                            .toString().trim());

                    // Chips are unchanged on insertion, so each gets its trailing space as
                    // spanEditText writes them.
                    for (RecipientSpan span : mSpans) {
                        builder.append(span.toSpannableString());
                        builder.append(" ");
                    }
                }

                // Built from every chip in mSpans, including one just found missing from the text,
                // and passed to the picker as its current selection.
                List<IRecipient> spans = new ArrayList<>();

                for (RecipientSpan span : mSpans) {
                    spans.add(span.getRecipient());
                }

                String suggestedWord = "";
                // Whatever follows the chip prefix is the typed word: with an 8-character prefix
                // and text of length 10, the last 2 characters are passed; text no longer than the
                // prefix gives an empty word.
                if (builder.toString().length() < s.length()) {
                    suggestedWord = s.toString().substring(builder.toString().length(), s.toString().length());
                }

                // The picker opens only once the watcher is live and the host is a ChatActivity.
                if (mSelectParticipants && getActivity() instanceof ChatActivity)
                    ((ChatActivity) getActivity()).runSelectContacts(BaseActivity.SELECT_CONTACTS_CODE_EDIT, spans,
                            R.string.select_add_participants, suggestedWord);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.chat_to, container, false);

        mRegarding = v.findViewById(R.id.chat_regarading_edit);
        mRegarding.requestFocus();

        mEdit = v.findViewById(R.id.chat_to_edit);
        int type = mEdit.getInputType();
        type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        mEdit.setInputType(type);

        mEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on the press only, not the release; returning true stops the default
                // one-character deletion.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    return onDeleteKeyPressed();
                }
                return false;
            }
        });

        mRegarding.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                boolean consumed = false;

                // Only the Next action is consumed, moving focus to the message field through the
                // host; other actions keep their default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        mListener.onMessageFieldFocusRequested();
                        consumed = true;
                        break;
                }

                return consumed;
            }

        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {

        super.onActivityCreated(bundle);

        // Skips all setup when the host is finishing, so the watcher is never attached then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        fillRegardingAutoComplete();

        // Restores the tracked name and the rewrite flags written by onSaveInstanceState.
        if (bundle != null) {
            suggestedContactName = new StringBuilder(bundle.getString("suggestedContactName", ""));
            suggestedContactNamePosition = bundle.getInt("suggestedContactNamePosition");
            mTextSpanned = bundle.getBoolean("mTextSpanned");
            mTextDeSpanned = bundle.getBoolean("mTextDeSpanned");
        }

        // The watcher is attached 150 ms later, so text set or restored during setup in that
        // window never reaches it.
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSelectParticipants = false;
                mEdit.addTextChangedListener(mSuggestedWordWatcher);
                mSelectParticipants = true;
            }
        }, 150);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // Fails with a clear message when the host lacks the listener, so mListener is set for
            // every later callback.
            mListener = (ChatToListActionListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("The parent activity must implement ChatToListActionListener");
        }
    }

    /**
     * Chips are built from oldParticipants, then mRecipients is replaced with participants, so the
     * two lists can differ until the next call.
     */
    public void setRecipients(List<IRecipient> participants, List<IRecipient> oldParticipants, boolean spanText) {
        setRecipients(oldParticipants, spanText);

        mRecipients.clear();
        mRecipients.addAll(participants);
    }

    /**
     * Replaces both the recipient list and the chips; each chip is built with the edit's current
     * width.
     */
    public void setRecipients(List<IRecipient> recipients, boolean spanText) {

        mRecipients.clear();
        mRecipients.addAll(recipients);

        mSpans.clear();

        for (IRecipient recipient : recipients) {
            RecipientSpan span = RecipientSpan.fromRecipient(getActivity(), recipient, mEdit.getWidth());
            mSpans.add(span);
        }

        // Chip mode also shows the keyboard on the field; plain mode writes names only.
        if (spanText) {
            spanEditText();
            KeyboardListener.showSoftInput(getActivity(), mEdit);
        } else {
            removeSpanEditText();
        }

    }

    public void setRegarding(String regarding) {
        mRegarding.setText(regarding);
    }

    private void spanEditText() {

        // Must be set before setText so the watcher ignores this rewrite, and cleared after it.
        mTextSpanned = true;
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (RecipientSpan span : mSpans) {
            builder.append(span.toSpannableString());
            builder.append(" ");
        }

        mEdit.setText(builder);
        // Cursor goes to the end so typing follows the last chip; the tracked name is reset
        // because the text was rebuilt.
        mEdit.setSelection(mEdit.getText().length());
        suggestedContactName = new StringBuilder();
        mTextSpanned = false;

    }

    /**
     * For recipients Ann and Bob the text becomes "Ann, Bob " with the cursor at 0: a comma after
     * each name but the last, and a space after every name.
     */
    private void removeSpanEditText() {

        mTextDeSpanned = true;
        StringBuilder builder = new StringBuilder();
        suggestedContactName = new StringBuilder();
        int i = 0;

        for (RecipientSpan span : mSpans) {
            builder.append(span.getRecipient().getDisplayName());
            if (i != mSpans.size() - 1) {
                builder.append(",");
            }
            builder.append(" ");
            i++;
        }
        mEdit.setText(builder);
        mEdit.setSelection(0);
        suggestedContactName = new StringBuilder();

        mTextDeSpanned = false;

    }

    /**
     * Deletes a whole chip when nothing is selected and the cursor sits right at the chip's end;
     * otherwise returns false so the key deletes normally.
     */
    private boolean onDeleteKeyPressed() {

        Editable editable = mEdit.getText();
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);

        if (start == end) {

            // Only chips touching the cursor are found, and the first is used.
            RecipientSpan[] spans = editable.getSpans(start, end, RecipientSpan.class);
            RecipientSpan[] totalSpans = editable.getSpans(0, editable.length(), RecipientSpan.class);
            Log.e(TAG, "spans.lenght: " + spans.length + ", totalSpans.length: " + totalSpans.length);
            if (spans.length > 0) {
                RecipientSpan span = spans[0];
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);

                // A cursor inside or at the start of a chip falls through to normal deletion.
                if (spanEnd == start) {
                    // This replace fires the text watcher while mSpans still holds the removed
                    // chip, so the watcher's removal branch can drop that recipient from
                    // mRecipients.
                    editable.replace(spanStart, spanEnd, "");
                    editable.removeSpan(span);
                    mListener.onChatToRecipientRemoved(span.getRecipient());

                    RecipientSpan[] spanResult = editable.getSpans(0, editable.length(), RecipientSpan.class);

                    // Rebuilt from the chips left in the text, in the order getSpans returns them.
                    mSpans = new ArrayList<>(Arrays.asList(spanResult));

                    return true;
                }
            }
        }
        return false;
    }

    public void onConversationEdited() {

        List<IRecipient> spans = new ArrayList<>();

        for (RecipientSpan span : mSpans) {
            spans.add(span.getRecipient());
        }

        // mRecipients goes as the old list and the chips' recipients as the new list, with the
        // current subject.
        mListener.onConversationEdited(mRecipients, spans, mRegarding.getText().toString());
    }

    private void fillRegardingAutoComplete() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // Subjects are read off the main thread; any failure is logged and an empty set returned,
        // so the field still gets an adapter.
        new AsyncTask<Void, Void, Set<String>>() {
            @Override
            protected Set<String> doInBackground(Void... params) {
                try {
                    return ConversationDAO.getConversationSubjects();
                } catch (Throwable t) {
                    Log.e(TAG, t.toString(), t);
                }
                return new HashSet<>();
            }

            @Override
            protected void onPostExecute(Set<String> strings) {
                try {
                    // The fragment may have been detached during the load, so the adapter is set
                    // only while it is still added to a live activity.
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    ArrayAdapter<String> regardingAdapter = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_row);
                    for (final String string : strings) {
                        regardingAdapter.add(string);
                    }
                    mRegarding.setAdapter(regardingAdapter);
                } catch (Throwable t) {
                    Log.e(TAG, t.toString(), t);
                }

            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onActivityCreated.
        outState.putString("suggestedContactName", suggestedContactName.toString());
        outState.putInt("suggestedContactNamePosition", suggestedContactNamePosition);
        outState.putBoolean("mTextSpanned", mTextSpanned);
        outState.putBoolean("mTextDeSpanned", mTextDeSpanned);
    }

    /**
     * The hosting activity must implement this; onAttach enforces it.
     */
    public interface ChatToListActionListener {

        void onChatToRecipientRemoved(IRecipient chatToRecipient);

        void onChatToRecipientSelected(IRecipient chatToRecipient);

        void onConversationEdited(List<IRecipient> oldRecipients, List<IRecipient> newRecipients, String what);

        void onMessageFieldFocusRequested();
    }

}
