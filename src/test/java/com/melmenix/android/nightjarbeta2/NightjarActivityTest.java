/*
 * Drives the start screen through its welcome, password and launch dialogs, and holds static
 * helpers that FileChooserTest imports too. The helpers run the main looper, gather or search the
 * text in a view tree, reach the latest dialog's views and type a password into it. The tests
 * check what a first start shows, how a chosen password is stored as a SHA-256 hex digest in
 * shared preferences, and that only the right password starts the browser with that password as
 * its "pwd" extra.
 */
package com.melmenix.android.nightjarbeta2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class NightjarActivityTest {

	/**
	 * Runs every task queued on the main looper, so clicks, posts and new dialogs take effect
	 * before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** All the text that a view tree shows, one line a TextView. */
	static String texts(View v) {
		// A TextView ends the walk; buttons, edit fields and checkboxes are TextViews too, so
		// their text is included.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The view in a tree of the given class whose trimmed text is label, or the first of that class if label is null. */
	static <T extends View> T find(View v, Class<T> type, String label) {
		// When label is given, type must be TextView or a subclass, since the match casts to
		// TextView; the search goes depth first and returns the first match.
		if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().trim().equals(label))) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, label);
				if (t != null) return t;
			}
		return null;
	}

	static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static View screen(NightjarActivity a) {
		// The first child of the content frame is the layout the activity set as its screen.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void enter(String pwd) {
		find(dialogView(), EditText.class, null).setText(pwd);
		find(dialogView(), TextView.class, "OK").performClick();
		idle();
	}

	static SharedPreferences prefs(NightjarActivity a) {
		return a.getSharedPreferences("Nightjarprefz", NightjarActivity.MODE_PRIVATE);
	}

	static NightjarActivity startWithPassword(String pwd) {
		NightjarActivity a = Robolectric.buildActivity(NightjarActivity.class).setup().get();
		// Stores a password directly, so a test starts past the first-start dialogs.
		a.createPassword(pwd);
		return a;
	}

	@Test
	public void firstStartWelcomesOverTheStartScreen() {
		NightjarActivity a = Robolectric.buildActivity(NightjarActivity.class).setup().get();
		idle();
		assertTrue(texts(dialogView()).contains("-Welcome to Nightjar-"));
		assertTrue(texts(dialogView()).contains("Disclaimer"));
		Drawable bg = screen(a).getBackground();
		assertEquals(a.getDrawable(R.drawable.njsmall).getConstantState(), bg.getConstantState());

		startWithPassword("secret");
		// Clearing the shown dialogs lets the next check see only what the later start shows.
		ShadowDialog.reset();
		Robolectric.buildActivity(NightjarActivity.class).setup();
		idle();
		assertNull("no welcome on a later start", ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstStartChoosesAPassword() throws Exception {
		NightjarActivity a = Robolectric.buildActivity(NightjarActivity.class).setup().get();
		screen(a).performClick();
		idle();
		assertTrue(texts(dialogView()).contains("-Choose a password-"));
		((View) find(dialogView(), TextView.class, "-Choose a password-").getParent()).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Enter Your New Password", shadowOf(d).getTitle().toString().trim());
		EditText edit = find(dialogView(), EditText.class, null);
		CheckBox show = find(dialogView(), CheckBox.class, "Show Password");
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.performClick();
		assertNull(edit.getTransformationMethod());
		show.performClick();
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);

		enter("secret");
		assertEquals("Password Created.", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		String hex = "";
		// Each byte becomes one or two hex digits with no padding, e.g. 0x0a gives "a", and the
		// stored value must match this form.
		for (byte b : MessageDigest.getInstance("SHA-256").digest("secret".getBytes())) hex += Integer.toHexString(b & 0xff);
		assertEquals(hex, prefs(a).getString("pwd", null));
		assertFalse(prefs(a).getBoolean("firststart", true));
	}

	@Test
	public void cancelStoresNoPassword() {
		NightjarActivity a = Robolectric.buildActivity(NightjarActivity.class).setup().get();
		a.firstPassDialog();
		find(dialogView(), TextView.class, "Cancel").performClick();
		idle();
		// Cancel leaves the first-start state and no stored password.
		assertTrue(a.isFirstStart());
		assertFalse(prefs(a).contains("pwd"));
	}

	@Test
	public void rightPasswordStartsTheBrowser() {
		NightjarActivity a = startWithPassword("secret");
		screen(a).performClick();
		idle();
		assertEquals("Enter Password", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().trim());
		enter("secret");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), started.getComponent().getClassName());
		// The entered password is passed on as the "pwd" extra that the browser works with.
		assertEquals("secret", started.getStringExtra("pwd"));
	}

	@Test
	public void wrongPasswordStartsNothing() {
		NightjarActivity a = startWithPassword("secret");
		screen(a).performClick();
		idle();
		enter("secreT");
		// The toast text ends with a space.
		assertEquals("WRONG PASSWORD ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backFinishesTheStartScreen() {
		NightjarActivity a = Robolectric.buildActivity(NightjarActivity.class).setup().get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}
}
