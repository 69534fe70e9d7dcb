/*
 * Checks the provider's SHA-1 against the SUN provider's result for the same 16 bytes, whether fed
 * in one part or two and under each accepted name. Also checks that reset and digest each start a
 * fresh operation, and that the slot's SecureRandom yields differing output and seeds of the
 * requested length. The provider is installed once before all tests.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.com.drametix.crypto.provider.DRAMETIXProvider;

class DigestRandomIT {

	private static final byte[] DATA = "abcdefghijklmnop".getBytes();

	@BeforeAll
	static void setUp() {
		Security.addProvider(new DRAMETIXProvider());
	}

	@Test
	void sha1OfDataInPartsIsTheJdks() throws Exception {
		byte[] expected = MessageDigest.getInstance("SHA-1", "SUN").digest(DATA);

		// The three names must all resolve to a digest service of this provider giving the same
		// SHA-1 value.
		for (String name : new String[] { "SHA-1", "SHA1", "SHA" }) {
			MessageDigest md = MessageDigest.getInstance(name, "DRAMETIX");
			// One single-byte update, then the other 15 bytes, exercises both update forms, which
			// the digest routes to the same device update.
			md.update(DATA[0]);
			md.update(DATA, 1, DATA.length - 1);
			assertArrayEquals(expected, md.digest(), name);
		}
	}

	@Test
	void digestStartsOverAfterResetAndDigest() throws Exception {
		byte[] expected = MessageDigest.getInstance("SHA-1", "SUN").digest(DATA);
		MessageDigest md = MessageDigest.getInstance("SHA-1", "DRAMETIX");

		md.update(DATA, 0, 3);
		// Without a reset that restarts the device operation, the digest would cover "abc"
		// followed by all 16 bytes and differ from the expected value.
		md.reset();
		assertArrayEquals(expected, md.digest(DATA));
		// The second identical result shows that digest itself begins the next operation.
		assertArrayEquals(expected, md.digest(DATA));
	}

	@Test
	void randomComesFromTheSlot() throws Exception {
		SecureRandom random = SecureRandom.getInstance("CRYPTOKI", "DRAMETIX");
		byte[] a = new byte[16];
		byte[] b = new byte[16];

		random.setSeed(new byte[] { 1, 2, 3 });
		random.nextBytes(a);
		random.nextBytes(b);
		// Two 16-byte draws match by chance with probability 2^-128.
		assertFalse(Arrays.equals(a, b));
		assertEquals(24, random.generateSeed(24).length);
	}
}
