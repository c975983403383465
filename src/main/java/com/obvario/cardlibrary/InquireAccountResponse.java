package com.obvario.cardlibrary;

/**
 * The card's answer to Inquire Account, as Get Response returned it.
 */
public class InquireAccountResponse {
	private final byte[] response;

	public InquireAccountResponse(byte[] response) {
		this.response = response;
	}
}
