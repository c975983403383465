/*
 * Checks the device setup screen that the options menu opens: the reader name, settings saved to
 * the "AppSettings" preferences, the log dialog, and that a later start follows the saved
 * settings. open sends the showUsbSetting item to MainActivity, takes the intent that Robolectric
 * recorded as started and builds the setup activity from it. The second test detaches the reader
 * and turns off auto-detect before starting, so the setup screen has no reader to name.
 */
package com.obvario.readerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvario.ehr2_demo.Host;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

	private static DeviceSetupActivity open(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.showUsbSetting));
		// This is null if the menu item started no activity, and the build below would then fail.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheReaderSavesSettingsForTheNextStartAndShowsLogs() {
		Host host = new Host();
		DeviceSetupActivity setup = open(host.start());
		assertEquals("ACS CCID USB Reader",
				((TextView) setup.findViewById(R.id.textViewReaderName)).getText().toString());

		((CheckBox) setup.findViewById(R.id.checkBoxCheckForDoctorCard)).setChecked(false);
		((CheckBox) setup.findViewById(R.id.checkBoxAutoDetectDevice)).setChecked(false);
		setup.findViewById(R.id.radioButtonThemeDark).performClick();
		assertFalse(((RadioButton) setup.findViewById(R.id.radioButtonThemeLight)).isChecked());
		setup.findViewById(R.id.buttonSave).performClick();
		// Unticking the doctor-card box is saved as CardLogin false, and the dark theme as
		// LightTheme false; getBoolean defaults to true, so a missing key fails the check.
		SharedPreferences prefs = setup.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("CardLogin", true));
		assertFalse(prefs.getBoolean("LightTheme", true));

		setup.findViewById(R.id.buttonViewLogs).performClick();
		Dialog logs = ShadowDialog.getLatestDialog();
		TextView text = (TextView) logs.findViewById(R.id.textViewLogs);
		// The logs kept since the start include the line for opening the reader.
		assertTrue(text.getText().toString().contains("Opening reader: /dev/bus/usb/001/002"));
		logs.findViewById(R.id.buttonClearLogs).performClick();
		assertEquals("", text.getText().toString());
		// deviceLogs is static, so a line appended after clearing shows up after Refresh.
		DeviceSetupActivity.deviceLogs.append("later line\n");
		logs.findViewById(R.id.buttonRefresh).performClick();
		assertEquals("later line\n", text.getText().toString());
		logs.findViewById(R.id.buttonClose).performClick();
		assertFalse(logs.isShowing());

		// The next start uses the saved settings: dark theme and no login dialog.
		MainActivity next = new Host().start();
		assertEquals(R.style.AppTheme_Dark, MainActivity.mThemeId);
		assertNull(next.getFragmentManager().findFragmentByTag("dialog"));
		// The setup screen of the next start reads the saved doctor-card setting back.
		assertFalse(((CheckBox) open(next).findViewById(R.id.checkBoxCheckForDoctorCard)).isChecked());
	}

	@Test
	public void withoutAReaderItSaysSo() {
		Host host = new Host();
		host.detachReader();
		// Turning off auto-detect keeps the start from finding the detached reader again.
		Host.context().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
				.putBoolean("AutoDetectReader", false).commit();
		DeviceSetupActivity setup = open(host.start());
		assertEquals("No card reader connected",
				((TextView) setup.findViewById(R.id.textViewReaderName)).getText().toString());
	}
}
