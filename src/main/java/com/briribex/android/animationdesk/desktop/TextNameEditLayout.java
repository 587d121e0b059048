/*
 * Lets the user rename the current project from an editable name field. Both the done action and
 * losing focus call updateFileName. That method compares the trimmed text with the project's name,
 * asks KMADStore to rename only when the two differ, and toasts the result. It then always puts
 * the project's name back in the field. The field is found in onFinishInflate, so setText and
 * updateFileName need the inflated layout containing R.id.file_desk_name.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.SharedPreferenceHandler;

/**
 * The project name in the desk's action bar. Editing it and confirming (done key, leaving the
 * field or saving) renames the current project through KMADStore.modifyNoteTitle.
 */
public class TextNameEditLayout extends RelativeLayout {

	private EditText nameText;

	public TextNameEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameText = (EditText) findViewById(R.id.file_desk_name);
		nameText.setSingleLine(true);
		nameText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Runs for any action id, not only done. Returning false lets the default action
			// handling go on as well.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				updateFileName();
				// Clearing focus fires the focus listener, which calls updateFileName again.
				// Because the first call has already reset the field to the project's name, the
				// second call sees no difference and neither renames nor toasts.
				nameText.clearFocus();
				return false;
			}
		});
		nameText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateFileName();
				}
			}
		});
	}

	public void setText(String name) {
		nameText.setText(name);
	}

	/** Renames the current project to the typed name if it differs, then shows the project's name. */
	public void updateFileName() {
		KMAD ad = KMADStore.getKMADStore().getCurrentAD();
		if (ad == null) {
			return;
		}
		// Surrounding spaces are dropped before comparing: typing "  Walk  " into a project
		// already named "Walk" renames nothing.
		String typed = nameText.getText().toString().trim();
		if (!typed.equals(ad.getProjectName())) {
			int status = KMADStore.getKMADStore().modifyNoteTitle(typed, ad);
			switch (status) {
			case KMADStore.FILE_NAME_SAVED:
				// Stores the name the project holds after the rename as the last-opened title.
				SharedPreferenceHandler.getInstance().setLastOpenADTitle(ad.getProjectName());
				Cofig.showToast(R.string.project_updatename, Toast.LENGTH_SHORT);
				break;
			case KMADStore.FILE_NAME_EMPTY:
				Cofig.showToast(R.string.project_isnomeornull, Toast.LENGTH_SHORT);
				break;
			case KMADStore.FILE_NAME_TO_LONG:
				Cofig.showToast(R.string.project_filename_too_long, Toast.LENGTH_SHORT);
				break;
			case KMADStore.FILE_NAME_CONTAINS_WRONG_CHARS:
				Cofig.showToast(R.string.project_name_special_char_warning, Toast.LENGTH_SHORT);
				break;
			case KMADStore.FILE_NAME_DOUBLE:
				Cofig.showToast(R.string.project_name_input_again, Toast.LENGTH_SHORT);
				break;
			default:
				Cofig.showToast(R.string.project_filename_not_saved, Toast.LENGTH_SHORT);
				break;
			}
		}
		// Runs on every path, so a rejected name reverts the field to the name the project still
		// holds.
		setText(ad.getProjectName());
	}
}
