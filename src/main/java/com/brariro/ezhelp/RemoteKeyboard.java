/*
 * Builds an on-screen panel of special-key buttons and a text field subclass that forward keys to
 * a remote session as press and release calls on the ZOOKViewer taken from the activity's
 * EzHelpLib. RemoteKeyboard binds one shared click listener to every panel button. That listener
 * either switches the ViewFlipper between pages of keys or sends fixed key sequences. KeyEditView
 * intercepts hardware and soft keyboard events and tracks Ctrl, Alt and Shift across onKeyDown and
 * onKeyUp. It translates key codes through an optional KeyMap table and checks the panel's
 * visibility to decide how Back is handled.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

public class RemoteKeyboard {
	public EzHelpLib lib;
	public Activity_Remote activity;
	public ZOOKViewer viewer;
	public View rootView;
	/**
	 * These are static, so all instances share them, and constructing another RemoteKeyboard
	 * replaces them with that panel's check boxes.
	 */
	public static CheckBox shiftBox;
	public static CheckBox ctrlBox;
	public static CheckBox altBox;
	public KeyEditView keyEdit;
	public ViewFlipper flipper;
	
	/**
	 * act.ezHelpLib and act.keyEditView are read and kept here, so the activity must set both
	 * before construction. Every id passed to bindKey must exist under root; otherwise
	 * findViewById returns null and setting the listener throws.
	 */
	public RemoteKeyboard(Activity_Remote act, View root) {/*{{{*/
		activity=act;
		lib=activity.ezHelpLib;
		viewer=lib.zookViewer;
		rootView = root;
		keyEdit=act.keyEditView;
		flipper = (ViewFlipper)root.findViewById(R.id.FuncKey_Flipper);
		shiftBox=(CheckBox)root.findViewById(R.id.key_shift);
		ctrlBox=(CheckBox)root.findViewById(R.id.key_ctrl);
		altBox=(CheckBox)root.findViewById(R.id.key_alt);
		bindKey(R.id.key_win);
		bindKey(R.id.key_desk);
		bindKey(R.id.key_esc);
		bindKey(R.id.key_tap);
		bindKey(R.id.key_del);
		bindKey(R.id.key_more); 
		bindKey(R.id.key_ctrlc);
		bindKey(R.id.key_ctrlv);
		bindKey(R.id.key_ctrlx);
		bindKey(R.id.key_altf4);
		bindKey(R.id.key_cad);
		bindKey(R.id.key_arrow); 
		bindKey(R.id.key_func);
		bindKey(R.id.key_back1);
		bindKey(R.id.key_left);
		bindKey(R.id.key_right);
		bindKey(R.id.key_up);
		bindKey(R.id.key_down);
		bindKey(R.id.key_back2);
		bindKey(R.id.key_f1);
		bindKey(R.id.key_f2);
		bindKey(R.id.key_f3);
		bindKey(R.id.key_f4);	
		bindKey(R.id.key_f5);
		bindKey(R.id.key_f6);
		bindKey(R.id.key_f7);
		bindKey(R.id.key_f8);	
		bindKey(R.id.key_f9);
		bindKey(R.id.key_f10);
		bindKey(R.id.key_f11);
		bindKey(R.id.key_f12);
		bindKey(R.id.key_back3);
	}/*}}}*/
	
	/**
	 * KeyEditView uses this to decide whether to intercept Back, and only View.VISIBLE counts, so
	 * INVISIBLE and GONE both let Back pass through.
	 */
	public int getRootVisibility() {/*{{{*/
		return rootView.getVisibility();
	}/*}}}*/


	/**
	 * Asks the window for fullscreen and hides the soft keyboard using keyEdit's window token. It
	 * then empties the field through clearText, so textCleared gets set, and finally removes the
	 * panel from layout with GONE.
	 */
	public void hideKeyboard() {/*{{{*/
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(keyEdit.getWindowToken(), 0);
		keyEdit.clearText();
		rootView.setVisibility(View.GONE);
	}/*}}}*/
	
	/**
	 * The hidden buttons keep their click listeners, so making them visible again restores their
	 * behaviour; shiftBox and ctrlBox stay visible.
	 */
	public void hideModifierKeys() {/*{{{*/
		altBox.setVisibility(View.GONE);
		((Button)rootView.findViewById(R.id.key_win)).setVisibility(View.GONE);
		((Button)rootView.findViewById(R.id.key_desk)).setVisibility(View.GONE);
		((Button)rootView.findViewById(R.id.key_altf4)).setVisibility(View.GONE);
		((Button)rootView.findViewById(R.id.key_cad)).setVisibility(View.GONE);
	}/*}}}*/
	
	/**
	 * All buttons share clickListener, which tells them apart by view id, so a new button needs
	 * both a bindKey call and a branch in onClick.
	 */
	public void bindKey(int buttonId) {/*{{{*/
		Button key = (Button)rootView.findViewById(buttonId);
		key.setOnClickListener(clickListener);
	}/*}}}*/

	public View.OnClickListener clickListener = new View.OnClickListener() {/*{{{*/
	    
		@Override
	    public void onClick(View v) {
			// The ifs are independent rather than else-if, and because ids are distinct at most
			// one branch matches. Page numbers are flipper child positions: key_more shows 1,
			// key_arrow 2, key_func 3, key_back1 0, and key_back2 and key_back3 both show 1, so
			// the layout's child order must match.
			int id = v.getId();
			if(id == R.id.key_more)
				flipper.setDisplayedChild(1);
			if(id == R.id.key_arrow)
				flipper.setDisplayedChild(2);
			if(id == R.id.key_func)
				flipper.setDisplayedChild(3);
			if(id == R.id.key_back1)
				flipper.setDisplayedChild(0);
			if(id == R.id.key_back2)
				flipper.setDisplayedChild(1);
			if(id == R.id.key_back3)
				flipper.setDisplayedChild(1);
			
			// Single keys send a press immediately followed by a release of the same value, so the
			// remote side never sees the key held.
			if( id == R.id.key_win) {				
				viewer.SendKeyEvent(0, 0xffeb, true);
				viewer.SendKeyEvent(0, 0xffeb, false);
			}
			// Combinations press the modifier, then the key, and release them in reverse order;
			// key_desk holds the same value key_win sends while tapping 'd'.
			if( id == R.id.key_desk) {
				viewer.SendKeyEvent(0, 0xffeb, true);
				viewer.SendKeyEvent(0, 'd', true);
				viewer.SendKeyEvent(0, 'd', false);
				viewer.SendKeyEvent(0, 0xffeb, false);
			}
			if( id == R.id.key_esc) {
				viewer.SendKeyEvent(0, 0xff1b, true);
				viewer.SendKeyEvent(0, 0xff1b, false);
			}
			if( id == R.id.key_tap) {
				viewer.SendKeyEvent(0, 0xff09, true);
				viewer.SendKeyEvent(0, 0xff09, false);
			}
			if( id == R.id.key_del) {
				viewer.SendKeyEvent(0, 0xff08, true);
				viewer.SendKeyEvent(0, 0xff08, false);
			}
			// 0xffe3 is the value KeyMap gives KEYCODE_CTRL_LEFT, so this branch and the next two
			// hold that key around a lowercase letter.
			if( id == R.id.key_ctrlc) {
				viewer.SendKeyEvent(0, 0xffe3, true);
				viewer.SendKeyEvent(0, 'c', true);
				viewer.SendKeyEvent(0, 'c', false);
				viewer.SendKeyEvent(0, 0xffe3, false);
			}
			if( id == R.id.key_ctrlv) {
				viewer.SendKeyEvent(0, 0xffe3, true);
				viewer.SendKeyEvent(0, 'v', true);
				viewer.SendKeyEvent(0, 'v', false);
				viewer.SendKeyEvent(0, 0xffe3, false);
			}
			if( id == R.id.key_ctrlx) {
				viewer.SendKeyEvent(0, 0xffe3, true);
				viewer.SendKeyEvent(0, 'x', true);
				viewer.SendKeyEvent(0, 'x', false);
				viewer.SendKeyEvent(0, 0xffe3, false);
			}
			// 0xffe9 is KeyMap's value for KEYCODE_ALT_LEFT, and 0xffc1 is the same value key_f4
			// sends.
			if( id == R.id.key_altf4) {
				viewer.SendKeyEvent(0, 0xffe9, true);
				viewer.SendKeyEvent(0, 0xffc1, true);
				viewer.SendKeyEvent(0, 0xffc1, false);
				viewer.SendKeyEvent(0, 0xffe9, false);
			}
			// Holds the Ctrl value and then the Alt value, taps 0xffff (KeyMap's value for
			// KEYCODE_FORWARD_DEL), and then releases the modifiers in reverse order.
			if( id == R.id.key_cad) {
				viewer.SendKeyEvent(0, 0xffe3, true);
				viewer.SendKeyEvent(0, 0xffe9, true);
				viewer.SendKeyEvent(0, 0xffff, true);
				viewer.SendKeyEvent(0, 0xffff, false);
				viewer.SendKeyEvent(0, 0xffe9, false);
				viewer.SendKeyEvent(0, 0xffe3, false);
			}
			if( id == R.id.key_left) {
				viewer.SendKeyEvent(0, 0xff51, true);
				viewer.SendKeyEvent(0, 0xff51, false);
			}
			if( id == R.id.key_right) {
				viewer.SendKeyEvent(0, 0xff53, true);
				viewer.SendKeyEvent(0, 0xff53, false);
			}
			if( id == R.id.key_up) {
				viewer.SendKeyEvent(0, 0xff52, true);
				viewer.SendKeyEvent(0, 0xff52, false);
			}
			if( id == R.id.key_down) {
				viewer.SendKeyEvent(0, 0xff54, true);
				viewer.SendKeyEvent(0, 0xff54, false);
			}		
			// F1 to F12 use the consecutive values 0xffbe to 0xffc9, the same ones KeyMap lists
			// for KEYCODE_F1 to KEYCODE_F12.
			if( id == R.id.key_f1) {
				viewer.SendKeyEvent(0, 0xffbe, true);
				viewer.SendKeyEvent(0, 0xffbe, false);
			}
			if( id == R.id.key_f2) {
				viewer.SendKeyEvent(0, 0xffbf, true);
				viewer.SendKeyEvent(0, 0xffbf, false);
			}
			if( id == R.id.key_f3) {
				viewer.SendKeyEvent(0, 0xffc0, true);
				viewer.SendKeyEvent(0, 0xffc0, false);
			}	
			if( id == R.id.key_f4) {
				viewer.SendKeyEvent(0, 0xffc1, true);
				viewer.SendKeyEvent(0, 0xffc1, false);
			}
			if( id == R.id.key_f5) {
				viewer.SendKeyEvent(0, 0xffc2, true);
				viewer.SendKeyEvent(0, 0xffc2, false);
			}
			if( id == R.id.key_f6) {
				viewer.SendKeyEvent(0, 0xffc3, true);
				viewer.SendKeyEvent(0, 0xffc3, false);
			}
			if( id == R.id.key_f7) {
				viewer.SendKeyEvent(0, 0xffc4, true);
				viewer.SendKeyEvent(0, 0xffc4, false);
			}
			if( id == R.id.key_f8) {
				viewer.SendKeyEvent(0, 0xffc5, true);
				viewer.SendKeyEvent(0, 0xffc5, false);
			}			
			if( id == R.id.key_f9) {
				viewer.SendKeyEvent(0, 0xffc6, true);
				viewer.SendKeyEvent(0, 0xffc6, false);
			}
			if( id == R.id.key_f10) {
				viewer.SendKeyEvent(0, 0xffc7, true);
				viewer.SendKeyEvent(0, 0xffc7, false);
			}
			if( id == R.id.key_f11) {
				viewer.SendKeyEvent(0, 0xffc8, true);
				viewer.SendKeyEvent(0, 0xffc8, false);
			}
			if( id == R.id.key_f12) {
				viewer.SendKeyEvent(0, 0xffc9, true);
				viewer.SendKeyEvent(0, 0xffc9, false);
			}
		}
	};/*}}}*/
	
	/**
	 * The constructor does not set lib, activity or viewer. They must be assigned before key
	 * events arrive, because the handlers dereference viewer and activity.remoteKeyboard.
	 */
	@SuppressLint("AppCompatCustomView")
	public static class KeyEditView extends EditText {/*{{{*/
		public EzHelpLib lib;
		public Activity_Remote activity;
		public ZOOKViewer viewer;
		/**
		 * Only onKeyUp reads this, for the delete key, and this class sets it nowhere except back
		 * to 0.
		 */
		public int		keyState = 0; 
		/**
		 * clearText sets this to true, and this class never sets it back to false.
		 */
		public boolean textCleared = false;
		/**
		 * While this is null, onKeyDown and onKeyUp handle only delete and Enter themselves and
		 * pass every other key to EditText.
		 */
		public KeyMap	keyMap = null; 
		/**
		 * These flags follow physical modifier keys seen by onKeyDown and onKeyUp, and they are
		 * independent of the on-screen ctrlBox, altBox and shiftBox.
		 */
		public boolean ctrlDown = false;
		public boolean altDown = false;
		public boolean shiftDown = false;
		
		/**
		 * NO_EXTRACT_UI keeps the IME from switching to its full-screen editor. setRawInputType
		 * sets the text class and no-suggestions flag without changing the view's text
		 * transformation.
		 */
		public KeyEditView(Context context, AttributeSet attrs) {/*{{{*/
			super(context, attrs);
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
			setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}/*}}}*/
		
		// Maps Android key codes to the keysyms sent to the remote side
		public class KeyMap {
			/**
			 * keyCodes and keySyms are parallel arrays of 35 entries each, and translate pairs
			 * them by index, so an entry added to one must go at the same position in the other.
			 * For example, KEYCODE_TAB at index 4 pairs with 0xff09.
			 */
			public final int[] keyCodes = 
			{
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_FORWARD_DEL,
				KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
				KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT,
				KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_CAPS_LOCK,
				KeyEvent.KEYCODE_SCROLL_LOCK, KeyEvent.KEYCODE_NUM_LOCK, KeyEvent.KEYCODE_SYSRQ, KeyEvent.KEYCODE_BREAK,
				KeyEvent.KEYCODE_F1,
				KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6,
				KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F11,
				KeyEvent.KEYCODE_F12
			};
			
			public final int[] keySyms =
			{
				0xff96, 0xff97, 0xff98, 0xff99, 0xff09, 0xff63, 0xffff, 0xff50, 0xff57,
				0xff55, 0xff56, 0xffe3, 0xffe4, 0xffe9, 0xffea, 0xffe1, 0xffe2, 0xff1b,
				0xffe5, 0xff14, 0xff7f, 0xff15, 0xff6b, 0xffbe, 0xffbf, 0xffc0,
				0xffc1, 0xffc2, 0xffc3, 0xffc4, 0xffc5, 0xffc6, 0xffc7, 0xffc8, 
				0xffc9
			};

			/**
			 * Returns the keysym at the first matching index, or -1 when the code is absent.
			 * Callers test ks > 0, so -1 hands the key back to EditText; KEYCODE_F1 at index 23
			 * gives 0xffbe.
			 */
			public int translate(int keyCode) {/*{{{*/
				int i;
				for(i=0; i < keyCodes.length; i++) {
					if( keyCode == keyCodes[i])
						return keySyms[i];
				}
				return -1;
			}/*}}}*/
		}
		
		/**
		 * textCleared is set before setText, so it is already true while setText notifies any
		 * text-change listeners.
		 */
		public void clearText() {/*{{{*/
			textCleared = true;
			setText("");
		}/*}}}*/
		
		/**
		 * This runs before the IME sees the event, so Back can be caught while the soft keyboard
		 * is open, when the IME would otherwise take it to close itself. Back is consumed only
		 * while the panel is visible.
		 */
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {/*{{{ */
			if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && 
				activity.remoteKeyboard.getRootVisibility() == View.VISIBLE ) {
				viewer.postMessage(1324, 0, 0);
				return true;
			}
			return super.dispatchKeyEventPreIme(event);
		}/*}}}*/
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{/*{{{*/
			// Delete and Enter are handled before keyMap is checked, so they are sent even when
			// keyMap is null. Only the press goes out here, and onKeyUp sends the release.
			if( keyCode == KeyEvent.KEYCODE_DEL) {
				viewer.SendKeyEvent(0, 0xff08, true);
				return true;
			}
			if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER){
				viewer.SendKeyEvent(0, 0xff8d, true);
				return true;
			}
			if( keyMap != null) {
				// When Ctrl and Alt are both held, forward delete translates to 0xffff and is sent
				// as a press, and any other key continues to the checks below.
				if( ctrlDown && altDown) {
					if( keyCode == KeyEvent.KEYCODE_FORWARD_DEL) { 
						int ks = keyMap.translate(keyCode);
						viewer.SendKeyEvent(0, ks, true);
						return true;
					}			
				}
				if(ctrlDown || altDown) {
					// Digits are converted by arithmetic rather than through keyMap: KEYCODE_5 is
					// 12 and KEYCODE_0 is 7, so 12 - 7 + 0x30 = 0x35, ASCII '5'. KEYCODE_0 lies
					// outside this range and falls through to translate.
					if( keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9 ){
						int ks = keyCode - KeyEvent.KEYCODE_0 + 0x30;
						viewer.SendKeyEvent(0, ks, true);
						return true;
					}
					else if( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z ){
						// Letters become uppercase ASCII: KEYCODE_C is 31 and KEYCODE_A is 29, so
						// 31 - 29 + 0x41 = 0x43, 'C'.
						int ks = keyCode - KeyEvent.KEYCODE_A + 0x41;
						viewer.SendKeyEvent(0, ks, true);
						return true;
					}
				}
				else if( shiftDown) {
					// The range KEYCODE_DPAD_UP to KEYCODE_DPAD_RIGHT (19 to 22) spans up, down,
					// left and right.
					if( keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
						int ks = keyMap.translate(keyCode);
						viewer.SendKeyEvent(0, ks, true);
						return true;
					}
				}
				// After its flag is set, a modifier still reaches translate below, so its own
				// press is forwarded too; KEYCODE_CTRL_LEFT sends 0xffe3.
				if( keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT ) {
					ctrlDown = true;
				} else if( keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT ) {
					altDown = true;
				} else if( keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
					shiftDown = true;
				}
				int ks = keyMap.translate(keyCode);
				// Unmapped keys go to EditText, so ordinary characters are typed into the field
				// instead of being sent here.
				if( ks > 0) {
					viewer.SendKeyEvent(0, ks, true);
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}/*}}}*/
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{/*{{{*/
			// keyState 0 sends the release for onKeyDown's backspace press, and 2 suppresses this
			// release and resets to 0. Any other value sends nothing, and the event is consumed in
			// every case.
			if( keyCode == KeyEvent.KEYCODE_DEL) {
				if( keyState == 0)
					viewer.SendKeyEvent(0, 0xff08, false);	//backspace
				else if( keyState == 2) 
					keyState = 0;
				return true;
			}
			if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER){
				viewer.SendKeyEvent(0, 0xff8d, false);
				clearText();
				return true;
			}
			if( keyMap != null) {
				// Digits and letters pressed with Ctrl or Alt are released as onKeyDown sent them.
				if(ctrlDown || altDown) {
					if( keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9 ){
						viewer.SendKeyEvent(0, keyCode - KeyEvent.KEYCODE_0 + 0x30, false);
						return true;
					}
					else if( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z ){
						viewer.SendKeyEvent(0, keyCode - KeyEvent.KEYCODE_A + 0x41, false);
						return true;
					}
				}
				// The flag is cleared before translate, so a released modifier is both forgotten
				// and forwarded as a release.
				if( keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT )
					ctrlDown = false;
				else if( keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT )
					altDown = false;
				else if( keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT )
					shiftDown = false;
				// This uses the same lookup as onKeyDown, so each mapped press gets a release with
				// the same value.
				int ks = keyMap.translate(keyCode);
				if( ks > 0) {
					viewer.SendKeyEvent(0, ks, false);
					return true;
				}
			}
			return super.onKeyUp(keyCode, event);
		}/*}}}*/
		
		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {/*{{{*/
			return super.onKeyLongPress(keyCode, event);
		}/*}}}*/
		
		@Override
		public void onEditorAction(int actionCode) {/*{{{*/
			super.onEditorAction(actionCode);
		}/*}}}*/
		
	}/*}}}*/
	
}
