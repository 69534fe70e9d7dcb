package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * SHA-224 with RSA PKCS#1 signature.
 */
public class SHA224withRSA extends RSAPKCSSignature {
	public SHA224withRSA() {
		// The device hashes with SHA-224 and applies PKCS#1 v1.5 padding.
		super("SHA224withRSA", Cryptoki.CKM_SHA224_RSA_PKCS);
	}
}
