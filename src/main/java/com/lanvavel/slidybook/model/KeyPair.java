/*
 * Read-only holder of a private and a public key string; this class itself assigns neither.
 */
package com.lanvavel.slidybook.model;

public class KeyPair {
	private String privateKey;
	private String publicKey;

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;	
	}
}
