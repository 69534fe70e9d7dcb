package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * SHA-384 with RSA PKCS#1 signature.
 */
public class SHA384withRSA extends RSAPKCSSignature {
	public SHA384withRSA() {
		// The device hashes with SHA-384 and applies PKCS#1 v1.5 padding.
		super("SHA384withRSA", Cryptoki.CKM_SHA384_RSA_PKCS);
	}
}
