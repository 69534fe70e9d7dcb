package au.com.drametix.crypto.provider.slot0;

import au.com.drametix.crypto.provider.RSAKeyFactoryBase;

/*
 * RSA key factory on slot 0.
 */
public class RSAKeyFactory extends RSAKeyFactoryBase {
	public RSAKeyFactory() {
		// Binds every instance of this key factory to Cryptoki slot 0.
		super(0);
	}
}
