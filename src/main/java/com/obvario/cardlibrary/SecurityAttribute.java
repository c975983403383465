package com.obvario.cardlibrary;

/**
 * Read or write security attribute of an ACOS3 user file: bit 7 asks for the issuer code.
 */
public class SecurityAttribute {
	private byte rawValue = 0;

	public void setIssuerCode(boolean required) {
		rawValue = required ? (byte) (rawValue | 0x80) : (byte) (rawValue & ~0x80);
	}

	public byte getRawValue() {
		return rawValue;
	}
}
