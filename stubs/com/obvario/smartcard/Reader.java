/*
 * Stand-in for the USB smart-card reader library's Reader (a device driver that no package
 * registry serves). It opens a USB device that the system granted, names it after the device's
 * product name, and passes commands to the Card put into its slot. Putting a card in or taking it
 * out is the host's part: insertCard and removeCard, called by the start and the tests.
 */
package com.obvario.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reader {

	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	public static final int CARD_POWER_DOWN = 0;
	public static final int CARD_WARM_RESET = 2;
	public static final int PROTOCOL_T0 = 1;
	public static final int PROTOCOL_T1 = 2;

	private static final int CARD_ABSENT = 1;
	private static final int CARD_PRESENT = 2;
	/** USB vendor id of the supported readers. */
	private static final int SUPPORTED_VENDOR_ID = 0x072F;

	/** The card in each reader's slot, by device name. Cards outlive the Reader objects. */
	private static final Map<String, Card> slots = new HashMap<String, Card>();
	private static final List<Reader> openReaders = new CopyOnWriteArrayList<Reader>();

	private final UsbManager mManager;
	private UsbDevice mDevice;
	private OnStateChangeListener mListener;
	private int mProtocol = 0;

	public Reader(UsbManager manager) {
		mManager = manager;
	}

	/** The host puts a card into the device's slot; open readers of it report absent to present. */
	public static void insertCard(UsbDevice device, Card card) {
		synchronized (slots) {
			slots.put(device.getDeviceName(), card);
		}
		notifyState(device, CARD_ABSENT, CARD_PRESENT);
	}

	/** The host takes the card out of the device's slot. */
	public static void removeCard(UsbDevice device) {
		Card card;
		synchronized (slots) {
			card = slots.remove(device.getDeviceName());
		}
		if (card != null) {
			card.powerDown();
			notifyState(device, CARD_PRESENT, CARD_ABSENT);
		}
	}

	private static void notifyState(UsbDevice device, int prevState, int currState) {
		for (Reader reader : openReaders) {
			OnStateChangeListener listener = reader.mListener;
			if (device.equals(reader.mDevice) && listener != null)
				listener.onStateChange(0, prevState, currState);
		}
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mListener = listener;
	}

	public boolean isSupported(UsbDevice device) {
		return device != null && device.getVendorId() == SUPPORTED_VENDOR_ID;
	}

	public void open(UsbDevice device) {
		if (!isSupported(device))
			throw new IllegalArgumentException("The device is not supported.");
		if (!mManager.hasPermission(device))
			throw new SecurityException("No permission for the device " + device.getDeviceName());
		close();
		mDevice = device;
		openReaders.add(this);
	}

	public void close() {
		openReaders.remove(this);
		mDevice = null;
	}

	public UsbDevice getDevice() {
		return mDevice;
	}

	public String getReaderName() {
		return mDevice == null ? null : mDevice.getProductName();
	}

	public int getState(int slotNum) {
		checkSlot(slotNum);
		return cardInSlot() == null ? CARD_ABSENT : CARD_PRESENT;
	}

	/** Returns the ATR after a reset, and an empty answer after a power down. */
	public byte[] power(int slotNum, int action) throws RemovedCardException {
		Card card = presentCard(slotNum);
		if (action == CARD_POWER_DOWN) {
			card.powerDown();
			mProtocol = 0;
			return new byte[0];
		}
		return card.reset();
	}

	public int setProtocol(int slotNum, int preferredProtocols) throws RemovedCardException {
		presentCard(slotNum);
		if ((preferredProtocols & PROTOCOL_T1) != 0)
			mProtocol = PROTOCOL_T1;
		else if ((preferredProtocols & PROTOCOL_T0) != 0)
			mProtocol = PROTOCOL_T0;
		else
			throw new IllegalArgumentException("No protocol offered.");
		return mProtocol;
	}

	public int getProtocol(int slotNum) {
		checkSlot(slotNum);
		return mProtocol;
	}

	/** Sends the command to the card; the response holds its data, then SW1 SW2. */
	public int transmit(int slotNum, byte[] command, int commandLength, byte[] response,
			int responseLength) throws RemovedCardException {
		Card card = presentCard(slotNum);
		byte[] answer = card.process(java.util.Arrays.copyOf(command, commandLength));
		if (answer.length > responseLength)
			throw new IllegalArgumentException("The response buffer is too small.");
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	/** No control code is handled by this reader. */
	public int control(int slotNum, int controlCode, byte[] command, int commandLength,
			byte[] response, int responseLength) {
		checkSlot(slotNum);
		throw new IllegalArgumentException("The control code " + controlCode + " is not supported.");
	}

	private void checkSlot(int slotNum) {
		if (mDevice == null)
			throw new IllegalStateException("The reader is not opened.");
		if (slotNum != 0)
			throw new IllegalArgumentException("The slot number is invalid.");
	}

	private Card cardInSlot() {
		synchronized (slots) {
			return slots.get(mDevice.getDeviceName());
		}
	}

	private Card presentCard(int slotNum) throws RemovedCardException {
		checkSlot(slotNum);
		Card card = cardInSlot();
		if (card == null)
			throw new RemovedCardException("The card is not present.");
		return card;
	}
}
