package com.obvario.cardlibrary;

/**
 * ACOS3 security option register, byte 1 of the personalization file. No option is set.
 */
public class SecurityOptionRegister {
	private byte rawValue = 0;

	public byte getRawValue() {
		return rawValue;
	}
}
