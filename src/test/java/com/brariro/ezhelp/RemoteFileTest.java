/*
 * Drives RemoteFileDialog over a temporary folder tree that the system property makes the remote
 * machine's disks, with the app directory as the phone side. open() builds that tree, starts a
 * session and opens the dialog from the PC menu. The tests then drive it only through UI clicks
 * and confirm dialogs. They read the results back from the dialog's item lists, from the files on
 * disk and from the shared call log. Transfers and listings finish asynchronously, so each step
 * waits on a condition before asserting.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.remotefile.RemoteFileDialog;
import app.remotefile.RemoteFileDialog.FileItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

/** File transfer with RemoteFileDialog against the machine's disks folder; its limits and listing. */
public class RemoteFileTest extends AppHost {
	/**
	 * disks is the temporary root, docs is its C/Docs folder, and phone is the app directory that
	 * the dialog lists as local; open() sets all three, so they are valid only after it.
	 */
	File disks, docs, phone;
	Activity_Remote remote;
	/**
	 * When above zero, open() creates a local big.bin of this many bytes; JUnit builds a fresh
	 * instance per test, so it is zero except where a test sets it before open().
	 */
	long bigLocal;

	@Test
	public void browseDownloadUploadDeleteCancelAndClose() throws Exception {
		RemoteFileDialog d = open();
		// The disks folder's C subfolder is listed as the drive "C:"; the root listing has no ".."
		// entry.
		assertEquals("DESKTOP,MYDOCUMENT,C:", names(d.remoteItems));
		go(d, "C:");
		// Inside a folder the listing starts with "..", and go(d, "..") later uses that row to
		// climb back out.
		assertEquals("..,Docs,Users", names(d.remoteItems));
		go(d, "Users");
		assertEquals("..,customer", names(d.remoteItems));
		go(d, "..");
		go(d, "Docs");
		assertEquals("..,a.txt,b.txt", names(d.remoteItems));

		check(d.remoteAdapter, d.remoteListView, "a.txt");
		// The ptom button acts on the ticked remote rows and first asks for confirmation; only the
		// positive button starts the transfer into the phone folder.
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the download", () -> names(d.localItems).contains("a.txt"));
		// The content check proves the bytes came from the remote a.txt and not just a new list
		// entry.
		assertEquals("A", read(new File(phone, "a.txt")));

		check(d.localAdapter, d.localListView, "up.txt");
		// The mtop button sends the ticked local rows into the remote folder currently shown, here
		// C:/Docs.
		click(d.getWindow().getDecorView(), R.id.remotefile_mtop_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the upload", () -> names(d.remoteItems).contains("up.txt"));
		assertEquals("U", read(new File(docs, "up.txt")));

		// check() returns the redrawn row, so its delete button belongs to the row that was just
		// ticked.
		check(d.remoteAdapter, d.remoteListView, "up.txt").findViewById(R.id.filelist_delete_btn).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		idle(600);
		// Both must be false: the file is gone from disk and from the list; a fixed idle is used
		// because nothing is waited on.
		assertFalse(new File(docs, "up.txt").exists() || names(d.remoteItems).contains("up.txt"));

		View row = check(d.localAdapter, d.localListView, "a.txt");
		assertEquals(View.VISIBLE, row.findViewById(R.id.filelist_delete_btn).getVisibility());
		row.findViewById(R.id.filelist_delete_btn).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Local a.txt was deleted here, so its reappearance below can only come from the next
		// download.
		waitFor("the local delete", () -> !names(d.localItems).contains("a.txt"));
		assertFalse(new File(phone, "a.txt").exists());

		check(d.remoteAdapter, d.remoteListView, "a.txt");
		check(d.remoteAdapter, d.remoteListView, "b.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		// The negative press comes right after the transfer starts, so only the first of the two
		// ticked files, a.txt, arrives and b.txt does not.
		press(DialogInterface.BUTTON_NEGATIVE);
		idle(1500);
		assertTrue(new File(phone, "a.txt").exists());
		assertFalse(new File(phone, "b.txt").exists());
		// The cancel reaches the remote side as SetCancel with argument 1.
		assertTrue(log().contains("RemoteFile.SetCancel 1"));

		click(d.getWindow().getDecorView(), R.id.remotefile_back_btn);
		assertFalse(d.isShowing());
		assertNull(remote.fileTransferDialog);
		// Closing stops and frees RemoteFile before streaming is switched off, in that exact
		// order, and it also clears the activity's fileTransferDialog.
		assertTrue(log().contains("RemoteFile.Stop\nRemoteFile.Free\nZOOKViewer.RemoteFileStreamingSetting 0"));
		// A 1638 message still reaches the handler after the dialog is gone; the test passes only
		// if handling it in idle(0) does not throw.
		remote.eventHandler.obtainMessage(1638, 2, 0, "50").sendToTarget();
		idle(0);
	}

	@Test
	public void limitsOfTwentyMegabytesStorageAndHomeFolder() throws Exception {
		// 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte past 20 MiB. It is set before open()
		// so the local listing already holds big.bin.
		bigLocal = 20 * 1024 * 1024 + 1;
		RemoteFileDialog d = open();
		// These remote files are made after the first listing; they appear only when Docs is
		// listed again through go() below.
		size(new File(docs, "big.bin"), 20 * 1024 * 1024 + 1);
		size(new File(docs, "half1.bin"), 10 * 1024 * 1024);
		size(new File(docs, "half2.bin"), 10 * 1024 * 1024);
		check(d.localAdapter, d.localListView, "up.txt");
		click(d.getWindow().getDecorView(), R.id.remotefile_mtop_btn);
		// The remote side still shows the drive list, not a folder, so an upload there is refused
		// before any size check.
		assertEquals(remote.getString(R.string.remote_file_cant_transfer_location), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		check(d.localAdapter, d.localListView, "big.bin");
		go(d, "C:");
		go(d, "Docs");
		click(d.getWindow().getDecorView(), R.id.remotefile_mtop_btn);
		// Once a real folder is open, the 20,971,521-byte local big.bin is refused for size.
		assertEquals(remote.getString(R.string.remote_file_size_is_too_big), alertText());
		press(DialogInterface.BUTTON_POSITIVE);

		check(d.remoteAdapter, d.remoteListView, "big.bin");
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(remote.getString(R.string.remote_file_size_is_too_big), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		// Ticking big.bin again clears its tick, leaving the two halves: 10 MiB each, exactly 20
		// MiB together, so the size limit passes and free storage decides.
		check(d.remoteAdapter, d.remoteListView, "big.bin");
		check(d.remoteAdapter, d.remoteListView, "half1.bin");
		check(d.remoteAdapter, d.remoteListView, "half2.bin");
		// At Robolectric's 4096-byte StatFs block, 2000 available blocks are 8,192,000 bytes,
		// fewer than the 20,971,520 requested, so storage is reported full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2000, 2000);
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(remote.getString(R.string.remote_file_storage_is_full), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		// 6000 blocks give 24,576,000 bytes, enough, so the plain confirmation appears.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 6000, 6000);
		click(d.getWindow().getDecorView(), R.id.remotefile_ptom_btn);
		assertEquals(remote.getString(R.string.remote_file_transfer_to_local), alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		// Neither GetFile nor SendFile appears in the log, so neither the refused attempts nor the
		// declined confirmation started a transfer.
		assertFalse(log().contains("RemoteFile.GetFile") || log().contains("RemoteFile.SendFile"));
	}

	@Test
	public void listingParse() throws Exception {
		RemoteFileDialog d = open();
		go(d, "C:");
		// Entries are split on '*' and fields on '|': name|kind|size|date. The DRIVE entry appears
		// as "D:", the MYDOCUMENT entry's second field becomes documentPath, and the link entry is
		// dropped.
		d.new RemoteListTask().execute("b.XLS|file|5|0*a.txt|file|3|1000*Sub|dir|0|0*odd|link|0|0*D:\\|DRIVE*MYDOCUMENT|C:\\My Docs*song.mp3|file|1|0*x|file|2|0");
		waitFor("the listing", () -> names(d.remoteItems).contains("a.txt"));
		// Order is "..", MYDOCUMENT, drives, folders, then files sorted by name: a.txt now comes
		// before b.XLS, although it was given after it.
		assertEquals("..,MYDOCUMENT,D:,Sub,a.txt,b.XLS,song.mp3,x", names(d.remoteItems));
		assertEquals("C:\\My Docs", d.documentPath);
		FileItem a = d.remoteItems.get(4);
		// a.txt's size 3 and date 1000 come straight from its fields; the type code depends on the
		// extension.
		assertEquals(7 + "/3/1000", a.type + "/" + a.size + "/" + a.date);
		assertEquals(8 + "," + 10 + "," + 12, d.remoteItems.get(5).type + "," + d.remoteItems.get(6).type + "," + d.remoteItems.get(7).type);
		// A listing of just "0" leaves only the ".." row, so an empty folder still lets the user
		// go back.
		d.new RemoteListTask().execute("0");
		waitFor("the empty listing", () -> d.remoteItems.size() == 1);
		assertEquals("..", names(d.remoteItems));
	}

	/**
	 * Creates or truncates the file to exactly n bytes without writing data, so 20 MiB files cost
	 * nothing to build.
	 */
	private static void size(File f, long n) throws Exception {
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(n);
		}
	}

	private RemoteFileDialog open() throws Exception {
		disks = Files.createTempDirectory("disks").toFile();
		docs = new File(disks, "C/Docs");
		new File(disks, "C/Users/customer/Desktop").mkdirs();
		new File(disks, "C/Users/customer/Documents").mkdirs();
		docs.mkdirs();
		Files.write(new File(docs, "a.txt").toPath(), "A".getBytes());
		Files.write(new File(docs, "b.txt").toPath(), "B".getBytes());
		System.setProperty("ezhelp.standin.machine.disks", disks.getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage with 100000 available blocks, so no test hits the storage check until it
		// lowers the stats itself.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		prefs("SHOWTIP", false);
		remote = session();
		phone = remote.ezHelpLib.getAppDirectory();
		// Empties the app directory so earlier runs leave no files; delete() does not remove a
		// subfolder that still has contents.
		for (File f : phone.listFiles()) f.delete();
		Files.write(new File(phone, "up.txt").toPath(), "U".getBytes());
		if (bigLocal > 0) size(new File(phone, "big.bin"), bigLocal);
		idle(100);
		remote.pcMenu.fileButton.performClick();
		idle(0);
		RemoteFileDialog d = remote.fileTransferDialog;
		// The list view is enabled only once a listing has arrived; go() relies on the same signal
		// after each folder change.
		waitFor("the drives", () -> d.remoteItems.size() > 0 && d.remoteListView.isEnabled());
		return d;
	}

	private void go(RemoteFileDialog d, String name) throws Exception {
		// names() joins remoteItems in list order, so the index in that string is the row position
		// passed as both position and id.
		int i = Arrays.asList(names(d.remoteItems).split(",")).indexOf(name);
		d.remoteListView.performItemClick(null, i, i);
		waitFor("the listing of " + name, () -> d.remoteListView.isEnabled());
	}

	/** Ticks the row's box as the user would; returns the row drawn again. */
	private View check(ArrayAdapter<FileItem> a, ListView lv, String name) {
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).name.equals(name)) {
				// A row built with a null convertView is clicked for its checkbox. The row is then
				// built again so the returned view shows the new checked state and its delete
				// button.
				a.getView(i, null, lv).findViewById(R.id.filelist_item_check).performClick();
				return a.getView(i, null, lv);
			}
		// Fails the test at once when the name is not a row, instead of clicking nothing.
		throw new AssertionError("no row " + name);
	}

	private static String names(java.util.List<FileItem> items) {
		return items.stream().map(f -> f.name).collect(Collectors.joining(","));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
