/*
 * Base for the PKCS#10 helpers, whose request methods return "" unless overridden, as
 * PKCS10ForSM2Utils does for getP10RequestBC. It also carries BLE state: blePubKey, which the SM2
 * subclass reads when building BLE request info, and bleSignData.
 */
package com.ralvalor.aircert.device;

import com.ralvalor.cryptodev.CryptoDevType;

public class PKCS10Utils {
	private byte[] bleSignData;

	public static final String OID_CURVE = "1.2.840.10045.2.1";
	public static final String OID_SM2 = "1.2.156.10197.1.301";
	public static final String OID_RSA = "1.2.840.113549.1.1.1";
	public static final int RSA_KEY_LEN_2048 = 2048;
	public static final int RSA_KEY_LEN_1024 = 1024;
	private byte[] blePubKey;

	public static PKCS10Utils pkcs10Utils = new PKCS10Utils();

	/**
	 * Always swaps pkcs10Utils for the SM2 singleton, so callers get the subclass rather than the
	 * eager base instance.
	 */
	public static PKCS10Utils getInstance() {
		pkcs10Utils = PKCS10ForSM2Utils.getInstance();
		return pkcs10Utils;
	}

	public String getP10RequestBC(CryptoDevType type, String dn, boolean isApplyCert) {
		return "";
	}

	public String getBleP10RequestBC(CryptoDevType type, String dn) {
		return "";
	}

	public byte[] getBleSignData() {
		return bleSignData;
	}

	public void setBleSignData(byte[] bleSignData) {
		this.bleSignData = bleSignData;
	}

	public byte[] getBlePubKey() {
		return blePubKey;
	}

	public void setBlePubKey(byte[] blePubKey) {
		this.blePubKey = blePubKey;
	}

}
