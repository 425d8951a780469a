/*
 * Drives the file browser through its real list rows, options menu, dialogs and toasts, using
 * files written into a fresh temporary folder for each test. Each test starts a browser with
 * password "secret", points its adapter at the folder, then acts through small helpers (tap,
 * select, choose, yes, input, back, longPress) that each run the main looper afterwards so queued
 * work and dialogs are in place before the next step. Results are checked on disk, against the
 * screen title, the row icons and the latest toast or dialog. Encrypted files are built by the
 * same AES/CTR scheme as the app, so raw bytes can be compared exactly.
 */
package com.melmenix.android.nightjarbeta2;

import static com.melmenix.android.nightjarbeta2.NightjarActivityTest.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The file browser, driven as a user drives it, on files in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/**
	 * A new empty folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FileChooser fc;
	File dir;

	@Before
	public void start() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		// The "pwd" extra is the password the browser encrypts and decrypts with, as the start
		// screen passes it.
		fc = Robolectric.buildActivity(FileChooser.class, new Intent().putExtra("pwd", "secret")).setup().get();
		while (fc.handler == null || fc.handler2 == null) Thread.sleep(10);
		dir = tmp.getRoot();
		cd(dir);
	}

	void cd(File d) {
		fc.fileChooserListAdapter.path.clear();
		// The adapter keeps the path as segments without the leading slash, e.g. "/tmp/junit1/z"
		// becomes ["tmp", "junit1", "z"]; this needs an absolute path that starts with "/".
		fc.fileChooserListAdapter.path.addAll(Arrays.asList(d.getPath().substring(1).split("/")));
		fc.fileChooserListAdapter.loadDir();
		fc.fileChooserListAdapter.notifyDataSetChanged();
	}

	File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** AES/CTR under the password's first 16 bytes, zero-padded, as key and IV. */
	byte[] encrypted(String pwd, String text) throws Exception {
		byte[] key = Arrays.copyOf(pwd.getBytes(), 16);
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// fc.magic is put in front of the text before encrypting, so the bytes match a file the
		// app encrypted itself with the same password.
		return c.doFinal((fc.magic + text).getBytes());
	}

	ViewGroup row(String name) {
		idle();
		ListView lv = fc.getListView();
		// Measuring and laying the list out is what makes it build child rows; 4000 px of height
		// lets every row in these small folders exist as a child, since a row off screen would not
		// be found.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 4000);
		for (int i = 0; i < lv.getChildCount(); i++) {
			ViewGroup r = (ViewGroup) lv.getChildAt(i);
			// 666 is the id of the name label in each row; null is returned when no row shows that
			// name.
			if (((TextView) r.findViewById(666)).getText().toString().equals(name)) return r;
		}
		return null;
	}

	void tap(String name) {
		row(name).performClick();
		idle();
	}

	void select(String... names) {
		for (String n : names) {
			// Child 0 of a row is its icon group; clicking it toggles selection, while clicking
			// the whole row opens the entry.
			row(n).getChildAt(0).performClick();
			idle();
		}
	}

	Menu menu() {
		// A new menu is built and prepared on each call, so enabled states reflect the selection
		// and clipboard as they are now.
		Menu m = new MenuBuilder(fc);
		fc.onCreateOptionsMenu(m);
		fc.onPrepareOptionsMenu(m);
		return m;
	}

	void choose(int id) {
		menu().performIdentifierAction(id, 0);
		idle();
	}

	void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	void input(String title, String text) {
		assertEquals(title, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		((InputDialog) ShadowDialog.getLatestDialog()).editText.setText(text);
		// The dialog's OK button is found by its text in the dialog's view tree.
		find(dialogView(), TextView.class, "OK").performClick();
		idle();
	}

	void back() {
		fc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void browsesFoldersFirstAndGoesBackUp() throws Exception {
		// A second browser with no cd shows the root, "/", where back finishes the activity
		// instead of going up.
		FileChooser root = Robolectric.buildActivity(FileChooser.class, new Intent().putExtra("pwd", "secret")).setup().get();
		assertEquals("/", root.getTitle());
		write("a.txt", "a");
		write("z/b.txt", "b");
		cd(dir);
		assertEquals(dir.getPath(), fc.getTitle());
		// Folders are listed before files, so z comes ahead of a.txt.
		assertEquals(Arrays.asList(new File(dir, "z"), new File(dir, "a.txt")), Arrays.asList(fc.fileChooserListAdapter.files));
		tap("z");
		assertEquals(new File(dir, "z").getPath(), fc.getTitle());
		assertNotNull(row("b.txt"));
		back();
		assertEquals(dir.getPath(), fc.getTitle());
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(root.isFinishing());
		assertFalse(fc.isFinishing());
	}

	@Test
	public void iconsShowTypeLockAndSelection() throws Exception {
		ComponentName viewer = new ComponentName(fc, "Viewer");
		ActivityInfo info = shadowOf(fc.getPackageManager()).addActivityIfNotPresent(viewer);
		info.icon = android.R.drawable.ic_menu_gallery;
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(fc.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		write("z/b.txt", "b");
		write("a.txt", "a");
		write("c.xyz", "c");
		// Encrypted with this browser's password, so e.xyz must show the lock.
		Files.write(new File(dir, "e.xyz").toPath(), encrypted("secret", "e"));
		cd(dir);
		select("c.xyz");
		ViewGroup folder = (ViewGroup) row("z").getChildAt(0);
		// A folder's icon is the background of child 0 of the icon group; a file with a registered
		// viewer shows that viewer's icon the same way.
		assertEquals(fc.getDrawable(android.R.drawable.ic_menu_upload).getConstantState(), folder.getChildAt(0).getBackground().getConstantState());
		assertEquals(fc.getDrawable(android.R.drawable.ic_menu_gallery).getConstantState(), row("a.txt").getChildAt(0).getBackground().getConstantState());
		ViewGroup plain = (ViewGroup) row("c.xyz").getChildAt(0), locked = (ViewGroup) row("e.xyz").getChildAt(0);
		// c.xyz has no viewer, so the fallback icon sits on the group's own background; child 1
		// holds the lock and child 2 the selection check.
		assertEquals(fc.getDrawable(android.R.drawable.ic_menu_agenda).getConstantState(), plain.getBackground().getConstantState());
		assertNull(plain.getChildAt(1).getBackground());
		assertEquals(fc.getDrawable(android.R.drawable.ic_lock_lock).getConstantState(), locked.getChildAt(1).getBackground().getConstantState());
		assertEquals(fc.getDrawable(android.R.drawable.checkbox_on_background).getConstantState(), plain.getChildAt(2).getBackground().getConstantState());
		assertNull(locked.getChildAt(2).getBackground());
	}

	@Test
	public void tappingAnIconSelectsAndEnablesSelectedFiles() throws Exception {
		write("a.txt", "a");
		cd(dir);
		assertFalse(menu().findItem(R.id.item3).isEnabled());
		select("a.txt");
		assertEquals(Arrays.asList(new File(dir, "a.txt")), fc.fileChooserListAdapter.fileBuffer);
		assertTrue(menu().findItem(R.id.item3).isEnabled());
		select("a.txt");
		assertTrue(fc.fileChooserListAdapter.fileBuffer.isEmpty());
		assertFalse(menu().findItem(R.id.item3).isEnabled());
	}

	@Test
	public void opensEncryptedFilesPlainAndEncryptsThemAgain() throws Exception {
		File e = write("e.txt", "");
		Files.write(e.toPath(), encrypted("secret", "eps"));
		cd(dir);
		// Two rounds show that viewing, then returning, leaves the file ready to be opened again.
		for (int i = 0; i < 2; i++) {
			tap("e.txt");
			ShadowActivity.IntentForResult viewing = shadowOf(fc).getNextStartedActivityForResult();
			assertEquals(777, viewing.requestCode);
			assertEquals(Intent.ACTION_VIEW, viewing.intent.getAction());
			assertEquals("text/plain", viewing.intent.getType());
			assertEquals(e.getPath(), viewing.intent.getData().getPath());
			// While the viewer is open the file lies on disk in plain text, without the prefix;
			// the result callback encrypts it again.
			assertEquals("eps", read(e));
			shadowOf(fc).receiveResult(viewing.intent, Activity.RESULT_CANCELED, null);
			idle();
			assertArrayEquals(encrypted("secret", "eps"), Files.readAllBytes(e.toPath()));
		}
		File a = write("a.txt", "alpha");
		cd(dir);
		tap("a.txt");
		// A plain file is started without a request code here, so its intent is taken with
		// getNextStartedActivity.
		shadowOf(fc).receiveResult(shadowOf(fc).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("a plain file stays plain", "alpha", read(a));
	}

	@Test
	public void openingWithoutAViewerToasts() throws Exception {
		write("a.txt", "alpha");
		cd(dir);
		// With activity checks on, Robolectric fails a start that no registered activity can take,
		// and no viewer is registered in this test.
		shadowOf(fc.getApplication()).checkActivities(true);
		tap("a.txt");
		assertEquals("No application found to handle this filetype", ShadowToast.getTextOfLatestToast());
	}

	void longPress(String name) {
		ViewGroup r = row(name);
		// The touch is at the row's right edge, away from the icon, and is held past the
		// long-press timeout so the row's long press fires, not a click.
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.getWidth() - 1, 10, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, MILLISECONDS);
		r.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, r.getWidth() - 1, 10, 0));
		idle();
		// Item 0 of the long-press menu leads to the rename prompt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	@Test
	public void longPressRenames() throws Exception {
		File a = write("a.txt", "alpha");
		cd(dir);
		longPress("a.txt");
		input("Enter New Name", "b.txt");
		assertEquals("Successfully renamed to b.txt", ShadowToast.getTextOfLatestToast());
		assertFalse(a.exists());
		assertEquals("alpha", read(new File(dir, "b.txt")));
		// The long press must not also open the file.
		assertNull("no viewer", shadowOf(fc).getNextStartedActivity());
		assertNotNull(row("b.txt"));
	}

	@Test
	public void renameThatFailsOrIsCancelledStaysInTheFolder() throws Exception {
		File a = write("a.txt", "alpha");
		new File(dir, "z").mkdir();
		cd(dir);
		longPress("a.txt");
		// The folder "nope" does not exist, so the rename fails and a.txt stays.
		input("Enter New Name", "nope/b.txt");
		assertEquals("Failed to rename a.txt", ShadowToast.getTextOfLatestToast());
		assertTrue(a.exists());
		// After a failed or cancelled rename the list must still navigate into folders.
		tap("z");
		assertEquals(new File(dir, "z").getPath(), fc.getTitle());
		back();
		longPress("a.txt");
		find(dialogView(), TextView.class, "Cancel").performClick();
		tap("z");
		assertEquals(new File(dir, "z").getPath(), fc.getTitle());
	}

	@Test
	public void encryptsSelectedFilesAndFolderTrees() throws Exception {
		File a = write("a.txt", "alpha"), b = write("z/y/b.txt", "beta"), c = write("c.txt", "gamma");
		cd(dir);
		// Selecting folder z encrypts every file beneath it, down to z/y/b.txt.
		select("a.txt", "z");
		choose(R.id.item10);
		yes();
		assertEquals("Successfully encrypted the selected files", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(encrypted("secret", "alpha"), Files.readAllBytes(a.toPath()));
		assertArrayEquals(encrypted("secret", "beta"), Files.readAllBytes(b.toPath()));
		assertEquals("gamma", read(c));
		select("a.txt");
		choose(R.id.item10);
		yes();
		// A file already encrypted with this password is left as it is, not wrapped a second time.
		assertArrayEquals("an encrypted file is not encrypted twice", encrypted("secret", "alpha"), Files.readAllBytes(a.toPath()));
	}

	@Test
	public void decryptsOnlyWhatThisPasswordEncrypted() throws Exception {
		File a = write("a.txt", "alpha"), b = write("z/b.txt", "beta"), other = write("o.txt", "");
		Files.write(a.toPath(), encrypted("secret", "alpha"));
		Files.write(b.toPath(), encrypted("secret", "beta"));
		Files.write(other.toPath(), encrypted("other", "omega"));
		cd(dir);
		// A file encrypted under another password gets no lock and is left untouched by decrypt.
		assertNull("no lock on another password's file", ((ViewGroup) row("o.txt").getChildAt(0)).getChildAt(1).getBackground());
		select("a.txt", "z", "o.txt");
		choose(R.id.item11);
		yes();
		assertEquals("Successfully decrypted the selected files", ShadowToast.getTextOfLatestToast());
		assertEquals("alpha", read(a));
		assertEquals("beta", read(b));
		assertArrayEquals(encrypted("other", "omega"), Files.readAllBytes(other.toPath()));
	}

	/** Selects src/a.txt and the tree src/z, chooses Cut or Copy, and pastes them into to/. */
	void pasteAfter(int cutOrCopy) throws Exception {
		write("src/a.txt", "alpha");
		write("src/z/y/b.txt", "beta");
		File to = new File(dir, "to");
		to.mkdir();
		cd(new File(dir, "src"));
		// Paste stays disabled until something is cut or copied.
		assertFalse(menu().findItem(R.id.item2).isEnabled());
		select("a.txt", "z");
		choose(cutOrCopy);
		assertTrue(menu().findItem(R.id.item2).isEnabled());
		cd(to);
		choose(R.id.item2);
		assertEquals("alpha", read(new File(to, "a.txt")));
		assertEquals("beta", read(new File(to, "z/y/b.txt")));
	}

	@Test
	public void copyPastesFilesAndTreesElsewhere() throws Exception {
		pasteAfter(R.id.item13);
		assertTrue(new File(dir, "src/z/y/b.txt").exists());
		// After a copy is pasted, paste is disabled again.
		assertFalse(menu().findItem(R.id.item2).isEnabled());
	}

	@Test
	public void cutPasteMovesFilesAndTrees() throws Exception {
		pasteAfter(R.id.item12);
		// A cut leaves the source folder empty once pasted.
		assertEquals(0, new File(dir, "src").list().length);
	}

	@Test
	public void cutKeepsWhatItCouldNotCopy() throws Exception {
		File a = write("a.txt", "alpha"), b = write("z/b.txt", "beta");
		// to/a.txt is made a folder so it blocks pasting the file a.txt there.
		new File(dir, "to/a.txt").mkdirs();
		cd(dir);
		select("a.txt", "z");
		choose(R.id.item12);
		// Pasting a cut back into the folder it came from must keep the files.
		choose(R.id.item2);
		assertEquals("pasted where it was", "beta", read(b));
		select("a.txt");
		choose(R.id.item12);
		cd(new File(dir, "to"));
		choose(R.id.item2);
		assertEquals("a folder of that name is in the way", "alpha", read(a));
	}

	@Test
	public void deletesSelectedFilesAndTrees() throws Exception {
		File a = write("a.txt", "a"), c = write("c.txt", "c");
		write("z/y/b.txt", "b");
		cd(dir);
		select("a.txt", "z");
		choose(R.id.item14);
		yes();
		assertEquals("Successfully deleted the selected files", ShadowToast.getTextOfLatestToast());
		assertFalse(a.exists());
		assertFalse(new File(dir, "z").exists());
		assertTrue(c.exists());
		assertNull(row("a.txt"));

		select("c.txt");
		choose(R.id.item14);
		// The file is removed between choosing delete and confirming, so the delete reports a
		// failure.
		c.delete();
		yes();
		assertEquals("Failed to delete all files", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void makesANewFolderOnce() {
		new File(dir, "z").mkdir();
		cd(dir);
		// A selection does not stop making a new folder.
		select("z");
		choose(R.id.item1);
		input("Enter New Folder Name", "fresh");
		assertTrue(new File(dir, "fresh").isDirectory());
		assertEquals("Successfully created fresh", ShadowToast.getTextOfLatestToast());
		assertNotNull(row("fresh"));
		choose(R.id.item1);
		// A folder of that name now exists, so the second try fails.
		input("Enter New Folder Name", "fresh");
		assertEquals("Failed to create fresh", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void usageThenInformation() {
		choose(R.id.item0);
		assertTrue(texts(dialogView()).contains("-Usage-"));
		// Closing the usage dialog brings up the information dialog.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(texts(dialogView()).contains("-Information-"));
	}
}
