/*
 * Integration tests for the DRAMETIX provider's signatures, run against the JDK's SunRsaSign and
 * SunJCE. One DRAMETIX pair, one JDK pair and the JDK public key imported through the DRAMETIX key
 * factory are built once and shared. The tests check whole-data signing, hash-and-sign
 * interoperability in both directions, and refusal of JDK keys passed in directly.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureIT {

	private static final byte[] MESSAGE = "message to sign".getBytes();
	/**
	 * Same length as MESSAGE with two letters swapped, so verification can fail only on content.
	 */
	private static final byte[] CHANGED = "message to sing".getBytes();

	private static KeyPair pair;
	private static KeyPair jdk;
	private static PublicKey jdkPublicOnToken;

	@BeforeAll
	static void setUp() throws Exception {
		pair = Keys.pair("DRAMETIX");
		jdk = Keys.pair("SunRsaSign");
		// Importing the encoding gives a key the provider accepts; the raw JDK public key is
		// refused, as refusesForeignKeys shows.
		jdkPublicOnToken = KeyFactory.getInstance("RSA", "DRAMETIX").generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
	}

	@Test
	void signsAndVerifiesWholeData() throws Exception {
		for (String alg : new String[] { "PKCS#1RSA", "X.509RSA" }) {
			Signature s = Signature.getInstance(alg, "DRAMETIX");
			s.initSign(pair.getPrivate());
			// Feeding the first 4 bytes and then the rest checks that the provider gathers data
			// across updates.
			s.update(MESSAGE, 0, 4);
			s.update(MESSAGE, 4, MESSAGE.length - 4);
			byte[] sig = s.sign();

			s.initVerify(pair.getPublic());
			s.update(MESSAGE);
			assertTrue(s.verify(sig), alg);
			// After verify the JCA Signature goes back to its state after initVerify, so this
			// update starts a new message.
			s.update(CHANGED);
			assertFalse(s.verify(sig), alg);

			if (alg.equals("PKCS#1RSA")) {
				// NONEwithRSA verifies PKCS#1 v1.5 padding over the raw bytes with no digest, so
				// passing shows PKCS#1RSA signs the message itself.
				Signature none = Signature.getInstance("NONEwithRSA", "SunJCE");
				none.initVerify(pair.getPublic());
				none.update(MESSAGE);
				assertTrue(none.verify(sig));
			}
		}
	}

	@Test
	void hashAndSignInteroperatesWithTheJdk() throws Exception {
		for (String alg : new String[] { "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "SHA-256/RSA" }) {
			Signature s = Signature.getInstance(alg, "DRAMETIX");
			// SunRsaSign has no "SHA-256/RSA" alias, so that one is looked up as SHA256withRSA.
			Signature j = Signature.getInstance(alg.equals("SHA-256/RSA") ? "SHA256withRSA" : alg, "SunRsaSign");

			s.initSign(pair.getPrivate());
			s.update(MESSAGE, 0, 4);
			s.update(MESSAGE, 4, MESSAGE.length - 4);
			j.initVerify(pair.getPublic());
			j.update(MESSAGE);
			assertTrue(j.verify(s.sign()), alg);

			j.initSign(jdk.getPrivate());
			j.update(MESSAGE);
			byte[] sig = j.sign();
			s.initVerify(jdkPublicOnToken);
			s.update(MESSAGE);
			assertTrue(s.verify(sig), alg);
			s.update(CHANGED);
			assertFalse(s.verify(sig), alg);
		}
	}

	@Test
	void refusesForeignKeys() throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", "DRAMETIX");

		assertThrows(InvalidKeyException.class, () -> s.initSign(jdk.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> s.initVerify(jdk.getPublic()));
	}
}
