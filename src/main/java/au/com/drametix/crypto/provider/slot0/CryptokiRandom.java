package au.com.drametix.crypto.provider.slot0;

import au.com.drametix.crypto.provider.CryptokiRandomBase;

/*
 * Random number generator on slot 0.
 */
public class CryptokiRandom extends CryptokiRandomBase {
	public CryptokiRandom() {
		// Binds every instance of this generator to Cryptoki slot 0.
		super(0);
	}
}
