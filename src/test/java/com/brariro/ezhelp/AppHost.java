/*
 * Base for Robolectric tests that drive the app screen by screen. startHost prepares the provider,
 * the permissions and a work folder, and passes the paths of its request and log files to the
 * native side as system properties. stopHost tears down the activity stack and frees the library.
 * Tests open activities with launch or open; follow and until then replay whatever the top
 * activity started or finished. idle and waitFor advance the main looper and real time until a
 * condition holds.
 */
package com.brariro.ezhelp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brariro.lib.EzHelpLib;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host the app runs in under Robolectric: the security provider Android gives the app, the
 * storage permission, the manifest's launcher activity, and the activities the app starts, one
 * on top of another as the system would keep them. Tests of the jobs extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * The path is relative to the working directory. Its request and log files are deleted at
	 * every start, so one test's traffic never reaches the next.
	 */
	public static final File WORK = new File("target/standin-test");
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public Application app;

	@Before
	public void startHost() throws Exception {
		// The provider registry outlives a single test, so the provider is added only once per
		// JVM.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		WORK.mkdirs();
		new File(WORK, "request").delete();
		new File(WORK, "log").delete();
		System.setProperty("ezhelp.standin.log", new File(WORK, "log").getAbsolutePath());
		System.setProperty("ezhelp.standin.request", new File(WORK, "request").getAbsolutePath());
	}

	@After
	public void stopHost() {
		// Activities are torn down from the top, so each one is destroyed after those above it.
		for (int i = stack.size() - 1; i >= 0; i--)
			stack.get(i).pause().stop().destroy();
		// The library keeps a static instance, and nulling it here leaves nothing for the next
		// test to inherit.
		if (EzHelpLib.instance != null) {
			EzHelpLib.instance.mainServer.Free();
			EzHelpLib.instance.Free();
			EzHelpLib.instance = null;
		}
		// Per-test paths are cleared, but properties ending in .conf survive, so configuration set
		// elsewhere persists across tests.
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("ezhelp.standin.") && !k.endsWith(".conf")).forEach(System::clearProperty);
	}

	/** Stores preferences as an earlier run of the app would have left them. */
	public void prefs(Object... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Arguments come in key, value pairs. Booleans and Integers keep their type, and anything
		// else is stored as a string; keys starting with USER are encrypted first, so
		// prefs("USERID", "agent01") stores the encrypted id.
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
			else if (v instanceof Integer) e.putInt((String) keyValues[i], (Integer) v);
			else e.putString((String) keyValues[i], ((String) keyValues[i]).startsWith("USER") ? EzHelpLib.encrypt((String) v) : (String) v);
		}
		// commit is synchronous, so the values are written before launch reads them.
		e.commit();
	}

	/** Starts the app as the launcher does: the manifest's launcher activity. */
	public Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent);
	}

	public Activity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so intents without a component cannot be
		// opened here; follow skips them.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// CLEAR_TOP brings back the instance below instead of a second one, as the system does.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> cls.isInstance(c.get()) && !c.get().isFinishing())) {
			// Everything above the surviving instance is destroyed. With the stack Login, Waiting,
			// Remote and CLEAR_TOP to Waiting, Remote is popped and Waiting is resumed.
			while (!cls.isInstance(current()) || current().isFinishing())
				stack.remove(stack.size() - 1).pause().stop().destroy();
			top().newIntent(intent).restart().resume();
			idle(0);
			return current();
		}
		// The old top is paused before the new activity is set up and stopped after it, the order
		// the system uses when one activity starts another.
		if (!stack.isEmpty())
			top().pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		if (!stack.isEmpty())
			top().stop();
		stack.add(c);
		idle(0);
		return c.get();
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return top().get();
	}

	/** Opens the activities the top one asked for and drops the finished ones, until it settles. */
	public Activity follow() throws Exception {
		while (true) {
			// The system destroys a finished activity wherever it stands in the stack.
			for (int i = stack.size() - 2; i >= 0; i--)
				if (stack.get(i).get().isFinishing())
					stack.remove(i).destroy();
			// Reading the next started intent consumes it, so the next pass sees the following
			// intent or none.
			Intent next = shadowOf(current()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				continue;
			}
			// The last activity is never popped, so follow always has a current activity to
			// return.
			if (current().isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				top().restart().resume();
				idle(0);
				continue;
			}
			return current();
		}
	}

	/** Signs in from the login screen as an agent would; the waiting screen opens. */
	public Activity_Waiting signIn(String id, String password) throws Exception {
		Activity a = launch();
		((android.widget.EditText) a.findViewById(R.id.login_id_edit)).setText(id);
		((android.widget.EditText) a.findViewById(R.id.login_pw_edit)).setText(password);
		click(R.id.login_btn);
		return (Activity_Waiting) until("the waiting screen", Activity_Waiting.class);
	}

	/** A customer gives the waiting screen's connect number: the remote session opens with a frame. */
	public Activity_Remote session() throws Exception {
		Activity_Waiting w = !stack.isEmpty() && current() instanceof Activity_Waiting ? (Activity_Waiting) current() : signIn("agent01", "pass01");
		customer(((TextView) w.findViewById(R.id.waiting_connect_number_txt)).getText().toString());
		until("the remote screen", Activity_Remote.class);
		waitFor("the first frame", () -> {
			try { return log().contains("ZOOKViewer.postMessage 1025"); } catch (Exception e) { throw new RuntimeException(e); }
		});
		return (Activity_Remote) current();
	}

	/** Follows the app's screens until the given one is in front. */
	public Activity until(String what, Class<? extends Activity> screen) throws Exception {
		waitFor(what, () -> {
			try { return screen.isInstance(follow()); } catch (Exception e) { throw new RuntimeException(e); }
		});
		return current();
	}

	/** Runs the main looper, its clock and the stand-in's threads for a while. */
	public void idle(long ms) throws Exception {
		// With ms 0 the loop still runs once, moving the main looper's clock on by 50 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			// The short sleep gives background threads real time to make progress.
			if (ms > 0) Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		// Runs whatever became due when the clock moved.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void waitFor(String what, BooleanSupplier done) throws Exception {
		// The limit is ten seconds of real time, and each check that fails runs the looper for
		// another 30 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle(30);
		}
	}

	/** A line from the customer's side (see stubs/standin.conf, key request). */
	public void customer(String line) throws Exception {
		File f = new File(WORK, "request");
		Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
		// The request file disappears once it has been read, and that is the signal to continue.
		waitFor("the stand-in to read " + line, () -> !f.exists());
		idle(100);
	}

	public String log() throws Exception {
		File f = new File(WORK, "log");
		// A missing log means nothing has been recorded yet, and yields an empty string.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	public static String alertText() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown yet.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
	public void press(int which) throws Exception {
		((AlertDialog) dialog()).getButton(which).performClick();
		idle(0);
	}

	public static void click(View root, int id) {
		View v = root.findViewById(id);
		if (v == null) throw new AssertionError("no view " + id);
		v.performClick();
	}

	public void click(int id) throws Exception {
		click(current().getWindow().getDecorView(), id);
		idle(0);
	}

	/** The texts the screen shows, top to bottom. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is invisible or gone hides its whole subtree, so the text matches what is
		// actually visible.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
