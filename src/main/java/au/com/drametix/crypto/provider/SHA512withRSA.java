package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * SHA-512 with RSA PKCS#1 signature.
 */
public class SHA512withRSA extends RSAPKCSSignature {
	public SHA512withRSA() {
		// The device hashes with SHA-512 and applies PKCS#1 v1.5 padding.
		super("SHA512withRSA", Cryptoki.CKM_SHA512_RSA_PKCS);
	}
}
