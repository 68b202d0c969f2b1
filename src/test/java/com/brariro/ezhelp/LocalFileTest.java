/*
 * Tests the local files screen, reached from the login screen's option menu, against real files in
 * the app directory. openLocalFiles empties that directory, creates the named entries and opens
 * the screen. row, shown and onDisk then compare the visible rows with what is on disk. The cases
 * cover select-all with bulk delete, single delete, delete with nothing checked, and opening a
 * file through a content URI.
 */
package com.brariro.ezhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brariro.lib.EzHelpLib;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

/** The local files screen lists the app folder, selects, deletes and opens its files. */
public class LocalFileTest extends AppHost {

	private Activity_LocalFile openLocalFiles(String... names) throws Exception {
		launch();
		File dir = EzHelpLib.instance.getAppDirectory();
		// Clearing goes one level deep: files inside a folder are deleted before the folder
		// itself. Names ending in / are created as folders.
		for (File f : dir.listFiles()) { if (f.isDirectory()) for (File g : f.listFiles()) g.delete(); f.delete(); }
		for (String n : names) if (n.endsWith("/")) new File(dir, n).mkdir(); else new File(dir, n).createNewFile();
		click(R.id.login_option_btn);
		click(((Activity_Login) current()).optionMenu.contentView, R.id.login_localfile_btn);
		Activity_LocalFile a = (Activity_LocalFile) follow();
		// Both conditions are needed: rows appear after items fill, and an empty folder shows only
		// the empty text.
		waitFor("the list", () -> a.listView.getChildCount() == a.items.size() && !a.items.isEmpty() || a.emptyText.getVisibility() == View.VISIBLE);
		return a;
	}

	private static View row(Activity_LocalFile a, String name) {
		for (int i = 0; i < a.listView.getChildCount(); i++) {
			View r = a.listView.getChildAt(i);
			if (((TextView) r.findViewById(R.id.filelist_item_title)).getText().toString().equals(name)) return r;
		}
		throw new AssertionError("no row " + name);
	}

	private static TreeSet<String> shown(Activity_LocalFile a) {
		TreeSet<String> s = new TreeSet<>();
		for (int i = 0; i < a.listView.getChildCount(); i++)
			s.add(((TextView) a.listView.getChildAt(i).findViewById(R.id.filelist_item_title)).getText().toString());
		return s;
	}

	private TreeSet<String> onDisk(Activity_LocalFile a) {
		return new TreeSet<>(List.of(a.helper.getAppDirectory().list()));
	}

	@Test
	public void listSelectAllDeleteSelectedAndDeleteOne() throws Exception {
		Activity_LocalFile a = openLocalFiles("a.txt", "b.pdf", "c.jpg", "d.doc", ".hidden", "sub/");
		// Hidden files and folders are not listed, so only the four plain files are expected.
		assertEquals(new TreeSet<>(List.of("a.txt", "b.pdf", "c.jpg", "d.doc")), shown(a));

		click(R.id.localfile_select_all_btn);
		assertEquals(View.VISIBLE, a.deleteAllButton.getVisibility());
		for (String n : shown(a)) assertTrue(((CheckBox) row(a, n).findViewById(R.id.filelist_item_check)).isChecked());
		((CheckBox) row(a, "b.pdf").findViewById(R.id.filelist_item_check)).performClick();
		idle(0);
		click(R.id.localfile_delete_all_btn);
		assertEquals(a.getString(R.string.localfile_all_delete), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the deletion", () -> shown(a).size() == 1);
		assertEquals(new TreeSet<>(List.of("b.pdf")), shown(a));
		// The hidden file and the folder are still on disk, so the bulk delete removed only the
		// checked rows.
		assertEquals(new TreeSet<>(List.of(".hidden", "b.pdf", "sub")), onDisk(a));

		row(a, "b.pdf").findViewById(R.id.filelist_delete_btn).performClick();
		idle(0);
		assertEquals(String.format(a.getString(R.string.localfile_single_delete), "b.pdf"), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the last deletion", () -> a.items.isEmpty());
		assertEquals(new TreeSet<>(List.of(".hidden", "sub")), onDisk(a));
		// With the list empty, the empty text shows and select-all is hidden.
		assertEquals(View.VISIBLE, a.emptyText.getVisibility());
		assertEquals(View.GONE, a.selectAllButton.getVisibility());
	}

	@Test
	public void deleteWithNothingSelectedOnlyTells() throws Exception {
		Activity_LocalFile a = openLocalFiles("a.txt");
		// Select-all followed by unchecking the only row leaves nothing checked, so confirming
		// must only toast and delete nothing.
		click(R.id.localfile_select_all_btn);
		((CheckBox) row(a, "a.txt").findViewById(R.id.filelist_item_check)).performClick();
		idle(0);
		click(R.id.localfile_delete_all_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.localfile_no_select), ShadowToast.getTextOfLatestToast());
		assertEquals(new TreeSet<>(List.of("a.txt")), onDisk(a));
	}

	@Test
	public void openingAFileStartsAViewerOrTellsNoneCan() throws Exception {
		Activity_LocalFile a = openLocalFiles("report.pdf");
		row(a, "report.pdf").findViewById(R.id.filelist_item_title).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is handed over as a content URI with read permission granted, not as a file
		// path.
		assertEquals("content://com.brariro.ezhelp.provider/ezhelp_files/report.pdf", String.valueOf(view.getData()));
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// From here on, Robolectric refuses intents that no activity resolves, so the second tap
		// takes the no-viewer path.
		shadowOf(app).checkActivities(true);
		row(a, "report.pdf").findViewById(R.id.filelist_item_title).performClick();
		assertEquals(a.getString(R.string.localfile_not_support), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
