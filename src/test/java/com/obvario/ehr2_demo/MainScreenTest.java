/*
 * Checks the main screen under Robolectric: logging in through the login dialog, the tabs and
 * their title lists, the prompt before leaving a form being edited, the options menu, theme
 * recreation, restoring saved state and the exit prompt. Each test gets a fresh activity from Host
 * in start(), and most then log in with demoLogin, which other screen tests reuse. The helpers
 * fill the login dialog, send menu items or press buttons on the latest alert, and then call
 * Host.idle so the app's reaction has run before the assertions. Many checks read static fields of
 * MainActivity, such as categoryIndex, titleFrag and mThemeId, which carry across screens and
 * recreated activities.
 */
package com.obvario.ehr2_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvario.administration.ViewPatientsFragment;
import com.obvario.diagnosis.DiagnosisAddFragment;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.prescriptions.PrescriptionAddFragment;
import com.obvario.prescriptions.ViewPrescriptionsFragment;
import com.obvario.tools.AboutDialogFragment;
import com.obvario.tools.AskDialogFragment;
import com.obvario.tools.ExitDialogFragment;
import com.obvario.tools.LoginDialogFragment;
import com.obvario.webView.RefHealthFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = new Host().start();
	}

	/**
	 * Finds the login dialog under the tag "dialog"; if no such fragment exists, the next call
	 * fails with a NullPointerException.
	 */
	static LoginDialogFragment demoLogin(MainActivity activity, String pin) {
		LoginDialogFragment login = (LoginDialogFragment) activity.getFragmentManager()
				.findFragmentByTag("dialog");
		return demoLogin(login, pin);
	}

	/**
	 * Public so tests in other packages can call it on a dialog they already hold; it always ticks
	 * the demo checkbox.
	 */
	public static LoginDialogFragment demoLogin(LoginDialogFragment login, String pin) {
		return login(login, true, pin);
	}

	/**
	 * Returns the same fragment it was given, so a test can keep retrying on a dialog that stayed
	 * open after a refused PIN.
	 */
	static LoginDialogFragment login(LoginDialogFragment login, boolean demo, String pin) {
		((CheckBox) login.getDialog().findViewById(R.id.checkBoxDemoLogin)).setChecked(demo);
		((EditText) login.getDialog().findViewById(R.id.editTextPin)).setText(pin);
		login.getDialog().findViewById(R.id.buttonSubmit).performClick();
		// Idles after submit so the checks that follow see the toast, field error or alert the
		// submit produced.
		Host.idle(0);
		return login;
	}

	/**
	 * The screen in the main pane is the fragment tagged "content"; this returns null when none is
	 * shown.
	 */
	private Fragment content() {
		return activity.getFragmentManager().findFragmentByTag("content");
	}

	/**
	 * Calls onOptionsItemSelected directly, as a tap on the menu would, then idles for longer than
	 * the other helpers.
	 */
	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		Host.idle(1000);
	}

	/**
	 * The latest dialog must be an AlertDialog, or the cast throws; the button is
	 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.idle(0);
	}

	@Test
	public void demoLoginWithTheDemoPinLogsIn() {
		demoLogin(activity, "12345678");

		assertTrue(MainActivity.isLogInSuccess);
		assertEquals("Demo", MainActivity.LoggedDoctor.mName.firstName);
		assertEquals("Logged in as '" + MainActivity.LoggedDoctor.mName.getFullName() + "'.",
				ShadowToast.getTextOfLatestToast());
		// Once the login succeeds, no fragment is left under the tag "dialog".
		assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void demoLoginRefusesEmptyShortAndWrongPins() {
		LoginDialogFragment login = demoLogin(activity, "");
		EditText pin = (EditText) login.getDialog().findViewById(R.id.editTextPin);
		assertEquals("Please input the PIN.", pin.getError().toString());

		// Reuses the same dialog; a short PIN gives a field error and clears the PIN field.
		demoLogin(login, "1234");
		assertEquals("The PIN is too short.", pin.getError().toString());
		assertEquals("", pin.getText().toString());

		// A wrong PIN of full length is answered with an alert, not a field error, and the dialog
		// stays open.
		demoLogin(login, "87654321");
		assertEquals("Invalid PIN.", CardJobsTest.latestAlert());
		assertEquals("", pin.getText().toString());
		assertFalse(MainActivity.isLogInSuccess);
		assertTrue(login.getDialog().isShowing());
	}

	@Test
	public void logOutShowsTheLoginDialogAgain() {
		demoLogin(activity, "12345678");
		// The exitApp item logs out, and the login dialog comes back under the same tag.
		menu(R.id.exitApp);

		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof LoginDialogFragment);
		assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog()
				.isShowing());
	}

	@Test
	public void tabsListTheirTitlesAndShowTheChosenScreen() {
		demoLogin(activity, "12345678");
		// One row per tab, in tab order, listing each tab's titles.
		String[][] titles = { { "Personal Information", "Present Medical Information", "Medical History" },
				{ "Write", "View" }, { "Write", "View" },
				{ "Medicine", "Health and Fitness", "Biotechnology", "Neuroscience" },
				{ "Add/Edit Patient", "Browse Patients" } };
		for (int tab = 0; tab < titles.length; tab++) {
			activity.getActionBar().setSelectedNavigationItem(tab);
			Host.idle(0);
			assertEquals(titles[tab].length, MainActivity.titleFrag.panelListView.getCount());
			for (int i = 0; i < titles[tab].length; i++)
				assertEquals(titles[tab][i], MainActivity.titleFrag.panelListView.getItemAtPosition(i));
			// categoryIndex is "Frag" + tab index + title index, so tab 2 with its first title
			// gives "Frag20".
			assertEquals("Frag" + tab + "0", MainActivity.categoryIndex);
		}

		// Tab 4 is still selected after the loop, so tapping position 1 gives "Frag41".
		MainActivity.titleFrag.panelListView.performItemClick(null, 1, 1);
		Host.idle(0);
		assertEquals("Frag41", MainActivity.categoryIndex);
		assertTrue(content() instanceof ViewPatientsFragment);

		// Tab 3's second title shows a web page fragment.
		activity.getActionBar().setSelectedNavigationItem(3);
		MainActivity.titleFrag.panelListView.performItemClick(null, 1, 1);
		Host.idle(0);
		assertTrue(content() instanceof RefHealthFragment);
	}

	@Test
	public void leavingAFormBeingEditedAsksFirst() {
		demoLogin(activity, "12345678");
		activity.getActionBar().setSelectedNavigationItem(1);
		Host.idle(0);
		assertTrue(content() instanceof DiagnosisAddFragment);
		// While stopMainPolling is set, leaving the form asks first; answering Yes clears it
		// again, as checked below.
		MainActivity.stopMainPolling = true;

		// No keeps the tab and the screen.
		activity.getActionBar().setSelectedNavigationItem(2);
		Host.idle(0);
		assertTrue(activity.getFragmentManager().findFragmentByTag("askDialog") instanceof AskDialogFragment);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// No keeps tab 1 selected and the diagnosis form shown.
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertTrue(content() instanceof DiagnosisAddFragment);

		// A title tapped: No keeps it, Yes leaves.
		MainActivity.titleFrag.panelListView.performItemClick(null, 1, 1);
		Host.idle(0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// No leaves the index at the first title and keeps its row checked in the panel.
		assertEquals("Frag10", MainActivity.categoryIndex);
		assertTrue(MainActivity.titleFrag.panelListView.isItemChecked(0));
		MainActivity.titleFrag.panelListView.performItemClick(null, 1, 1);
		Host.idle(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Frag11", MainActivity.categoryIndex);
		assertFalse(MainActivity.stopMainPolling);

		// Yes on a tab leaves to it.
		MainActivity.stopMainPolling = true;
		activity.getActionBar().setSelectedNavigationItem(2);
		Host.idle(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Frag20", MainActivity.categoryIndex);
		MainActivity.titleFrag.panelListView.performItemClick(null, 1, 1);
		Host.idle(0);
		// Tab 2's second title shows the prescriptions list.
		assertTrue(content() instanceof ViewPrescriptionsFragment);
	}

	@Test
	public void menuTogglesTitlesAndThemeAndShowsAbout() {
		demoLogin(activity, "12345678");
		menu(R.id.toggleTitles);
		assertTrue(MainActivity.titleFrag.isHidden());
		menu(R.id.toggleTitles);
		assertFalse(MainActivity.titleFrag.isHidden());

		menu(R.id.showAboutDialog);
		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof AboutDialogFragment);
	}

	@Test
	public void toggleThemeRecreatesInTheOtherTheme() {
		demoLogin(activity, "12345678");
		// Opens tab 2, title 1 before the theme change, so the test can see which screen the
		// recreated activity restores.
		Host.open(activity, 2, 1);
		RoboMenuItem item = new RoboMenuItem(R.id.toggleTheme);
		activity.onOptionsItemSelected(item);
		Host.idle(1000);
		// mThemeId is static and now holds the dark theme; the menu item's title offers the other
		// theme.
		assertEquals(R.style.AppTheme_Dark, MainActivity.mThemeId);
		assertEquals("Light Theme", item.getTitle());
		// mainContext refers to the newest activity, which is how the test reaches the recreated
		// instance.
		MainActivity recreated = (MainActivity) MainActivity.mainContext;
		assertTrue(recreated != activity);
		// One screen: the first title of the saved tab, which the titles panel checks.
		int shown = 0;
		// Counting fragments tagged "content" catches a second screen left over from before
		// recreation.
		for (Fragment f : recreated.getFragmentManager().getFragments())
			if ("content".equals(f.getTag()))
				shown++;
		assertEquals(1, shown);
		assertTrue(recreated.getFragmentManager().findFragmentByTag("content") instanceof PrescriptionAddFragment);
		assertEquals(0, MainActivity.titleFrag.panelListView.getCheckedItemPosition());
	}

	@Test
	public void restoreAfterTheProcessWasKilledMakesTheReaderAgain() {
		demoLogin(activity, "12345678");
		Host.open(activity, 2, 0);
		Bundle state = new Bundle();
		// The state is saved and the static reader is cleared before a new activity is built from
		// the bundle, so the new activity must create the reader again and reselect tab 2.
		activity.onSaveInstanceState(state);
		MainActivity.mCardReader = null;
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		Host.idle(1500);
		assertNotNull(MainActivity.mCardReader);
		assertEquals(2, restored.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void backAsksToExit() {
		demoLogin(activity, "12345678");
		// Back shows the exit dialog; No keeps the activity running, and Yes finishes it.
		Host.back(activity);
		assertTrue(activity.getFragmentManager().findFragmentByTag("exit dialog") instanceof ExitDialogFragment);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		Host.back(activity);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
