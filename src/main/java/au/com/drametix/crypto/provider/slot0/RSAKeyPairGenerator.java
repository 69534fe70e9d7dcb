package au.com.drametix.crypto.provider.slot0;

import au.com.drametix.crypto.provider.RSAKeyPairGeneratorBase;

/*
 * RSA key pair generator on slot 0.
 */
public class RSAKeyPairGenerator extends RSAKeyPairGeneratorBase {
	public RSAKeyPairGenerator() {
		// Binds every instance of this pair generator to Cryptoki slot 0.
		super(0);
	}
}
