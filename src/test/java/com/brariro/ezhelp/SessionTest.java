/*
 * Follows an agent through remote-support sessions, from the customer's connect request to the
 * session's end. Each test starts from session() or signIn() and feeds scripted customer and
 * server events through customer(). It then checks the screen, the dialogs, the Activity_Remote
 * fields and the shared call log. soundItem() and soundIcon() share the settings popup: one
 * toggles sound and the other reads the item's icon, so a test alternates them. Some tests set
 * system properties or the default Locale before starting, and those must be in place before the
 * session opens.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.remotefile.ProcessListDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** A customer's request, first frame, connect error, process list, sound, session ends, report, clipboard. */
public class SessionTest extends AppHost {

	/**
	 * Clicks the settings button only when the popup menu's mode is not already 4, so consecutive
	 * calls reuse the open menu and just click its item 3.
	 */
	private void soundItem(Activity_Remote r) throws Exception {
		if (r.popupMenu.mode != 4) r.pcMenu.settingButton.performClick();
		r.popupMenu.items[3].performClick();
		idle(100);
	}

	private int soundIcon(Activity_Remote r) {
		// Index 2 of getCompoundDrawables() is the right-hand drawable; its creating resource id
		// tells the on icon from the off one.
		return shadowOf(r.popupMenu.items[3].getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void customerRequestOpensSessionShowingTheMachinesScreen() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		// stack.get(1) is the activity under the remote screen, whose shown number the customer
		// used to ask for this session.
		String number = ((TextView) stack.get(1).get().findViewById(R.id.waiting_connect_number_txt)).getText().toString();
		// The accepted request must be followed by posting 1044 and then 1045, in this order and
		// with nothing between.
		assertTrue(log().contains("request " + number + " accepted\n=> MainServer.postMessage 1044 0 0\n=> MainServer.postMessage 1045"));
		idle(100);
		assertEquals(View.VISIBLE, r.remoteScreen.getVisibility());
		// The view draws the very bitmap object that the frames are written into, not a copy.
		assertSame(r.remoteScreen.bitmap, ((BitmapDrawable) r.remoteScreen.getDrawable()).getBitmap());
		assertEquals(1024, r.remoteScreen.bitmap.getWidth());
		assertEquals(0xFF2B5797, r.remoteScreen.bitmap.getPixel(100, 100));
		// The pixel 5 right and 5 below (512, 384), half of the 1024-wide frame, is white while
		// the corner area is the background colour.
		assertEquals(0xFFFFFFFF, r.remoteScreen.bitmap.getPixel(512 + 5, 384 + 5));
		assertNull(r.progressDialog);
		// The top activity is removed from the stack and taken through pause, stop and destroy as
		// the system would; afterwards no message 1 may remain queued.
		stack.remove(stack.size() - 1).pause().stop().destroy();
		assertFalse("the system destroying the screen ends its refresh tick", r.eventHandler.hasMessages(1));
	}

	@Test
	public void failedConnectShowsItsDialogAndGoesBack() throws Exception {
		// The property must be set before signIn() so the failure applies to the connect that the
		// customer's request triggers.
		System.setProperty("ezhelp.standin.fail.connect", "1");
		Activity_Waiting w = signIn("agent01", "pass01");
		customer(((TextView) w.findViewById(R.id.waiting_connect_number_txt)).getText().toString());
		until("the remote screen", Activity_Remote.class);
		idle(100);
		assertEquals(app.getString(R.string.zookremote_connect_error), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow() instanceof Activity_Waiting);
	}

	@Test
	public void processListKillsTheChosenProcess() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		r.pcMenu.toggleButton.performClick();
		r.pcMenu.toolsButton.performClick();
		// Item 0 of the tools popup opens the process list; the toggle button comes first so the
		// PC menu's buttons are reachable.
		r.popupMenu.items[0].performClick();
		idle(100);
		ProcessListDialog d = r.listDialog;
		assertEquals(Arrays.asList("calc.exe", "explorer.exe", "mspaint.exe", "notepad.exe"), d.processNames);
		assertNull(d.progressDialog);
		// Row 3 is notepad.exe in the alphabetical list; after the kill the same dialog drops that
		// row and no progress stays open.
		d.listView.performItemClick(null, 3, 3);
		click(d.getWindow().getDecorView(), R.id.processinfo_kill_btn);
		idle(100);
		assertTrue(log().contains("ZOOKViewer.SendProcessKillCmdByName notepad.exe"));
		assertEquals(Arrays.asList("calc.exe", "explorer.exe", "mspaint.exe"), d.processNames);
		assertEquals(3, d.listView.getAdapter().getCount());
		assertNull(d.progressDialog);
		click(d.getWindow().getDecorView(), R.id.processinfo_kill_btn);
		idle(100);
		assertEquals("Kill with no row checked sends nothing", 1, log().split("SendProcessKillCmdByName").length - 1);
		click(d.getWindow().getDecorView(), R.id.processinfo_back_btn);
		r.pcMenu.settingButton.performClick();
		// Settings item 4 opens mouseSettingsDialog, which must be closed by the session's end
		// while it is still showing.
		r.popupMenu.items[4].performClick();
		Dialog speed = r.mouseSettingsDialog;
		customer("viewer 1725");
		assertFalse("the session's end closes the dialog open then", speed.isShowing());
	}

