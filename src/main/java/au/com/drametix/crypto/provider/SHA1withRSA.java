package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * SHA-1 with RSA PKCS#1 signature.
 */
public class SHA1withRSA extends RSAPKCSSignature {
	public SHA1withRSA() {
		// The device hashes with SHA-1 and applies PKCS#1 v1.5 padding.
		super("SHA1withRSA", Cryptoki.CKM_SHA1_RSA_PKCS);
	}
}
