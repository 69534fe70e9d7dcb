package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * This class defines the Secure Hash Algorithm (SHA-1) digest used in
 * message digest and digital signature calculation.
 */
public class SHA1Base extends BasicMessageDigest {

	/*
	 * Create a SHA-1 digest with a 20 byte result.
	 */
	protected SHA1Base(int slot) {
		// SHA-1 output is always 20 bytes (160 bits), whatever the input length.
		super(slot, "SHA-1", Cryptoki.CKM_SHA_1, 20);
	}
}
