package com.obvario.ehr2_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.obvario.cardlibrary.Acos3;
import com.obvario.readerlibrary.CardReader;
import com.obvario.smartcard.Card;
import com.obvario.smartcard.Reader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The host's part, done on a device by a person or the system: attaching the USB reader, granting
 * its permission, putting a card in or taking it out. Also clears the app's statics between runs.
 */
public class Host {
	public static final String USB_PERMISSION = "com.obvario_ehr.USB_PERMISSION";
	public UsbDevice reader;
	public ActivityController<MainActivity> controller;

	/** A fresh app state, with a supported reader attached and allowed. */
	public Host() {
		MainActivity.LoggedDoctor = null;
		MainActivity.detPatientCard = null;
		MainActivity.isLogInSuccess = false;
		MainActivity.stopMainPolling = false;
		MainActivity.categoryIndex = "";
		ReflectionHelpers.setStaticField(MainActivity.class, "editModeTabRefresh", false);
		CardReader.isConnectedToReader = false;
		CardReader.DeviceHasPermission = 0;
		ReflectionHelpers.setStaticField(CardReader.class, "breakAutodetect", false);
		ReflectionHelpers.setStaticField(CardReader.class, "openingReader", false);
		// Readers and cards of an earlier run are gone.
		((java.util.Collection<?>) ReflectionHelpers.getStaticField(Reader.class, "openReaders")).clear();
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Reader.class, "slots")).clear();
		reader = usbDevice("/dev/bus/usb/001/002", 0x072F, "ACS CCID USB Reader");
		usb().addOrUpdateUsbDevice(reader, true);
	}

	private static ShadowUsbManager usb() {
		return shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE));
	}

	public void detachReader() {
		usb().removeUsbDevice(reader);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static UsbDevice usbDevice(String name, int vendorId, String productName) {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", name);
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mProductName", productName);
		return device;
	}

	/** Starts the app as Android would and lets the system grant the reader's permission. */
	public MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		context().sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		for (int i = 0; i < 100 && !CardReader.isConnectedToReader; i++)
			idle(50);
		idle(4500);
		return activity;
	}

	/** Lets background tasks and the main looper run for the given time. */
	public static void idle(long millis) {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Picks a tab, then one of its titles. */
	public static void open(MainActivity activity, int tab, int title) {
		activity.getActionBar().setSelectedNavigationItem(tab);
		idle(0);
		MainActivity.titleFrag.panelListView.performItemClick(null, title, title);
		idle(1000);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	/** Presses the back key. */
	public static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	/** Waits for the alert shown with the tag "dialog", reads its message and closes it. */
	public static String takeAlert(Activity activity) {
		for (int i = 0; i < 200 && activity.getFragmentManager().findFragmentByTag("dialog") == null; i++)
			idle(50);
		idle(100);
		DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		String message = shadowOf((AlertDialog) shown.getDialog()).getMessage().toString();
		activity.getFragmentManager().beginTransaction().remove(shown).commit();
		idle(0);
		return message;
	}

	/** The screen goes off and on again: the activity pauses and resumes. */
	public void pauseAndResume() {
		controller.pause().resume();
		idle(0);
	}

	public void insert(Card card) {
		Reader.insertCard(reader, card);
		idle(1000);
	}

	public void remove() {
		Reader.removeCard(reader);
		idle(1000);
	}

	/** Gives the card in the reader the issuer code of another issuer, as a card issued elsewhere has. */
	public static void setAnotherIssuerCode() throws Exception {
		MainActivity.mCardReader.connectToCard();
		MainActivity.mCardReader.setProtocol();
		Acos3 card = new Acos3(MainActivity.mCardReader);
		card.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
		card.selectFile(Acos3.INTERNAL_FILE.SECURITY_FILE);
		card.writeRecord((byte) 0, (byte) 0, "ELSEWHER".getBytes());
		MainActivity.mCardReader.unpowerCard();
	}

	/** A blank ACOS3 card with the given serial bytes. */
	public static Card acos3Card(int serial) {
		byte[] serialBytes = { 0x10, 0x20, 0x30, 0x40, (byte) (serial >> 24), (byte) (serial >> 16),
				(byte) (serial >> 8), (byte) serial };
		return new Card(serialBytes, new byte[] { 0x41, 0x43, 0x4F, 0x53, 0x03, 0x01, 0x00, 0x00 });
	}
}
