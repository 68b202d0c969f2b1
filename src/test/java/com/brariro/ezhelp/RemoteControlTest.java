package com.brariro.ezhelp;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import app.remotefile.AndroidKeyMenu;
import app.remotefile.MousePad;
import app.remotefile.RemoteMenu;
import app.remotefile.RightMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Touch, mouse, touchpad, keyboard, side menu, popup menus, Android device. */
public class RemoteControlTest extends AppHost {
	/**
	 * Second-finger down and up: pointer index 1 is packed into the action above
	 * ACTION_POINTER_INDEX_SHIFT, so touch must then be given two coordinate pairs.
	 */
	static final int DOWN2 = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, UP2 = ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Down time of the gesture in progress; touch sets it on ACTION_DOWN and stamps every later
	 * event with it, so the view sees one continuous gesture.
	 */
	long downAt;
	/**
	 * Log length already handed out by news; only text past this offset counts as new.
	 */
	int seen;

	/**
	 * A tap is reported only after the 400 ms wait, as a press (1) and release (0) at the touched
	 * point, while a touch held for 1100 ms yields value 4 instead of 1. A tap followed within 100
	 * ms by a drag keeps the button pressed through the move. Two fingers moving together send a
	 * scroll, and spreading them from 50 to 110 pixels apart sets the zoom to 110 / 50 = 2.2.
	 */
	@Test
	public void touchControlsThePc() throws Exception {
		RemoteScreen s = start().remoteScreen;
		tap(s, 100, 50);
		wait(400);
		assertEquals("SendMouseEvent 100 50 1,SendMouseEvent 100 50 0", news());
		tap(s, 200, 100);
		wait(100);
		tap(s, 200, 100);
		wait(100);
		assertEquals("SendMouseEvent 200 100 1,SendMouseEvent 200 100 0,SendMouseEvent 200 100 1,SendMouseEvent 200 100 0", news());
		touch(s, ACTION_DOWN, 100, 50);
		// The cancelled touch must leave no state behind: the assertion below expects the
		// following tap to give one press and one release only.
		touch(s, ACTION_CANCEL, 100, 50);
		tap(s, 100, 50);
		wait(400);
		assertEquals("a tap after a cancelled touch is a single click", "SendMouseEvent 100 50 1,SendMouseEvent 100 50 0", news());
		touch(s, ACTION_DOWN, 150, 80);
		wait(1100);
		touch(s, ACTION_UP, 150, 80);
		assertEquals("SendMouseEvent 150 80 4,SendMouseEvent 150 80 0", news());
		tap(s, 50, 50);
		wait(100);
		touch(s, ACTION_DOWN, 50, 50);
		touch(s, ACTION_MOVE, 80, 50);
		touch(s, ACTION_MOVE, 110, 50);
		touch(s, ACTION_UP, 110, 50);
		// In the view the drag covered 60 pixels (50 to 110), but on the machine the cursor went
		// from 50 to 116, a distance of 66, so view and machine coordinates differ by a factor of
		// 1.1 here.
		assertEquals("SendMouseEvent 50 50 1,SendMouseEvent 116 50 1,SendMouseEvent 116 50 0", news());
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, DOWN2, 100, 100, 200, 100);
		touch(s, ACTION_MOVE, 100, 120, 200, 120);
		touch(s, ACTION_MOVE, 100, 140, 200, 140);
		touch(s, UP2, 100, 140, 200, 140);
		touch(s, ACTION_UP, 100, 140);
		// Exact coordinates depend on where the two fingers sit, so only the shape is matched: a
		// downward two-finger move gives a release followed by a scroll up.
		assertTrue(news().matches("SendMouseEvent \\d+ \\d+ 0,SendScrollUp \\d+ \\d+"));
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, DOWN2, 100, 100, 150, 100);
		touch(s, ACTION_MOVE, 90, 100, 170, 100);
		touch(s, ACTION_MOVE, 80, 100, 190, 100);
		touch(s, UP2, 80, 100, 190, 100);
		touch(s, ACTION_UP, 80, 100);
		float[] m = new float[9];
		s.displayMatrix.getValues(m);
		assertEquals(2.2f, m[Matrix.MSCALE_X], 0.01f);
		// Translation x (index 2 of the matrix values) before the pan. While zoomed in, a
		// one-finger drag 100 pixels to the left shifts this value by the same 100 pixels, and
		// only a release reaches the machine.
		float x = m[2];
		touch(s, ACTION_DOWN, 200, 200);
		touch(s, ACTION_MOVE, 150, 150);
		touch(s, ACTION_MOVE, 100, 100);
		touch(s, ACTION_UP, 100, 100);
		s.displayMatrix.getValues(m);
		assertEquals(x - 100, m[2], 0.01f);
		assertTrue(news().matches("SendMouseEvent \\d+ \\d+ 0"));
	}

	/**
	 * INPUTMODE 1 shows the on-screen mouse buttons, and the input mode button switches the stored
	 * value between 1 and 0 along with the layout. Button clicks go to the cursor at 512 384, not
	 * to the touched point. A screen drag of 90 pixels moves the cursor 99 pixels and a drag of 40
	 * pixels moves it 44, both a factor of 1.1.
	 */
	@Test
	public void mouseModeIsKeptAndDrivesTheCursor() throws Exception {
		prefs("INPUTMODE", 1);
		Activity_Remote r = start();
		assertEquals(View.VISIBLE, r.mouseLayout.root.getVisibility());
		r.pcMenu.inputModeButton.performClick();
		assertEquals(View.GONE, r.mouseLayout.root.getVisibility());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("INPUTMODE", 1));
		r.pcMenu.inputModeButton.performClick();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("INPUTMODE", 0));
		assertEquals(View.VISIBLE, r.mouseLayout.root.getVisibility());
		View left = r.mouseLayout.leftButton;
		tap(left, 0, 0);
		wait(400);
		tap(r.mouseLayout.rightButton, 0, 0);
		wait(400);
		assertEquals("SendMouseEvent 512 384 1,SendMouseEvent 512 384 0,SendMouseEvent 512 384 4,SendMouseEvent 512 384 0", news());
		tap(left, 0, 0);
		wait(100);
		tap(left, 0, 0);
		wait(400);
		assertEquals("SendMouseEvent 512 384 1,SendMouseEvent 512 384 0,SendMouseEvent 512 384 1,SendMouseEvent 512 384 0", news());
		// After the left button is held for 1000 ms, the next screen drag is sent with value 1
		// throughout and released when the finger lifts, while the drag after it sends only 0.
		touch(left, ACTION_DOWN, 0, 0);
		wait(1000);
		touch(left, ACTION_UP, 0, 0);
		RemoteScreen s = r.remoteScreen;
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, ACTION_MOVE, 150, 100);
		touch(s, ACTION_MOVE, 190, 100);
		touch(s, ACTION_UP, 190, 100);
		assertEquals("SendMouseEvent 512 384 1,SendMouseEvent 611 384 1,SendMouseEvent 611 384 0", news());
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, ACTION_MOVE, 100, 120);
		touch(s, ACTION_MOVE, 100, 140);
		touch(s, ACTION_UP, 100, 140);
		assertEquals("SendMouseEvent 611 384 0,SendMouseEvent 611 428 0,SendMouseEvent 611 428 0", news());
	}

	/**
	 * Setting 2WAYMOUSE to true shows the touchpad, and the first item of the settings popup
	 * toggles both the preference and the pad. On the pad body a drag of 40 by 20 pixels (50,50 to
	 * 90,70) moves the cursor 20 by 10, half the finger distance.
	 */
	@Test
	public void touchpadIsKeptAndDrivesTheCursor() throws Exception {
		prefs("2WAYMOUSE", true);
		Activity_Remote r = start();
		MousePad p = r.padLayout;
		assertEquals(View.VISIBLE, p.rootView.getVisibility());
		r.pcMenu.settingButton.performClick();
		r.popupMenu.items[0].performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("2WAYMOUSE", true));
		assertEquals(View.GONE, p.rootView.getVisibility());
		r.popupMenu.items[0].performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("2WAYMOUSE", false));
		assertEquals(View.VISIBLE, p.rootView.getVisibility());
		p.openButton.performClick();
		assertEquals(View.VISIBLE, p.padView.getVisibility());
		touch(p.padBodyView, ACTION_DOWN, 50, 50);
		touch(p.padBodyView, ACTION_MOVE, 60, 50);
		touch(p.padBodyView, ACTION_MOVE, 90, 70);
		touch(p.padBodyView, ACTION_UP, 90, 70);
		assertEquals("SendMouseEvent 512 384 0,SendMouseEvent 532 394 0,SendMouseEvent 532 394 0", news());
		tap(p.leftButton, 0, 0);
		wait(400);
		// After the right button is held for 1000 ms, the next pad drag carries value 4 and is
		// released when the finger lifts; a 20-pixel drag moves the cursor 10 pixels, from 532 to
		// 542. rightButtonDown is cleared afterwards.
		touch(p.rightButton, ACTION_DOWN, 0, 0);
		wait(1000);
		touch(p.rightButton, ACTION_UP, 0, 0);
		touch(p.padBodyView, ACTION_DOWN, 50, 50);
		touch(p.padBodyView, ACTION_MOVE, 60, 50);
		touch(p.padBodyView, ACTION_MOVE, 70, 50);
		touch(p.padBodyView, ACTION_UP, 70, 50);
		assertEquals("SendMouseEvent 532 394 1,SendMouseEvent 532 394 0,SendMouseEvent 532 394 4,SendMouseEvent 542 394 4,SendMouseEvent 542 394 0", news());
		assertFalse(p.rightButtonDown);
		// An 80-pixel upward drag on the wheel strip, spread over 40 ms, yields exactly one scroll
		// up at the cursor position.
		touch(p.wheelView, ACTION_DOWN, 10, 100);
		wait(20);
		touch(p.wheelView, ACTION_MOVE, 10, 60);
		wait(20);
		touch(p.wheelView, ACTION_UP, 10, 20);
		assertEquals("SendScrollUp 542 394", news());
		touch(p.padBodyView, ACTION_DOWN, 50, 50);
		touch(p.padBodyView, ACTION_MOVE, 60, 50);
		// A jump toward x 1100 would carry the cursor past the right edge, so the cursor stays at
		// 542 and no move is applied.
		touch(p.padBodyView, ACTION_MOVE, 1100, 50);
		touch(p.padBodyView, ACTION_UP, 1100, 50);
		assertEquals("no move past the screen's right edge", "SendMouseEvent 542 394 0,SendMouseEvent 542 394 0", news());
	}

	/**
	 * Text typed into the KeyEditView is sent as compositions, while Enter and Delete go as press
	 * and release pairs. With the Ctrl box checked, typing c copies the field's text to the phone
	 * clipboard, unchecks the box and empties the field. Ctrl with a, by contrast, is sent to the
	 * machine wrapped in a Ctrl press and release. Back handled before the IME hides the keyboard
	 * and brings back the side menu.
	 */
	@Test
	public void keyboardTypesOnTheMachine() throws Exception {
		Activity_Remote r = start();
		r.pcMenu.keyboardButton.performClick();
		// Runs queued main-thread tasks before the visibility is checked.
		wait(0);
		assertEquals(View.VISIBLE, r.remoteKeyboard.getRootVisibility());
		assertEquals(View.GONE, r.pcMenu.rootView.getVisibility());
		RemoteKeyboard.KeyEditView k = r.keyEditView;
		k.append("hi");
		k.getText().delete(1, 2);
		key(k, KeyEvent.KEYCODE_ENTER);
		key(k, KeyEvent.KEYCODE_DEL);
		assertEquals("SendChangeLangComposition 0 hi,SendChangeLangComposition 1 null,SendKeyEvent 0 0xff8d 1,SendKeyEvent 0 0xff8d 0,"
				+ "SendKeyEvent 0 0xff08 1,SendKeyEvent 0 0xff08 0", news());
		RemoteKeyboard.ctrlBox.setChecked(true);
		k.append("c");
		assertEquals("h", app.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(RemoteKeyboard.ctrlBox.isChecked());
		assertEquals("", k.getText().toString());
		k.append("maple rive");
		// Drains the compositions from this typing, so the next assertion sees only the Ctrl
		// combination.
		news();
		RemoteKeyboard.ctrlBox.setChecked(true);
		k.append("a");
		assertEquals("SendKeyEvent 0 0xffe3 1,SendKeyEvent 0 0x61 1,SendKeyEvent 0 0x61 0,SendKeyEvent 0 0xffe3 0", news());
		View kb = r.remoteKeyboard.rootView;
		click(kb, R.id.key_more);
		click(kb, R.id.key_func);
		// More followed by Func flips the keyboard to the function-key page, which is child 3 of
		// the flipper.
		assertEquals(3, r.remoteKeyboard.flipper.getDisplayedChild());
		click(kb, R.id.key_f5);
		key(k, KeyEvent.KEYCODE_F1);
		// Only the tail of the log is checked: the on-screen F5 key and the hardware F1 key each
		// give a press and a release.
		assertTrue(news().endsWith("SendKeyEvent 0 0xffc2 1,SendKeyEvent 0 0xffc2 0,SendKeyEvent 0 0xffbe 1,SendKeyEvent 0 0xffbe 0"));
		k.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wait(0);
		assertEquals(View.GONE, r.remoteKeyboard.getRootVisibility());
		assertEquals(View.VISIBLE, r.pcMenu.rootView.getVisibility());
	}

	/**
	 * key holds every code down before releasing them in reverse, so Ctrl and Shift stay pressed
	 * while the keys after them go down. The regex cuts out the release events so that only
	 * presses are compared. Ctrl with V is sent as raw keys, but a lone A goes through
	 * composition, which matches translate returning -1 for it.
	 */
	@Test
	public void keyTranslation() throws Exception {
		RemoteKeyboard.KeyEditView k = start().keyEditView;
		key(k, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_BREAK, KeyEvent.KEYCODE_F12);
		key(k, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_5);
		key(k, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("SendKeyEvent 0 0xff1b 1,SendKeyEvent 0 0xffff 1,SendKeyEvent 0 0xff56 1,SendKeyEvent 0 0xff6b 1,SendKeyEvent 0 0xffc9 1,"
				+ "SendKeyEvent 0 0xffe3 1,SendKeyEvent 0 0x43 1,SendKeyEvent 0 0x35 1,SendKeyEvent 0 0xffe1 1,SendKeyEvent 0 0xff97 1",
				news().replaceAll(",SendKeyEvent 0 0x\\w+ 0", ""));
		key(k, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V);
		assertEquals("SendKeyEvent 0 0xffe3 1,SendKeyEvent 0 0x56 1,SendKeyEvent 0 0x56 0,SendKeyEvent 0 0xffe3 0", news());
		key(k, KeyEvent.KEYCODE_A);
		assertEquals("SendChangeLangComposition 0 a", news());
		assertEquals(-1, k.keyMap.translate(KeyEvent.KEYCODE_A));
	}

	@Test
	public void sideMenuOpensClosesSwitchesMonitorAndExits() throws Exception {
		System.setProperty("ezhelp.standin.machine.show_user_report", "0");
		Activity_Remote r = start();
		RightMenu m = r.pcMenu;
		m.toggleButton.performClick();
		assertEquals(View.VISIBLE, m.menuFlipper.getVisibility());
		m.toggleButton.performClick();
		assertEquals(View.GONE, m.menuFlipper.getVisibility());
		m.toggleButton.performClick();
		m.moreButton.performClick();
		assertEquals(1, m.menuFlipper.getDisplayedChild());
		m.monitorButton.performClick();
		assertEquals("Monitor 2", ShadowToast.getTextOfLatestToast());
		m.monitorButton.performClick();
		assertEquals("SendSelectMonitor 2,SendSelectMonitor 1", news());
		m.screenButton.performClick();
		assertEquals(View.VISIBLE, r.popupMenu.menuView.getVisibility());
		r.onBackPressed();
		assertEquals(View.GONE, r.popupMenu.menuView.getVisibility());
		r.onBackPressed();
		assertEquals(0, m.menuFlipper.getDisplayedChild());
		r.onBackPressed();
		assertEquals(View.GONE, m.menuFlipper.getVisibility());
		r.onBackPressed();
		assertEquals(r.getString(R.string.zookremote_text_quit), alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		m.exitButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until("the waiting screen", Activity_Waiting.class);
		assertTrue(r.isFinishing());
	}

	/**
	 * The orientation item switches between portrait and sensor, and the screenshot item writes a
	 * jpg into the app directory. The speed dialogs store seek bar values 80 and 90, which show up
	 * on the screen as mouseSpeed 2.3 and wheelSpeed 1.4. Together, the screen and settings steps
	 * produce exactly SendChangeQuality 2, SendRefreshScreenCmd 1 and SendUseDriver 0.
	 */
	@Test
	public void popupMenusChangeTheSessionAndAreKept() throws Exception {
		Activity_Remote r = start();
		RightMenu m = r.pcMenu;
		RemoteMenu p = r.popupMenu;
		m.toggleButton.performClick();
		m.moreButton.performClick();
		m.screenButton.performClick();
		assertEquals(View.VISIBLE, p.items[0].getVisibility());
		p.items[0].performClick();
		// clickOnItem picks the third list entry of the dialog that the first item opened.
		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		p.items[0].performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		p.items[1].performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.getRequestedOrientation());
		p.items[1].performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, r.getRequestedOrientation());
		p.items[2].performClick();
		wait(0);
		assertEquals(r.getString(R.string.zookremote_screenshot_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(r.ezHelpLib.getAppDirectory().list((d, n) -> n.endsWith(".jpg")).length > 0);
		m.toolsButton.performClick();
		p.items[1].performClick();
		assertTrue(r.infoDialog.isShowing());
		m.settingButton.performClick();
		// The second settings item turns the capture driver off: it is stored as CAPTUREDRIVER
		// false and ezHelpLib.captureDriver is cleared.
		p.items[1].performClick();
		wait(0);
		p.items[4].performClick();
		((SeekBar) r.mouseSettingsDialog.findViewById(R.id.mouse_speed_bar)).setProgress(80);
		click(r.mouseSettingsDialog.getWindow().getDecorView(), R.id.mouse_speed_ok_btn);
		p.items[5].performClick();
		((SeekBar) r.mouseSettingsDialog.findViewById(R.id.mouse_speed_bar)).setProgress(90);
		click(r.mouseSettingsDialog.getWindow().getDecorView(), R.id.mouse_speed_ok_btn);
		assertEquals("SendChangeQuality 2,SendRefreshScreenCmd 1,SendUseDriver 0", news());
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(2, sp.getInt("QUALITY_INDEX", 0));
		assertFalse(sp.getBoolean("CAPTUREDRIVER", true) || r.ezHelpLib.captureDriver);
		assertEquals(80, sp.getInt("MOUSESPEED", 0));
		assertEquals(90, sp.getInt("WHEELSPEED", 0));
		assertEquals(2.3f, r.remoteScreen.mouseSpeed, 0.001f);
		assertEquals(1.4f, r.remoteScreen.wheelSpeed, 0.001f);
	}

	/**
	 * Desktop is sent at once, while screen lock, log off and reboot each wait for a confirming
	 * dialog. After reboot the session passes through the waiting screen, and a new
	 * Activity_Remote instance comes back. Power off from that instance ends with the connect-end
	 * alert and then the report screen.
	 */
	@Test
	public void windowsCommandsReachTheMachineAndRebootReconnects() throws Exception {
		Activity_Remote r = start();
		r.pcMenu.winButton.performClick();
		r.popupMenu.items[0].performClick();
		r.popupMenu.items[1].performClick();
		assertEquals(r.getString(R.string.zookremote_text_screenlock), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, r.popupMenu.menuView.getVisibility());
		r.pcMenu.winButton.performClick();
		r.popupMenu.items[2].performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		r.pcMenu.winButton.performClick();
		r.popupMenu.items[3].performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SendWinCmdDesktop,SendWinCmdScreenlock,SendWinCmdLogoff,SendWinCmdReboot", news());
		until("the waiting screen", Activity_Waiting.class);
		Activity_Remote again = (Activity_Remote) until("the machine back", Activity_Remote.class);
		assertNotSame(r, again);
		// Runs the new activity's pending main-thread work before its menus are clicked.
		idle(100);
		again.pcMenu.winButton.performClick();
		again.popupMenu.items[4].performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(news().contains("SendWinCmdPoweroff"));
		idle(0);
		assertEquals(again.getString(R.string.zookremote_connect_end), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		until("the report screen", Activity_Report.class);
	}

	/**
	 * Setting os to 3 makes the activity lock portrait and show the Android key menu instead of
	 * the PC menu. Back, home and menu send mobile key events 9, 10 and 11. After the first focus
	 * press, with its toast, a tap sends nothing. Once back returns the flipper to page 0 and
	 * focus is pressed again, a tap sends a touch down and up at 512 384, and the screen is marked
	 * rotated.
	 */
	@Test
	public void androidDeviceGetsKeysFocusTouchesAndRotation() throws Exception {
		System.setProperty("ezhelp.standin.machine.os", "3");
		Activity_Remote r = start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.getRequestedOrientation());
		AndroidKeyMenu a = r.androidMenu;
		assertEquals(View.VISIBLE, a.rootView.getVisibility());
		assertEquals(View.GONE, r.pcMenu.rootView.getVisibility());
		a.backButton.performClick();
		a.homeButton.performClick();
		a.menuKeyButton.performClick();
		assertEquals("SendMobileKeyEvent 9,SendMobileKeyEvent 10,SendMobileKeyEvent 11", news());
		a.moreButton.performClick();
		a.focusButton.performClick();
		assertEquals(r.getString(R.string.android_focus_agent_device), ShadowToast.getTextOfLatestToast());
		RemoteScreen s = r.remoteScreen;
		tap(s, 160, 235);
		assertEquals("", news());
		r.onBackPressed();
		assertEquals(0, a.menuFlipper.getDisplayedChild());
		a.focusButton.performClick();
		tap(s, 160, 235);
		assertEquals("landscape machine on a portrait phone", true, s.rotated);
		assertEquals("SendMobileTouchEvent [0, 1, 0, 512, 384],SendMobileTouchEvent [1, 1, 0, 512, 384]", news());
		a.exitButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until("the report screen", Activity_Report.class);
	}

	/**
	 * A move of 10 pixels on both axes, about 14.1 pixels diagonally, is still a tap, whereas 11
	 * pixels on one axis is not. The limit is therefore applied per axis and not as a 10-pixel
	 * radius. The rejected touch sends nothing, not even after 1100 ms.
	 */
	@Test
	public void tapSlopIsTenPixels() throws Exception {
		RemoteScreen s = start().remoteScreen;
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, ACTION_MOVE, 110, 90);
		touch(s, ACTION_UP, 110, 90);
		wait(400);
		assertEquals("SendMouseEvent 100 100 1,SendMouseEvent 100 100 0", news());
		touch(s, ACTION_DOWN, 100, 100);
		touch(s, ACTION_MOVE, 111, 100);
		touch(s, ACTION_UP, 111, 100);
		wait(1100);
		assertEquals("", news());
	}

	/**
	 * Turns tips off so no dialog covers the screen, opens a session, lets 100 ms of startup work
	 * run and drains the log, so each test's news starts empty.
	 */
	private Activity_Remote start() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		idle(100);
		news();
		return r;
	}

	/**
	 * A down and an up at the same point with no time between them; callers wait afterwards when a
	 * timer must fire.
	 */
	private void tap(View v, float x, float y) throws Exception {
		touch(v, ACTION_DOWN, x, y);
		touch(v, ACTION_UP, x, y);
	}

	/**
	 * Presses every code in order, then releases them in reverse, as a user holding modifiers
	 * would: for example, Ctrl then C gives Ctrl down, C down, C up, Ctrl up.
	 */
	private void key(View v, int... codes) {
		for (int c : codes)
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
		for (int i = codes.length - 1; i >= 0; i--)
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codes[i]));
	}

	/**
	 * Advances the main looper clock by ms and runs the tasks that come due, which is how tap and
	 * hold timers fire; 0 runs only tasks that are already due.
	 */
	private void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * xy holds x, y pairs, one pair per pointer, with pointer ids 0 to n - 1; an odd trailing
	 * value is dropped by the integer division. Every event reuses downAt from the last
	 * ACTION_DOWN, so each gesture must start with ACTION_DOWN.
	 */
	private void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		if (action == ACTION_DOWN) downAt = now;
		v.dispatchTouchEvent(MotionEvent.obtain(downAt, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The commands the machine got since the last call, without the ZOOKViewer. prefix. */
	private String news() throws Exception {
		String l = log();
		// Math.min keeps substring within range if the log is now shorter than what was already
		// seen.
		String r = l.substring(Math.min(seen, l.length()));
		seen = l.length();
		// Lines starting with => are dropped and the rest are joined with commas; when nothing is
		// new the result is an empty string.
		return String.join(",", r.replace("ZOOKViewer.", "").lines().filter(s -> !s.startsWith("=>")).toArray(String[]::new));
	}
}
