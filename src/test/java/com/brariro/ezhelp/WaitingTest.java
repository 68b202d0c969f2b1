/*
 * Tests the waiting screen that follows sign-in: what it shows, how log-out works and how it
 * answers the server's messages. The server's messages arrive through customer(). Each outcome is
 * judged by the dialog text, the activity that follows and how many times MainServer.Free appears
 * in the shared log. Because that count spans the whole test, the expected totals add up across
 * loops. backTo() checks that a finishing remote screen hands back to the waiting screen kept
 * beneath it.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** The waiting screen, its log-out, its local-files button and the server's messages. */
public class WaitingTest extends AppHost {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int count(String what) throws Exception {
		// Pattern.quote makes the text literal, and the limit -1 keeps trailing empty pieces, so
		// an occurrence at the very end still counts: "x\nMainServer.Free\n" splits into 2 pieces,
		// giving 1.
		return log().split(java.util.regex.Pattern.quote(what), -1).length - 1;
	}

	/** The top activity finished and reopened an activity kept beneath it (CLEAR_TOP): that one resumes. */
	private Activity backTo(Class<? extends Activity> cls) throws Exception {
		Intent next = shadowOf(current()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(current().isFinishing());
		// open() starts the intent the finishing activity sent, so the kept activity becomes
		// current again.
		assertTrue(cls.isInstance(open(next)));
		return current();
	}

	@Test
	public void showsTheAgentAndTheDaysLeftAndOpensLocalFiles() throws Exception {
		String end = LocalDate.now().plusDays(10).toString();
		// The account's end date is ten days ahead of today; the screen reads it as "(9 days
		// left)".
		System.setProperty("ezhelp.standin.accounts", "agent01,pass01,1201," + end + ",0");
		Activity_Waiting w = signIn("agent01", "pass01");
		assertEquals("agent01", text(w, R.id.waiting_id_txt));
		assertEquals("1201", text(w, R.id.waiting_agent_number_txt));
		assertTrue(text(w, R.id.waiting_connect_number_txt).matches("\\d{6}"));
		assertEquals("http://127.0.0.1/client/1201", text(w, R.id.waiting_support_link_txt));
		assertEquals("Service ends " + end + " (9 days left)", text(w, R.id.waiting_service_end_txt));

		click(R.id.waiting_localfile_btn);
		assertTrue(follow() instanceof Activity_LocalFile);
	}

	@Test
	public void logOutByBackAndByButton() throws Exception {
		Activity_Waiting w = signIn("agent01", "pass01");
		w.onBackPressed();
		assertEquals(w.getString(R.string.waiting_logout_text), alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		// No keeps the screen and the server connection: the activity is not finishing and nothing
		// is freed.
		assertFalse(w.isFinishing() || log().contains("MainServer.Free"));
		w.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow() instanceof Activity_Login);
		assertEquals(1, count("MainServer.Free"));

		w = signIn("agent01", "pass01");
		click(R.id.waiting_cancel_btn);
		assertEquals(w.getString(R.string.waiting_logout_text), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow() instanceof Activity_Login);
		assertEquals(2, count("MainServer.Free"));
	}

	@Test
	public void serverAsksAgainOrRefusesTheSignIn() throws Exception {
		Activity_Waiting w = signIn("agent01", "pass01");
		customer("message 1056");
		assertEquals(w.getString(R.string.dlg_text_login_again), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		// Yes sends SendWantConnectCmd with 1 and shows a progress dialog while it waits.
		assertTrue(log().contains("MainServer.SendWantConnectCmd 1"));
		assertTrue(w.progressDialog.isShowing());
		customer("message 1056");
		// A second 1056 during that wait closes the progress and asks again; the negative answer
		// then signs out, the first Free.
		assertFalse(w.progressDialog != null && w.progressDialog.isShowing());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count("MainServer.Free"));

		int[][] refusals = {{1054, R.string.dlg_text_password_error}, {1055, R.string.dlg_text_id_none}};
		for (int[] r : refusals) {
			w = signIn("agent01", "pass01");
			customer("message " + r[0]);
			assertEquals(w.getString(r[1]), alertText());
			press(DialogInterface.BUTTON_POSITIVE);
			// These refusals leave the agent on the same waiting activity but free the connection,
			// so two more Frees bring the total to 3.
			assertTrue(current() == w && !w.isFinishing());
		}
		assertEquals(3, count("MainServer.Free"));
	}

	@Test
	public void signedInElsewhereOrDisconnectedGoesBackToLogin() throws Exception {
		int[][] ends = {{1057, R.string.dlg_text_login_another}, {1037, R.string.waiting_diconnect_text}};
		for (int[] e : ends) {
			Activity_Waiting w = signIn("agent01", "pass01");
			customer("message " + e[0]);
			assertEquals(w.getString(e[1]), alertText());
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(follow() instanceof Activity_Login);
		}
		// Both ends return to login and free the server once each.
		assertEquals(2, count("MainServer.Free"));
	}

	@Test
	public void disconnectDuringASessionIsToldBackOnTheWaitingScreen() throws Exception {
		System.setProperty("ezhelp.standin.machine.show_user_report", "0");
		prefs("SHOWTIP", false);
		Activity_Waiting before = signIn("agent01", "pass01");
		customer("message 1056");
		press(DialogInterface.BUTTON_POSITIVE);
		android.app.Dialog connecting = before.progressDialog;
		Activity_Remote r = session();
		customer("message 1037");
		// During a session, 1037 is not shown on the remote screen; it is held back.
		assertNotEquals(r.getString(R.string.waiting_diconnect_text), alertText());
		customer("viewer 1725");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the session to close", () -> r.isFinishing());
		Activity w = backTo(Activity_Waiting.class);
		// Back on waiting, the progress left from the earlier 1056 is closed before the held
		// disconnect message shows.
		assertFalse("the progress of 1056 is closed", connecting.isShowing());
		assertEquals(w.getString(R.string.waiting_diconnect_text), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow() instanceof Activity_Login);
		assertTrue(log().contains("MainServer.Free"));
	}

	@Test
	public void reportTaskShowsTheReportPageThenCloses() throws Exception {
		Activity_Waiting w = signIn("agent01", "pass01");
		customer("message 1047");
		waitFor("the report dialog", () -> w.progressDialog == null);
		// After the progress clears, the report is an alert whose view is a WebView on the kr host
		// with langcd=en.
		AlertDialog d = (AlertDialog) dialog();
		ShadowAlertDialog sd = shadowOf(d);
		assertEquals(w.getString(R.string.dlg_title_report), String.valueOf(sd.getTitle()));
		String url = shadowOf((WebView) sd.getView()).getLastLoadedUrl();
		assertTrue(url, url.matches("https://support-kr\\.example/report/popup_report\\.html\\?ridx=\\d+&langcd=en"));
		press(DialogInterface.BUTTON_POSITIVE);
		// Its positive button finishes the waiting screen and dismisses the report.
		assertTrue(w.isFinishing() && !d.isShowing());

		System.setProperty("ezhelp.standin.machine.show_user_report", "0");
		Activity_Waiting w2 = signIn("agent01", "pass01");
		customer("message 1047");
		// With the report switched off, 1047 sends the report and finishes the waiting screen
		// without any dialog.
		waitFor("the report to be sent", () -> w2.isFinishing());

		Activity_Waiting w3 = signIn("agent01", "pass01");
		customer("message 1047\nmessage 1037");
		// A 1037 arriving in the same batch as 1047 still lets the report go and the screen
		// finish.
		waitFor("the report to be sent with the connection closed", () -> w3.isFinishing());
	}
}
