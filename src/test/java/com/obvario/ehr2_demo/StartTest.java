/*
 * Checks what a fresh start shows, through the summary that Start.describe builds: the reader, the
 * five tabs, the Patient titles and the login dialog, and that the category index starts at
 * "Frag00". It then checks that exactly one receiver listens for Host.USB_PERMISSION, and that a
 * detach broadcast for a different USB device leaves the reader connected.
 */
package com.obvario.ehr2_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.obvario.readerlibrary.CardReader;
import com.obvario.tools.LoginDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTabsTitlesReaderAndLoginDialog() {
		MainActivity activity = new Host().start();

		String shown = Start.describe(activity);
		// Each check passes the whole summary as its message, so a failure prints what was
		// actually shown.
		assertTrue(shown, shown.contains("Reader: ACS CCID USB Reader"));
		assertTrue(shown, shown.contains("Tabs: [Patient] [Diagnosis] [Prescription] [Reference] [Admin]"));
		assertTrue(shown, shown.contains(
				"Titles of Patient: [Personal Information] [Present Medical Information] [Medical History]"));
		assertTrue(shown, shown.contains("Dialog: LoginDialogFragment"));
		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof LoginDialogFragment);
		assertEquals("Frag00", MainActivity.categoryIndex);
		// The reader's receiver is registered once, however often the reader is looked for.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Host.USB_PERMISSION)).size());

		// Unplugging another USB device leaves the reader connected.
		Host.context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(
				UsbManager.EXTRA_DEVICE, Host.usbDevice("/dev/bus/usb/001/005", 0x046D, "USB Mouse")));
		// Idles after the broadcast so the receiver has run before the static connection flag is
		// read.
		Host.idle(100);
		assertTrue(CardReader.isConnectedToReader);
	}
}
