package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * SHA-256 with RSA PKCS#1 signature.
 */
public class SHA256withRSA extends RSAPKCSSignature {
	public SHA256withRSA() {
		// The device hashes with SHA-256 and applies PKCS#1 v1.5 padding.
		super("SHA256withRSA", Cryptoki.CKM_SHA256_RSA_PKCS);
	}
}
