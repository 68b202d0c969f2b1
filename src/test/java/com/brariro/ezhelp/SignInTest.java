/*
 * Covers the login screen end to end. tryLogin() types the credentials and returns the dialog that
 * the attempt produced. restart() rebuilds the host so a new library instance reads back what the
 * previous run stored. Accounts such as full01, old01 and busy01 select server answers that the
 * tests observe through dialogs and the call log. The permission test calls
 * onRequestPermissionsResult by hand, with the rationale flag set first, to reach each branch.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.brariro.lib.EzHelpLib;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in, its refusals, auto-login and the storage permission. */
public class SignInTest extends AppHost {

	private String tryLogin(String id, String pw) throws Exception {
		((EditText) current().findViewById(R.id.login_id_edit)).setText(id);
		((EditText) current().findViewById(R.id.login_pw_edit)).setText(pw);
		click(R.id.login_btn);
		// Waits 100 ms for the attempt's answer so alertText() reads the dialog it produced.
		idle(100);
		return alertText();
	}

	/** The app's process ends and starts again: a new library instance reads the preferences. */
	private Activity restart() throws Exception {
		stopHost();
		// Clearing the stack keeps the torn-down activities from being driven after the restart.
		stack.clear();
		startHost();
		return launch();
	}

	@Test
	public void signInStoresCredentialsEncryptedAndOpensWaiting() throws Exception {
		Activity_Waiting w = signIn("agent01", "pass01");
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// encrypt() gives the same output for the same id, so the stored USERID can be compared
		// directly.
		assertEquals(EzHelpLib.encrypt("agent01"), p.getString("USERID", ""));
		assertFalse(p.getString("USERPW", "").contains("pass01"));
		assertEquals("pass01", EzHelpLib.decrypt(p.getString("USERPW", "")));
		// The log shows the password masked as ***, never the text typed.
		assertTrue(log().contains("MainServer.Connect agent01 ***"));
		assertEquals("agent01", ((TextView) w.findViewById(R.id.waiting_id_txt)).getText().toString());
	}

	@Test
	public void emptyFieldsAndRefusedSignInsShowTheirDialogs() throws Exception {
		launch();
		assertEquals(app.getString(R.string.dlg_text_id_input), tryLogin("", ""));
		assertEquals(app.getString(R.string.dlg_text_pw_input), tryLogin("agent01", ""));
		// Empty id is checked before the password, and neither empty-field case reaches
		// MainServer.Connect.
		assertFalse(log().contains("MainServer.Connect"));
		assertEquals(app.getString(R.string.dlg_text_login_fail), tryLogin("agent01", "wrong"));
		// A refused sign-in frees the server connection it opened; the licence and version
		// refusals below must do the same.
		assertTrue(log().endsWith("MainServer.Free\n"));
		assertEquals(app.getString(R.string.dlg_text_license_over), tryLogin("full01", "pass01"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(log().endsWith("MainServer.Free\n"));
		assertEquals(app.getString(R.string.dlg_text_version_error), tryLogin("old01", "pass01"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(log().endsWith("MainServer.Free\n"));
		assertTrue(follow() instanceof Activity_Login);
	}

	@Test
	public void signedInElsewhereYesSignsInHere() throws Exception {
		launch();
		// busy01 is signed in elsewhere; the app asks first and stays on the login screen until
		// the answer.
		assertEquals(app.getString(R.string.dlg_text_login_again), tryLogin("busy01", "pass01"));
		assertFalse(follow() instanceof Activity_Waiting);
		press(DialogInterface.BUTTON_POSITIVE);
		until("the waiting screen", Activity_Waiting.class);
		// Yes sends SendCertifyCmd with 1 and then opens waiting, which shows agent number 1301.
		assertTrue(log().contains("MainServer.SendCertifyCmd 1"));
		assertEquals("1301", ((TextView) current().findViewById(R.id.waiting_agent_number_txt)).getText().toString());
	}

	@Test
	public void autoLoginMarkIsKeptAndSignsInAtNextStart() throws Exception {
		prefs("AUTOLOGIN", false);
		Activity a = launch();
		click(R.id.login_autocheck_txt);
		// Clicking the mark text stores AUTOLOGIN at once, before any sign-in.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AUTOLOGIN", false));
		tryLogin("agent02", "pass02");
		until("the waiting screen", Activity_Waiting.class);

		a = restart();
		// The fields come back decrypted from the preferences written by the previous run.
		assertEquals("agent02", ((EditText) a.findViewById(R.id.login_id_edit)).getText().toString());
		assertEquals("pass02", ((EditText) a.findViewById(R.id.login_pw_edit)).getText().toString());
		TextView mark = a.findViewById(R.id.login_autocheck_txt);
		assertEquals(R.drawable.i01_login_chkbg_chk, shadowOf(mark.getCompoundDrawables()[0]).getCreatedFromResId());
		// No click is needed: with the mark set, the new start signs in by itself.
		until("the waiting screen", Activity_Waiting.class);
		assertTrue(log().contains("MainServer.Connect agent02 ***"));
	}

	@Test
	public void deniedStoragePermissionAsksAgainOrOpensSettings() throws Exception {
		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		shadowOf(app).denyPermissions(perm);
		prefs("USERID", "agent01", "USERPW", "pass01", "AUTOLOGIN", true);
		Activity_Login a = (Activity_Login) launch();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.PermissionsRequest first = sa.getLastRequestedPermission();
		assertEquals(perm, first.requestedPermissions[0]);
		// Stored credentials and the auto-login mark are not enough; without storage permission no
		// connect is tried.
		assertFalse("no auto-login without storage", log().contains("MainServer.Connect"));

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
		a.onRequestPermissionsResult(1, new String[] {perm}, new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		// With the rationale flag true, a denial shows the explanation, and its positive button
		// requests again, giving a new request object.
		assertEquals(app.getString(R.string.permission_externalstorage_request), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertNotSame(first, sa.getLastRequestedPermission());

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, false);
		a.onRequestPermissionsResult(1, new String[] {perm}, new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		press(DialogInterface.BUTTON_POSITIVE);
		// With the rationale flag false, the positive button opens this app's details page in the
		// system settings.
		Intent settings = sa.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		a.onRequestPermissionsResult(1, new String[] {perm}, new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		press(DialogInterface.BUTTON_NEGATIVE);
		// With the rationale flag still false, the negative button leaves storagePermitted false.
		assertFalse(a.helpLib.storagePermitted);
	}
}
