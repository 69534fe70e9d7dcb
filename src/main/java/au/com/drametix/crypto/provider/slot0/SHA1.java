package au.com.drametix.crypto.provider.slot0;

import au.com.drametix.crypto.provider.SHA1Base;

/*
 * SHA-1 message digest on slot 0.
 */
public class SHA1 extends SHA1Base {
	public SHA1() {
		// Binds every instance of this digest to Cryptoki slot 0.
		super(0);
	}
}
