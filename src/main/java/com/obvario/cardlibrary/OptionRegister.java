package com.obvario.cardlibrary;

/**
 * ACOS3 option register, byte 0 of the personalization file: bit 7 triple DES, bit 6 the change
 * PIN command.
 */
public class OptionRegister {
	private byte rawValue = 0;

	public void setEnableTripleDes(boolean enable) {
		rawValue = enable ? (byte) (rawValue | 0x80) : (byte) (rawValue & ~0x80);
	}

	public void setEnableChangePinCommand(boolean enable) {
		rawValue = enable ? (byte) (rawValue | 0x40) : (byte) (rawValue & ~0x40);
	}

	public byte getRawValue() {
		return rawValue;
	}
}
