/*
 * Returns the same constant on every call, with no input or state.
 */
package com.elraro.qrcode;

/**
 * Gives the text of the download-app QR code: the address where the phone app is downloaded.
 */
public class QrCodeDataGenerator {

	private static final String DOWNLOAD_URL = "http://www.elraro.com/qrcode/download";

	public String generatorQrCodeData() {
		return DOWNLOAD_URL;
	}
}
