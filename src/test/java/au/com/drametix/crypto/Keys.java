package au.com.drametix.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import au.com.drametix.crypto.provider.DRAMETIXProvider;

/*
 * Installs the provider and makes the tests' key pairs.
 */
final class Keys {

	/*
	 * A 1024-bit RSA key pair from the named provider, with DRAMETIX installed.
	 */
	static KeyPair pair(String provider) throws Exception {
		// addProvider returns -1 and changes nothing when the name is already installed, so each
		// call can add it again without harm.
		Security.addProvider(new DRAMETIXProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
		// 1024 bits gives 128-byte RSA blocks, the size RSACipherIT's fixed buffers assume.
		g.initialize(1024);
		return g.generateKeyPair();
	}
}
