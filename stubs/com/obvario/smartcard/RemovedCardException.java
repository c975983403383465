/*
 * Stand-in for the USB smart-card reader library's exception of the same name (the real library
 * is a device driver that no package registry serves): no card is in the slot.
 */
package com.obvario.smartcard;

public class RemovedCardException extends Exception {

	public RemovedCardException(String message) {
		super(message);
	}
}
