package au.com.drametix.crypto.provider;

import java.security.SecureRandomSpi;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Session;

/*
 * Random numbers from the random generator of a Cryptoki slot.
 */
public class CryptokiRandomBase extends SecureRandomSpi {

	private static final long serialVersionUID = 1L;

	private Session session;

	protected CryptokiRandomBase(int slot) {
		// One session is opened here and serves every later call.
		session = Cryptoki.getSlot(slot).openSession();
	}

	/*
	 * Mixes the seed into the device's generator.
	 */
	protected void engineSetSeed(byte[] seed) {
		session.seedRandom(seed);
	}

	protected void engineNextBytes(byte[] bytes) {
		session.generateRandom(bytes);
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		// Seeds come from the same device generator as nextBytes.
		byte[] seed = new byte[numBytes];

		session.generateRandom(seed);
		return seed;
	}
}
