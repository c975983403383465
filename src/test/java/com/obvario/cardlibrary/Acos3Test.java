/*
 * Robolectric tests that send Acos3 commands straight to a simulated card in the reader that Host
 * attaches and grants. Each test starts a fresh Host, so the reader is empty until the test
 * inserts a card. The card must be connected and given its protocol before any command is sent.
 */
package com.obvario.cardlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvario.database.DoctorData;
import com.obvario.ehr2_demo.Host;
import com.obvario.ehr2_demo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Acos3Test {
	private Host host;
	private Acos3 card;

	@Before
	public void start() {
		host = new Host();
		host.start();
		// host.start() has waited for the reader connection, so the shared
		// MainActivity.mCardReader can be wrapped here.
		card = new Acos3(MainActivity.mCardReader);
	}

	private void connect() {
		MainActivity.mCardReader.connectToCard();
		MainActivity.mCardReader.setProtocol();
	}

	/** Formats the card as the app does, with a PIN, and powers it again. */
	private void formatWithPin(String pin) throws Exception {
		DoctorData doctor = new DoctorData(MainActivity.mainContext);
		doctor.mCardInfo.pin = pin;
		doctor.formatCard();
		connect();
	}

	@Test
	public void submitCodeAnswersValidTriesLeftAndLocked() throws Exception {
		host.insert(Host.acos3Card(1));
		formatWithPin("13572468");
		assertEquals("valid", card.submitCode(Acos3.CODE_TYPE.PIN, "13572468"));
		// Three wrong PINs in a row lock it. After that even the right PIN is refused, while the
		// issuer code is still accepted.
		assertEquals("Invalid PIN. 2 tries left.", card.submitCode(Acos3.CODE_TYPE.PIN, "00000000"));
		assertEquals("Invalid PIN. 1 try left.", card.submitCode(Acos3.CODE_TYPE.PIN, "00000000"));
		assertEquals("The PIN is locked.", card.submitCode(Acos3.CODE_TYPE.PIN, "00000000"));
		assertEquals("The PIN is locked.", card.submitCode(Acos3.CODE_TYPE.PIN, "13572468"));
		assertEquals("valid", card.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST"));
	}

	@Test
	public void createBinaryFileTakesTheFirstFreeRecordUntilTheCardIsFull() throws Exception {
		host.insert(Host.acos3Card(2));
		connect();
		card.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
		card.clearCard();
		// With 2 as the last argument the card takes two user files, so the third create is
		// refused.
		card.configurePersonalizationFile(new OptionRegister(), new SecurityOptionRegister(), (byte) 2);
		SecurityAttribute free = new SecurityAttribute();
		card.createBinaryFile(new byte[] { (byte) 0xAB, 0x01 }, 16, free, free, false, false);
		card.createBinaryFile(new byte[] { (byte) 0xAB, 0x02 }, 300, free, free, false, false);

		card.selectFile(Acos3.INTERNAL_FILE.USER_FILE_MGMT_FILE);
		// Record 1 describes the second file. 0x01 0x2C is its size: 1 × 256 + 44 = 300. Two zero
		// bytes follow, since both SecurityAttribute values are 0, and then the id AB 02.
		assertArrayEquals(new byte[] { 0x01, 0x2C, 0, 0, (byte) 0xAB, 0x02, (byte) 0x80 },
				card.readRecord((byte) 1, (byte) 0, (byte) 7));
		try {
			card.createBinaryFile(new byte[] { (byte) 0xAB, 0x03 }, 16, free, free, false, false);
			fail();
		} catch (Exception e) {
			assertEquals("Maximum number of files that can be created is already been reached", e.getMessage());
		}
		card.selectFile(new byte[] { (byte) 0xAB, 0x01 });
		// Three bytes are written to the first file and read back with the same first two
		// arguments.
		card.writeBinary((byte) 0, (byte) 3, "abc".getBytes());
		assertEquals("abc", Helper.byteArrayToString(card.readBinary((byte) 0, (byte) 3, (byte) 3)));
	}

	@Test
	public void aRemovedCardGivesTheInsertCardError() {
		try {
			// No card has been inserted since start, so reading the serial fails with the
			// insert-card message.
			new DoctorData(MainActivity.mainContext).getCardSerialNumber();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Please insert a card."));
		}
	}
}
