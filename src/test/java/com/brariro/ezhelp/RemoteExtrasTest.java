package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import app.remotefile.RemoteFileDialog;
import app.remotefile.RemoteFileDialog2;
import app.remotefile.RemoteTipDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The tips pager, the window strip, RemoteFileDialog2 and the file button's permission check. */
public class RemoteExtrasTest extends AppHost {

	/**
	 * Sends a horizontal drag at mid-height: a down, then ten moves 10 ms apart that each cover a
	 * tenth of the distance, then an up at 110 ms. It idles 500 ms afterwards so a pager or
	 * scroller can settle.
	 */
	private void swipe(View v, float fromX, float toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		idle(500);
	}

	/**
	 * Opens the side menu by its handle, flips to the second page with More, clicks the given
	 * button and waits 300 ms for whatever it opens.
	 */
	private void menuButton(Activity_Remote r, int id) throws Exception {
		click(R.id.btn_menu_handle);
		click(r.pcMenu.rootView, R.id.btn_menu_more);
		click(r.pcMenu.rootView, id);
		idle(300);
	}

	/** The row of that name, scrolled into view as the user would. */
	private View row(ListView l, String name) throws Exception {
		// setSelection scrolls the row into view and idle lets the list lay it out; this is needed
		// because getChildAt reaches only visible rows, indexed by adapter position minus first
		// visible position. A name that is not listed fails the test.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((RemoteFileDialog.FileItem) l.getAdapter().getItem(i)).name.equals(name)) {
				l.setSelection(i);
				idle(0);
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Names of all adapter rows, each followed by ';'; an empty adapter gives an empty string.
	 */
	private static String rows(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			sb.append(((RemoteFileDialog.FileItem) l.getAdapter().getItem(i)).name).append(';');
		return sb.toString();
	}

	private void open(ListView l, String name) throws Exception {
		View v = row(l, name);
		// Passes the adapter position, which is the child index plus the first visible position,
		// as a real tap would; the 300 ms idle lets the list reload.
		l.performItemClick(v, l.indexOfChild(v) + l.getFirstVisiblePosition(), 0);
		idle(300);
	}

	private void check(ListView l, String name) throws Exception {
		((CheckBox) row(l, name).findViewById(R.id.filelist_item_check)).performClick();
		idle(0);
	}

	/** A session with a machine on the new transfer whose C:\Docs holds a.txt and x.txt; the phone holds b.txt. */
	private RemoteFileDialog2 fileDialog(File disks) throws Exception {
		new File(disks, "C/Docs").mkdirs();
		Files.write(new File(disks, "C/Docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(disks, "C/Docs/x.txt").toPath(), "xx".getBytes(StandardCharsets.UTF_8));
		System.setProperty("ezhelp.standin.machine.disks", disks.getAbsolutePath());
		System.setProperty("ezhelp.standin.machine.new_file_transfer", "1");
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		File phone = r.ezHelpLib.getAppDirectory();
		for (File f : phone.listFiles()) f.delete();
		Files.write(new File(phone, "b.txt").toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		menuButton(r, R.id.btn_menu_file);
		RemoteFileDialog2 d = r.altFileTransferDialog;
		// The second branch lets a refused file server finish the wait through its alert instead
		// of an enabled remote list.
		waitFor("the file lists", () -> d.progressDialog == null && d.localListView.isEnabled() && (d.remoteListView.isEnabled() || d.alertDialog != null));
		return d;
	}

	/**
	 * Swiping left across 70% of the pager width turns to page 1 and moves the checked indicator,
	 * and the reverse swipe turns back. Ticking the stop box clears SHOWTIP both in preferences
	 * and in ezHelpLib, and closing sets the activity's tipDialog to null.
	 */
	@Test
	public void tipsPagerFollowsASwipeAndTheStopBoxIsKept() throws Exception {
		Activity_Remote r = session();
		RemoteTipDialog d = r.tipDialog;
		assertTrue(d.isShowing());
		assertTrue(screen(d.helpPager).contains(r.getString(R.string.remote_tip_pc_1)));
		int w = d.helpPager.getWidth();
		swipe(d.helpPager, w * 0.8f, w * 0.1f);
		assertEquals(1, d.helpPager.getCurrentItem());
		assertFalse(d.indicators[0].isChecked());
		assertTrue(d.indicators[1].isChecked());
		swipe(d.helpPager, w * 0.1f, w * 0.8f);
		assertEquals(0, d.helpPager.getCurrentItem());
		assertTrue(d.indicators[0].isChecked() && !d.indicators[1].isChecked());

		((CheckBox) d.findViewById(R.id.chk_stop_tip)).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOWTIP", true) || r.ezHelpLib.showTip);
		click(d.getWindow().getDecorView(), R.id.btn_tip_close);
		assertFalse(d.isShowing());
		assertNull(r.tipDialog);
	}

	@Test
	public void tipsForAnAndroidDeviceAreOnePage() throws Exception {
		// Setting os to 3 gives a single tips page with the indicator row hidden.
		System.setProperty("ezhelp.standin.machine.os", "3");
		RemoteTipDialog d = session().tipDialog;
		assertEquals(1, d.pagerAdapter.getCount());
		assertEquals(View.GONE, d.findViewById(R.id.layout_indicator).getVisibility());
		assertTrue(screen(d.helpPager).contains(app.getString(R.string.remote_tip_android)));
	}

	/**
	 * Each of the three windows shows a bitmap thumbnail, and a swipe of 280 pixels scrolls the
	 * strip. Killing the second window sends its id and removes it from both the windows list and
	 * the strip.
	 */
	@Test
	public void windowStripShowsThumbnailsScrollsAndClosesOne() throws Exception {
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		menuButton(r, R.id.btn_menu_exe);
		ViewGroup strip = (ViewGroup) r.windowMenu.listView.getChildAt(0);
		assertEquals(View.VISIBLE, r.windowMenu.view.getVisibility());
		assertEquals(3, strip.getChildCount());
		for (int i = 0; i < 3; i++)
			assertTrue(((ImageView) strip.getChildAt(i).findViewById(R.id.win_img)).getDrawable() instanceof BitmapDrawable);
		swipe(r.windowMenu.listView, 300, 20);
		assertTrue(r.windowMenu.listView.getScrollX() > 0);

		// The id is read before the kill because the entry is gone from windows afterwards.
		int id = r.windowMenu.windows.get(1).id;
		strip.getChildAt(1).findViewById(R.id.win_kill_btn).performClick();
		idle(300);
		assertTrue(log().contains("ZOOKViewer.SendProcessKillCmdById " + id));
		assertEquals(2, r.windowMenu.windows.size());
		assertEquals(2, strip.getChildCount());
		assertTrue(r.windowMenu.windows.stream().noneMatch(x -> x.id == id));
	}

	/**
	 * While WRITE_EXTERNAL_STORAGE is denied, the file button shows only the rejection alert, with
	 * no dialog and no streaming setting sent. Once the permission is granted, the same button
	 * opens the dialog and sends the setting.
	 */
	@Test
	public void fileButtonNeedsTheStoragePermission() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs("SHOWTIP", false);
		Activity_Remote r = session();
		menuButton(r, R.id.btn_menu_file);
		assertEquals(r.getString(R.string.permission_externalstorage_reject), alertText());
		assertTrue(r.fileTransferDialog == null && !log().contains("RemoteFileStreamingSetting 1"));

		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(r.pcMenu.rootView, R.id.btn_menu_file);
		idle(300);
		assertTrue(r.fileTransferDialog.isShowing());
		assertTrue(log().contains("RemoteFileStreamingSetting 1"));
	}

	/**
	 * Downloads a.txt to the phone, uploads b.txt into C:\Docs and then deletes it there, checking
	 * the file contents and both row lists after each step. Every transfer or delete asks for
	 * confirmation and needs idle to finish. Back closes the dialog and frees the transfer.
	 */
	@Test
	public void newTransferBrowsesDownloadsUploadsAndDeletes() throws Exception {
		File disks = new File(Files.createTempDirectory("machine").toFile(), "disks");
		RemoteFileDialog2 d = fileDialog(disks);
		assertTrue(d.isShowing());
		assertNull(d.progressDialog);
		assertEquals("C:;", rows(d.remoteListView));
		assertEquals("b.txt;", rows(d.localListView));
		open(d.remoteListView, "C:");
		open(d.remoteListView, "Docs");
		assertEquals("..;a.txt;x.txt;", rows(d.remoteListView));

		check(d.remoteListView, "a.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(app.getString(R.string.remote_file_transfer_to_local), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		idle(800);
		assertEquals("alpha", new String(Files.readAllBytes(new File(d.helper.getAppDirectory(), "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("a.txt;b.txt;", rows(d.localListView));
		assertNull(d.progressDialog);

		check(d.localListView, "b.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_mtop_btn);
		assertEquals(app.getString(R.string.remote_file_transfer_to_mycom), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		idle(800);
		assertEquals("bravo", new String(Files.readAllBytes(new File(disks, "C/Docs/b.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("..;a.txt;b.txt;x.txt;", rows(d.remoteListView));

		row(d.remoteListView, "b.txt").findViewById(R.id.filelist_delete_btn).performClick();
		assertEquals(app.getString(R.string.remote_file_delete_warning), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		idle(800);
		assertFalse(new File(disks, "C/Docs/b.txt").exists());
		assertEquals("..;a.txt;x.txt;", rows(d.remoteListView));
		assertNull(d.progressDialog);

		open(d.remoteListView, "..");
		assertEquals("..;Docs;", rows(d.remoteListView));
		open(d.remoteListView, "..");
		assertEquals("C:;", rows(d.remoteListView));
		click(d.getWindow().getDecorView(), R.id.remotefile_back_btn);
		assertFalse(d.isShowing());
		assertTrue(log().contains("VncFileTransfer.Free"));
	}

	/**
	 * Setting fail.file to 2 makes the file server refuse access, so the access-fail alert shows
	 * without a progress dialog. Confirming it closes the dialog, clears altFileTransferDialog and
	 * stops the transfer.
	 */
	@Test
	public void newTransferRefusedByTheFileServerCloses() throws Exception {
		System.setProperty("ezhelp.standin.fail.file", "2");
		RemoteFileDialog2 d = fileDialog(new File(Files.createTempDirectory("machine").toFile(), "disks"));
		assertEquals(app.getString(R.string.remote_file_server_access_fail), alertText());
		assertNull(d.progressDialog);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertNull(d.activity.altFileTransferDialog);
		assertTrue(log().contains("VncFileTransfer.Stop"));
	}

	/**
	 * Uploading while the remote side still shows the drive list is refused for its location. A
	 * file of 20 * 1024 * 1024 + 1 = 20971521 bytes is refused as too big. With storage reported
	 * as 100 blocks and none free, downloading a.txt is refused as full. None of these cases
	 * starts a download or an upload.
	 */
	@Test
	public void newTransferLimits() throws Exception {
		File disks = new File(Files.createTempDirectory("machine").toFile(), "disks");
		RemoteFileDialog2 d = fileDialog(disks);
		check(d.localListView, "b.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_mtop_btn);
		assertEquals(app.getString(R.string.remote_file_cant_transfer_location), alertText());
		press(DialogInterface.BUTTON_POSITIVE);

		try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(disks, "C/Docs/big.bin"), "rw")) {
			big.setLength(20 * 1024 * 1024 + 1);
		}
		open(d.remoteListView, "C:");
		open(d.remoteListView, "Docs");
		check(d.remoteListView, "big.bin");
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(app.getString(R.string.remote_file_size_is_too_big), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		// Clicking big.bin's box again unchecks it, so only a.txt is selected when the space check
		// runs.
		check(d.remoteListView, "big.bin");
		check(d.remoteListView, "a.txt");
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100, 0, 0);
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(app.getString(R.string.remote_file_storage_is_full), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(log().contains("RequestDownloadStart") || log().contains("RequestUploadStart"));
	}

	@Test
	public void newTransferErrorsAndCancel() throws Exception {
		File disks = new File(Files.createTempDirectory("machine").toFile(), "disks");
		RemoteFileDialog2 d = fileDialog(disks);
		open(d.remoteListView, "C:");
		open(d.remoteListView, "Docs");

		check(d.remoteListView, "x.txt");
		// The file is deleted after it was checked, so the download fails and ends with the
		// transfer-fail alert and no progress dialog left.
		new File(disks, "C/Docs/x.txt").delete();
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		idle(300);
		assertEquals(app.getString(R.string.remote_file_transfer_fail), alertText());
		assertNull(d.progressDialog);
		press(DialogInterface.BUTTON_POSITIVE);

		new File(disks, "C/Docs/x.txt").createNewFile();
		// Leaving and re-entering Docs reloads the listing, so the recreated x.txt gets a fresh
		// row.
		open(d.remoteListView, "..");
		open(d.remoteListView, "Docs");
		check(d.remoteListView, "a.txt");
		check(d.remoteListView, "x.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		android.app.ProgressDialog p = d.progressDialog;
		// Cancelling a two-file download partway through: a.txt arrives, x.txt is absent, and the
		// local list shows a.txt beside b.txt.
		p.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1500);
		assertFalse(p.isShowing());
		assertTrue(log().contains("VncFileTransfer.SetUserCancel 1"));
		assertTrue(new File(d.helper.getAppDirectory(), "a.txt").exists());
		assertFalse(new File(d.helper.getAppDirectory(), "x.txt").exists());
		assertEquals("a.txt;b.txt;", rows(d.localListView));
	}
}
