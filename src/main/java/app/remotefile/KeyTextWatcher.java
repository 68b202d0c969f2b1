/*
 * Turns edits in a RemoteKeyboard.KeyEditView into remote input, following TextWatcher's call
 * order of before, on, then after. beforeTextChanged saves the whole old text, and onTextChanged
 * saves just the inserted slice. afterTextChanged either sends a composition change derived from
 * the common prefix of the old and new text, or, when Shift, Ctrl or Alt is checked, sends the
 * first inserted character wrapped in those modifiers and restores the old text. The view's
 * keyState is 1 during an edit, 2 after a pure deletion and 0 after a reset.
 */
package app.remotefile;

import android.text.Editable;
import android.text.TextWatcher;

import com.brariro.ezhelp.RemoteKeyboard;

import java.io.UnsupportedEncodingException;

public class KeyTextWatcher implements TextWatcher {
	public final RemoteKeyboard.KeyEditView view;
	public String currentText;
	public String previousText;
	public String insertedText;

	public KeyTextWatcher(final RemoteKeyboard.KeyEditView view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		previousText = s.toString();
		// keyState 1 marks an edit in progress.
		this.view.keyState = 1;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the replacing slice is kept; typing "c" after "ab" gives start 2 and count 1, so
		// insertedText is "c".
		insertedText = s.subSequence(start, start + count).toString();
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// With no viewer, or after clearText set textCleared, nothing is sent; the flag is
		// consumed and all three modifier boxes are unchecked.
		if ((this.view.viewer != null) && (!this.view.textCleared)) {
			boolean shift = RemoteKeyboard.shiftBox.isChecked();
			boolean ctrl = RemoteKeyboard.ctrlBox.isChecked();
			boolean alt = RemoteKeyboard.altBox.isChecked();
			if ((!shift) && (!ctrl) && (!alt)) {
				currentText = editable.toString();
				// index of the first differing character, -1 if the text is unchanged
				int i = -1;
				if (previousText != currentText) {
					if ((previousText != null) && (currentText != null)) {
						int j = 0;
						// For example, old "abc" and new "abd" stop j at 2, giving a deleteNum of
						// 1 and an addString of "d"; old "abc" and new "ab" also stop at 2 but
						// give an empty addString.
						while ((j < previousText.length()) && (j < currentText.length()) && (previousText.charAt(j) == currentText.charAt(j))) {
							++j;
						}
						// If j reached the end of both strings, the texts are equal and i stays
						// -1, so nothing is sent.
						if ((j < currentText.length()) || (j < previousText.length())) {
							i = j;
						}
					} else {
						// A null on either side treats the whole text as changed from index 0.
						i = 0;
					}
				}

				if (i < 0)
					return;

				int deleteNum = previousText.length() - i;
				String addString = currentText.substring(i, currentText.length());
				if (addString.length() <= 0) {
					this.view.viewer.SendChangeLangComposition((short) deleteNum, null);
					// An empty addString means only deletion, which sets keyState to 2.
					this.view.keyState = 2;
				} else if (addString.equals("\n")) {
					// X11 keysym KP_Enter
					this.view.viewer.SendKeyEvent(0, 65421, true);
					this.view.viewer.SendKeyEvent(0, 65421, false);
					// After Enter the field is emptied, so the next edit starts from empty text.
					this.view.clearText();
				} else {
					this.view.viewer.SendChangeLangComposition((short) deleteNum, addString);
				}
			} else {
				// X11 keysyms: 65505 Shift_L, 65507 Control_L, 65513 Alt_L
				if (shift) {
					this.view.viewer.SendKeyEvent(0, 65505, true);
				}
				if (ctrl) {
					this.view.viewer.SendKeyEvent(0, 65507, true);
				}
				if (alt) {
					this.view.viewer.SendKeyEvent(0, 65513, true);
				}
				try {
					if (insertedText.length() > 0) {
						byte[] bytes = insertedText.getBytes("ISO-8859-1");
						this.view.viewer.SendKeyEvent(0, bytes[0] & 0xff, true);
						this.view.viewer.SendKeyEvent(0, bytes[0] & 0xff, false);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if (shift) {
					this.view.viewer.SendKeyEvent(0, 65505, false);
					RemoteKeyboard.shiftBox.setChecked(false);
				}
				if (ctrl) {
					this.view.viewer.SendKeyEvent(0, 65507, false);
					RemoteKeyboard.ctrlBox.setChecked(false);
				}
				if (alt) {
					this.view.viewer.SendKeyEvent(0, 65513, false);
					RemoteKeyboard.altBox.setChecked(false);
				}
				// The listener is detached while the old text is put back, so setText does not
				// re-enter afterTextChanged; the character typed with modifiers does not stay in
				// the field.
				this.view.removeTextChangedListener(this);
				this.view.setText(previousText);
				this.view.setSelection(previousText.length());
				this.view.addTextChangedListener(this);
			}
		} else {
			this.view.keyState = 0;
			this.view.textCleared = false;
			RemoteKeyboard.shiftBox.setChecked(false);
			RemoteKeyboard.ctrlBox.setChecked(false);
			RemoteKeyboard.altBox.setChecked(false);
		}
	}
}
