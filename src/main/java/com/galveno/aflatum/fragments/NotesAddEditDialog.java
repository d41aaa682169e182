/*
 * Edits or creates a note for a case in a modal dialog. The constructor reads the case id and an
 * optional NoteInfo from the extras, fills the text field and color spinner, and sets edit mode
 * from the note id. Save runs doneClick, which checks and trims the text, then asks the
 * CasesActivity to edit or create the note. It passes a handler that receives 0 on success or a
 * string resource id on failure. On success the caller's handler gets an empty message 0 from a
 * background task and the dialog closes, while Cancel asks for confirmation whenever the field
 * holds text.
 */
package com.galveno.aflatum.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Spinner;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.ColorAdapterV2;
import com.galveno.aflatum.adapters.NotesListAdapter;
import com.galveno.aflatum.engine.NoteInfo;

import ru.pelvomex.utils.Utils;

public class NotesAddEditDialog extends AlertDialog implements TextWatcher, DialogInterface.OnDismissListener {

    private CasesActivity mActivity;
    private TextInputLayout mNote;
    private View mView;
    private Spinner mColorSpinner;
    private int mCaseId;
    private NoteInfo mNoteInfo;
    private Handler mHandler;
    /**
     * Limit read from resources: reaching it while typing shows a warning, and saving cuts longer
     * text down to it.
     */
    private int mNoteTextMaxLength;
    /**
     * True only for a note with a positive id; a note passed with id 0 or less is saved through
     * createNote as a new one.
     */
    private boolean mIsEdit = false;

    protected NotesAddEditDialog(CasesActivity activity, Bundle extras, Handler handler) {
        super(activity);
        mNoteTextMaxLength = activity.getResources().getInteger(R.integer.note_text_max_length);
        mActivity = activity;
        mHandler = handler;
        mView = View.inflate(activity, R.layout.notes_add_edit, null);
        // Back presses and outside taps do nothing, so only the two buttons can close the dialog.
        setCancelable(false);
        // Buttons get null listeners here and real View listeners in onCreate, because an
        // AlertDialog button listener dismisses the dialog, which would close it even when the
        // check fails.
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.save_label), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_label), (DialogInterface.OnClickListener) null);
        setView(mView);
        mCaseId = extras.getInt("cases_case_id");
        mNoteInfo = (NoteInfo) extras.getSerializable("cases_note_info");
        if (mNoteInfo != null) {
            mIsEdit = mNoteInfo.id > 0;
        }
        mNote = (TextInputLayout) mView.findViewById(R.id.note);
        mNote.setHint(getString(R.string.note_label));
        mNote.getEditText().addTextChangedListener(this);
        mColorSpinner = (Spinner) mView.findViewById(R.id.colorSpinner);
        mColorSpinner.setAdapter(ColorAdapterV2.getAdapter(mActivity, NotesListAdapter.ENoteColor.getTextColors(mActivity)));
        if (mIsEdit) {
            mNote.getEditText().setText(mNoteInfo.text);
            mNote.getEditText().setSelection(mNote.getEditText().length());
            // The color is stored as the spinner position (see doneClick), so the order of
            // ENoteColor.getTextColors decides which color an index means.
            mColorSpinner.setSelection(mNoteInfo.color);
        }
        hideError();
    }

    public static void show(CasesActivity activity, Bundle extras, Handler handler) {
        NotesAddEditDialog dialog = new NotesAddEditDialog(activity, extras, handler);
        // The title depends only on whether the extras hold the note key, while the save path
        // depends on the note id.
        dialog.setTitle(extras != null && extras.containsKey("cases_note_info") ? R.string.edit_note_label : R.string.add_note_label);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton returns the buttons only after super.onCreate has built the layout, so the
        // listeners are attached here.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClick();
            }
        });
        getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field closes at once; any text, including the loaded text of an edited
                // note, first asks whether to discard it.
                if (mNote.getEditText().getText().length() > 0) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only Yes closes the editor; No just closes the question and
                                // leaves the editor open.
                                case BUTTON_POSITIVE:
                                    dismiss();
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                    dialog.setMessage(R.string.cancel_all_changes_label);
                    dialog.setPositiveButton(R.string.yes_label, listener);
                    dialog.setNegativeButton(R.string.no_label, listener);
                    dialog.show();
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change while the length is at or above the limit, so each keystroke there
        // opens another message dialog.
        if (mNote.getEditText().length() >= mNoteTextMaxLength) {
            CasesActivity.showDialog(getContext(), getString(R.string.dialog_note_max_length_label), R.string.ok_label, 0, 0, null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mNote.getEditText().removeTextChangedListener(this);
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    private void doneClick() {
        hideError();
        // A new NoteInfo is made when the extras carried none; it stays in the field, so a retry
        // after a failed save reuses it.
        if (mNoteInfo == null) {
            mNoteInfo = new NoteInfo();
        }
        // Trimming happens before both the empty check and the length cut, so text of only spaces
        // counts as empty.
        mNoteInfo.text = mNote.getEditText().getText().toString().trim();
        if (TextUtils.isEmpty(mNoteInfo.text)) {
            showError(R.string.err_note_text_is_empty);
        } else {
            // For example, with a limit of 10 a 14-character text keeps characters 0 to 9.
            if (mNoteInfo.text.length() > mNoteTextMaxLength) {
                mNoteInfo.text = mNoteInfo.text.substring(0, mNoteTextMaxLength);
            }
            mNoteInfo.color = mColorSpinner.getSelectedItemPosition();
            // Built on the clicking thread, so handleMessage runs there; what carries 0 for
            // success or a string resource id to show.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // showError ignores 0, so nothing is shown on success.
                        showError(msg.what);
                        if (msg.what == 0) {
                            // The caller's handler is signalled from a background task, and the
                            // dialog closes without waiting for it.
                            Utils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null)
                                        mHandler.sendEmptyMessage(0);
                                }
                            });
                            dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // Edit mode sends the updated note; otherwise the note is created under mCaseId.
            if (mIsEdit) {
                mActivity.editNote(mNoteInfo, handler);
            } else {
                mActivity.createNote(mCaseId, mNoteInfo, handler);
            }
        }
    }

    private void showError(int resId) {
        if (resId != 0) {
            switch (resId) {
                // Only the empty-text error appears under the field; every other id becomes a
                // toast from the activity.
                case R.string.err_note_text_is_empty:
                    TextInputLayout input = mNote;
                    input.setError(getString(resId));
                    input.setErrorEnabled(true);
                    break;
                default:
                    mActivity.showToast(resId);
                    break;
            }
        }
    }

    private void hideError() {
        mNote.setErrorEnabled(false);
    }


}