	@Test
	public void soundTurnsOnAndOff() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		r.pcMenu.toggleButton.performClick();
		soundItem(r);
		// Sound starts asynchronously, so the test waits for playState 2 before checking the log
		// and the icon.
		waitFor("the sound to play", () -> r.remoteSound != null && r.remoteSound.playState == 2);
		assertNull(r.progressDialog);
		assertTrue(log().contains("RemoteSound.InitStream"));
		assertEquals(R.drawable.i04_option_bu2_on, soundIcon(r));
		soundItem(r);
		assertNull(r.remoteSound);
		// Turning sound off clears both remoteSound and the library's useSound flag.
		assertFalse(r.ezHelpLib.useSound);
		assertTrue(log().contains("RemoteSound.CloseStream"));
		assertEquals(R.drawable.i04_option_bu2_off, soundIcon(r));
		soundItem(r);
		waitFor("the sound to play", () -> r.remoteSound != null && r.remoteSound.playState == 2);
		r.pcMenu.exitButton.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until("the report screen", Activity_Report.class);
		// Exiting with sound still playing still reaches the report screen and frees the viewer.
		assertTrue("the finished session is destroyed", log().contains("ZOOKViewer.Free"));
	}

	@Test
	public void soundRefusedOrUnreachableShowsItsError() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		r.pcMenu.toggleButton.performClick();
		// Both failure values must leave everything as it was with sound off; the toast is reset
		// each pass so waitFor sees only this attempt's toast.
		for (String fail : new String[] {"1", "2"}) {
			System.setProperty("ezhelp.standin.fail.sound", fail);
			ShadowToast.reset();
			soundItem(r);
			waitFor("the sound error", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(app.getString(R.string.zookremote_sound_error), ShadowToast.getTextOfLatestToast());
			assertNull(r.remoteSound);
			assertNull(r.progressDialog);
			assertFalse(r.ezHelpLib.useSound);
			assertEquals(R.drawable.i04_option_bu2_off, soundIcon(r));
		}
		// ConnectStream is in the log, so these attempts failed after reaching the connect step,
		// not before it.
		assertTrue(log().contains("RemoteSound.ConnectStream"));
	}

	@Test
	public void sessionEndsByCustomerByDroppedLineAndBySignInElsewhere() throws Exception {
		// With the report switched off, each end returns to the waiting screen instead of
		// Activity_Report, so three sessions fit in one test.
		System.setProperty("ezhelp.standin.machine.show_user_report", "0");
		prefs("SHOWTIP", false);
		session();
		customer("viewer 1725");
		assertEquals(app.getString(R.string.zookremote_connect_end), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		until("the waiting screen", Activity_Waiting.class);

		session();
		// A second viewer code also counts as the session's end and shows the same message.
		customer("viewer 16");
		assertEquals(app.getString(R.string.zookremote_connect_end), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		until("the waiting screen", Activity_Waiting.class);

		session();
		customer("message 1057");
		assertEquals(app.getString(R.string.dlg_text_login_another), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow() instanceof Activity_Login);
		// Signing in elsewhere frees the viewer and then the main server, in that order.
		assertTrue(log().contains("ZOOKViewer.Free\nMainServer.Free\n"));
	}

	@Test
	public void reportPageForRegionAndLanguageThenClosesFinishesOrIsSignedOut() throws Exception {
		Locale was = Locale.getDefault();
		// A Japanese default locale makes the report URL use the jp region host and langcd=jp; the
		// finally block restores the locale for later tests.
		Locale.setDefault(Locale.JAPANESE);
		try {
			prefs("SHOWTIP", false);
			signIn("agent02", "pass02");
			for (int pass = 0; pass < 3; pass++) {
				session();
				customer("viewer 1725");
				press(DialogInterface.BUTTON_POSITIVE);
				Activity_Report rep = (Activity_Report) until("the report screen", Activity_Report.class);
				WebView web = rep.findViewById(R.id.report_webview);
				assertEquals("https://remote-jp.example/report/popup_report.html?ridx=" + rep.mainServer.GetReportNumber() + "&langcd=jp",
						shadowOf(web).getLastLoadedUrl());
				// Pass 0 closes by the button, pass 1 by the page loading ok.html, and pass 2
				// stays on the report so that 1057 arrives while it is open.
				if (pass == 0) click(R.id.btn_close);
				else if (pass == 1) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://remote-jp.example/report/ok.html");
				else break;
				assertTrue(follow() instanceof Activity_Waiting);
			}
			customer("message 1057");
			assertEquals(app.getString(R.string.dlg_text_login_another), alertText());
			// Even from the report screen, 1057 is posted to the main server and the server is
			// freed as the last logged steps.
			assertTrue(log().endsWith("=> MainServer.postMessage 1057 0 0\nMainServer.Free\n"));
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(follow() instanceof Activity_Login);
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void remoteClipboardReachesThePhone() throws Exception {
		prefs("SHOWTIP", false);
		session();
		customer("clipboard Hello from the PC");
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The customer's clipboard text lands as item 0 of the phone's primary clip.
		assertEquals("Hello from the PC", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
