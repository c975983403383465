package com.obvario.ehr2_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvario.tools.LoginDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTabsTitlesReaderAndLoginDialog() {
		MainActivity activity = new Host().start();

		String shown = Start.describe(activity);
		assertTrue(shown, shown.contains("Reader: ACS CCID USB Reader"));
		assertTrue(shown, shown.contains("Tabs: [Patient] [Diagnosis] [Prescription] [Reference] [Admin]"));
		assertTrue(shown, shown.contains(
				"Titles of Patient: [Personal Information] [Present Medical Information] [Medical History]"));
		assertTrue(shown, shown.contains("Dialog: LoginDialogFragment"));
		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof LoginDialogFragment);
		assertEquals("Frag00", MainActivity.categoryIndex);
	}
}
