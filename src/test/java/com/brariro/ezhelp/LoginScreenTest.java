/*
 * Tests the login activity and the screens its option popup opens, using the AppHost stack and the
 * native log. Stored preferences must fill the form. The region picker must save its code and pass
 * it to the library, and settings choices must reach both the preferences and the library. Back
 * must ask before finishing and freeing the library.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brariro.lib.EzHelpLib;

import org.junit.Test;

import java.io.File;

/** The login screen, its region, its option popup and settings, quitting. */
public class LoginScreenTest extends AppHost {

	@Test
	public void startShowsStoredIdPasswordRegionAndAutoLoginMark() throws Exception {
		// prefs stores USERID and USERPW encrypted, so the fields must show them decrypted.
		prefs("USERID", "agent01", "USERPW", "pass01", "SERVICE_REGION", "ja", "AUTOLOGIN", false);
		Activity a = launch();
		assertEquals("agent01", ((EditText) a.findViewById(R.id.login_id_edit)).getText().toString());
		assertEquals("pass01", ((EditText) a.findViewById(R.id.login_pw_edit)).getText().toString());
		TextView region = a.findViewById(R.id.login_region_txt);
		assertEquals(a.getString(R.string.login_service_japan), region.getText().toString());
		TextView auto = a.findViewById(R.id.login_autocheck_txt);
		// The mark is a compound drawable, so it is checked through the resource id it was created
		// from.
		assertEquals(R.drawable.i01_login_chkbg1, shadowOf(auto.getCompoundDrawables()[0]).getCreatedFromResId());
		// With AUTOLOGIN false, the launch must neither leave the login screen nor log a server
		// connect.
		assertTrue("no auto-login with the mark off", a == current() && !log().contains("MainServer.Connect"));
	}

	@Test
	public void libraryStartsWithoutAnExternalCacheDir() throws Exception {
		// The wrapper reports no external cache dir, and the library must then log the internal
		// cache dir instead.
		EzHelpLib.getInstance(new ContextWrapper(app) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		});
		assertTrue(log().contains("EzHelpLib.SetChacheDir " + app.getCacheDir().getAbsolutePath()));
	}

	@Test
	public void regionChoiceIsKeptAndSent() throws Exception {
		prefs("SERVICE_REGION", "ko");
		Activity a = launch();
		click(R.id.login_region_txt);
		AlertDialog d = (AlertDialog) dialog();
		// Item 2 must map to the Vietnam label and the code vi.
		shadowOf(d).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.login_service_vietnam), ((TextView) a.findViewById(R.id.login_region_txt)).getText().toString());
		assertEquals("vi", PreferenceManager.getDefaultSharedPreferences(app).getString("SERVICE_REGION", ""));
		assertTrue(log().contains("EzHelpLib.SetLanguage vi"));
		// A pick dismissed with No, and then OK with no pick, must both leave vi stored.
		click(R.id.login_region_txt);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.login_region_txt);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK without a pick keeps the region", "vi", PreferenceManager.getDefaultSharedPreferences(app).getString("SERVICE_REGION", ""));

		click(R.id.login_region_help_btn);
		assertEquals(a.getString(R.string.login_region_help_text), alertText());
	}

	@Test
	public void optionPopupOpensSettingsWhoseChoicesAreKept() throws Exception {
		launch();
		click(R.id.login_option_btn);
		EzHelpLib lib = EzHelpLib.instance;
		click(((Activity_Login) current()).optionMenu.contentView, R.id.login_setting_btn);
		Activity s = follow();
		assertTrue(s instanceof Activity_Setting);

		click(R.id.setting_quality_more_btn);
		AlertDialog d = (AlertDialog) dialog();
		// Quality item 2 is confirmed and stored as index 2. The disk limit pick is dismissed with
		// No, so MAXDISK_INDEX stays unset.
		shadowOf(d).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.setting_localfile_more_btn);
		d = (AlertDialog) dialog();
		shadowOf(d).clickOnItem(1);
		press(DialogInterface.BUTTON_NEGATIVE);
		((CheckBox) s.findViewById(R.id.setting_general_hint_chk)).setChecked(false);
		((CheckBox) s.findViewById(R.id.setting_general_driver_chk)).setChecked(false);
		assertTrue(screen(s.getWindow().getDecorView()).contains(" / "));

		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(2, p.getInt("QUALITY_INDEX", -1));
		assertEquals("No leaves the limit", -1, p.getInt("MAXDISK_INDEX", -1));
		// Unchecking must update the preferences and the library's showTip at once, with no save
		// step.
		assertFalse(p.getBoolean("SHOWTIP", true) || p.getBoolean("CAPTUREDRIVER", true) || lib.showTip);

		click(R.id.setting_back_btn);
		// Back from settings returns to login, and the popup then still opens the local files
		// screen.
		assertTrue(follow() instanceof Activity_Login);
		click(R.id.login_option_btn);
		click(((Activity_Login) current()).optionMenu.contentView, R.id.login_localfile_btn);
		assertTrue(follow() instanceof Activity_LocalFile);
	}

	@Test
	public void backAsksThenQuits() throws Exception {
		Activity a = launch();
		// Back asks first. Confirming finishes the activity, frees the library and clears its
		// static instance, which the log confirms.
		a.onBackPressed();
		idle(0);
		assertEquals(a.getString(R.string.dlg_text_quit), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(null, EzHelpLib.instance);
		assertTrue(log().contains("EzHelpLib.Free"));
	}
}
