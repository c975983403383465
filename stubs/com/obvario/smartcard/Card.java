/*
 * Stand-in for a smart card in the reader's slot (a device): an ACOS3-style card kept in memory.
 * It answers the commands the app sends (select, read and write of binary files and records,
 * clear card, submit code, get card info) from its own files, and keeps them while it is out of
 * the reader. The codes it has submitted last until the next reset or power down.
 */
package com.obvario.smartcard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Card {
	private static final String ISSUER_CODE = "ACOSTEST";
	private static final int CODE_TRIES = 3;
	private static final int PERSONALIZATION = 0xFF02;
	private static final int SECURITY = 0xFF03;
	private static final int USER_FILE_MANAGEMENT = 0xFF04;
	private static final int SECURITY_RECORDS = 7; // issuer code, PIN, AC1 to AC5
	private static final int EEPROM_SIZE_KB = 32;

	private final byte[] serial;
	private final byte[] version;
	private final byte[] atr;
	private byte[] personalization = new byte[4];
	private byte[][] security = new byte[SECURITY_RECORDS][8];
	private byte[][] fileManagement = new byte[0][7];
	private final Map<Integer, byte[]> userFiles = new HashMap<Integer, byte[]>();
	private final int[] triesLeft = new int[SECURITY_RECORDS];
	private final boolean[] submitted = new boolean[SECURITY_RECORDS];
	private int selectedFile = -1;

	/** A card with its 8 serial bytes and 8 version bytes (byte 4 is 0x03 on an ACOS3 card). */
	public Card(byte[] serial, byte[] version) {
		this.serial = serial.clone();
		this.version = version.clone();
		this.atr = new byte[] { 0x3B, (byte) 0xBE, 0x11, 0x00, 0x00, 0x41, 0x01, 0x38,
				0x00, 0x00, 0x00, 0x00, version[4], 0x00, 0x00, 0x00, 0x00, (byte) 0x90, 0x00 };
		security[0] = ISSUER_CODE.getBytes();
		Arrays.fill(triesLeft, CODE_TRIES);
	}

	synchronized byte[] reset() {
		powerDown();
		return atr.clone();
	}

	synchronized void powerDown() {
		Arrays.fill(submitted, false);
		selectedFile = -1;
	}

	synchronized byte[] process(byte[] apdu) {
		if (apdu.length < 5)
			return status(0x67, 0x00);
		if (apdu[0] != (byte) 0x80)
			return status(0x6E, 0x00);
		int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		switch (apdu[1] & 0xFF) {
		case 0x14:
			return getCardInfo(p1);
		case 0x20:
			return submitCode(p1, data);
		case 0x30:
			return clearCard();
		case 0xA4:
			return data.length == 2 ? select(((data[0] & 0xFF) << 8) | (data[1] & 0xFF))
					: status(0x67, 0x00);
		case 0xB2:
			return readRecord(p1, p2, p3);
		case 0xD2:
			return writeRecord(p1, p2, data);
		case 0xB0:
			return readBinary((p1 << 8) | p2, p3);
		case 0xD0:
			return writeBinary((p1 << 8) | p2, data);
		default:
			return status(0x6D, 0x00);
		}
	}

	private byte[] getCardInfo(int p1) {
		if (p1 == 0x00)
			return withStatus(serial);
		if (p1 == 0x06)
			return withStatus(version);
		if (p1 == 0x05)
			return status(0x90, EEPROM_SIZE_KB);
		return status(0x6B, 0x00);
	}

	/** Code reference 7 is the issuer code, 6 the PIN, 1 to 5 the application codes. */
	private byte[] submitCode(int codeRef, byte[] code) {
		int record = codeRef == 7 ? 0 : codeRef == 6 ? 1 : codeRef + 1;
		if (codeRef < 1 || codeRef > 7 || code.length != 8)
			return status(0x6B, 0x00);
		if (triesLeft[record] == 0)
			return status(0x69, 0x83);
		if (!Arrays.equals(code, security[record])) {
			submitted[record] = false;
			triesLeft[record]--;
			return triesLeft[record] == 0 ? status(0x69, 0x83) : status(0x63, 0xC0 | triesLeft[record]);
		}
		triesLeft[record] = CODE_TRIES;
		submitted[record] = true;
		return status(0x90, 0x00);
	}

	/** Needs the issuer code; everything but the issuer code goes back to blank. */
	private byte[] clearCard() {
		if (!submitted[0])
			return status(0x69, 0x82);
		personalization = new byte[4];
		byte[] issuerCode = security[0];
		security = new byte[SECURITY_RECORDS][8];
		security[0] = issuerCode;
		fileManagement = new byte[0][7];
		userFiles.clear();
		selectedFile = -1;
		return status(0x90, 0x00);
	}

	private byte[] select(int fileId) {
		if (fileId == PERSONALIZATION || fileId == SECURITY || fileId == USER_FILE_MANAGEMENT) {
			selectedFile = fileId;
			return status(0x90, 0x00);
		}
		int record = userFileRecord(fileId);
		if (record < 0)
			return status(0x6A, 0x82);
		selectedFile = fileId;
		byte[] contents = userFiles.get(fileId);
		int length = fileLength(record);
		if (contents == null || contents.length != length)
			userFiles.put(fileId, contents == null ? new byte[length] : Arrays.copyOf(contents, length));
		return status(0x91, record);
	}

	private byte[][] selectedRecords() {
		if (selectedFile == PERSONALIZATION)
			return new byte[][] { personalization };
		if (selectedFile == SECURITY)
			return security;
		if (selectedFile == USER_FILE_MANAGEMENT)
			return fileManagement;
		return null;
	}

	private byte[] readRecord(int record, int offset, int length) {
		byte[][] records = selectedRecords();
		if (records == null)
			return status(0x69, 0x86);
		if (selectedFile == SECURITY && !submitted[0])
			return status(0x69, 0x82);
		if (record >= records.length || offset + length > records[record].length)
			return status(0x6A, 0x83);
		return withStatus(Arrays.copyOfRange(records[record], offset, offset + length));
	}

	/** Internal files are written under the issuer code. */
	private byte[] writeRecord(int record, int offset, byte[] data) {
		byte[][] records = selectedRecords();
		if (records == null)
			return status(0x69, 0x86);
		if (!submitted[0])
			return status(0x69, 0x82);
		if (record >= records.length || offset + data.length > records[record].length)
			return status(0x6A, 0x83);
		System.arraycopy(data, 0, records[record], offset, data.length);
		if (selectedFile == PERSONALIZATION)
			fileManagement = Arrays.copyOf(fileManagement, personalization[2] & 0xFF);
		for (int i = 0; i < fileManagement.length; i++)
			if (fileManagement[i] == null)
				fileManagement[i] = new byte[7];
		return status(0x90, 0x00);
	}

	private byte[] readBinary(int offset, int length) {
		byte[] refused = binaryRefusal(2, offset + length);
		if (refused != null)
			return refused;
		return withStatus(Arrays.copyOfRange(userFiles.get(selectedFile), offset, offset + length));
	}

	private byte[] writeBinary(int offset, byte[] data) {
		byte[] refused = binaryRefusal(3, offset + data.length);
		if (refused != null)
			return refused;
		System.arraycopy(data, 0, userFiles.get(selectedFile), offset, data.length);
		return status(0x90, 0x00);
	}

	/**
	 * The status that refuses reading or writing the selected file up to end, with the access
	 * byte at attributeIndex of its record (2 read, 3 write), or null when it is allowed.
	 */
	private byte[] binaryRefusal(int attributeIndex, int end) {
		int record = selectedBinaryRecord();
		if (record < 0)
			return status(0x69, 0x86);
		if (!allowed(fileManagement[record][attributeIndex]))
			return status(0x69, 0x82);
		if (end > userFiles.get(selectedFile).length)
			return status(0x6B, 0x00);
		return null;
	}

	private int selectedBinaryRecord() {
		int record = userFileRecord(selectedFile);
		return record >= 0 && (fileManagement[record][6] & 0x80) != 0 ? record : -1;
	}

	/** Attribute bit 7 asks for the issuer code, bit 6 the PIN, bits 5 to 1 AC5 to AC1. */
	private boolean allowed(byte attribute) {
		for (int bit = 7; bit >= 1; bit--) {
			int record = bit == 7 ? 0 : bit == 6 ? 1 : bit + 1;
			if ((attribute & (1 << bit)) != 0 && !submitted[record])
				return false;
		}
		return true;
	}

	private int userFileRecord(int fileId) {
		for (int i = 0; i < fileManagement.length; i++) {
			byte[] entry = fileManagement[i];
			if (fileLength(i) > 0 && ((entry[4] & 0xFF) << 8 | (entry[5] & 0xFF)) == fileId)
				return i;
		}
		return -1;
	}

	private int fileLength(int record) {
		return (fileManagement[record][0] & 0xFF) << 8 | (fileManagement[record][1] & 0xFF);
	}

	private static byte[] withStatus(byte[] data) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) 0x90;
		return answer;
	}

	private static byte[] status(int sw1, int sw2) {
		return new byte[] { (byte) sw1, (byte) sw2 };
	}
}
