/*
 * Integration tests for the DRAMETIX provider's RSA key pair generator and key factory, checked
 * against keys and ciphers from the JDK's own providers. A JDK key pair is fetched once from
 * Keys.pair before any test and only read afterwards, so the tests don't depend on their order.
 * Generated keys are checked for modulus size, public exponent and a fixed private-key toString.
 * Keys rebuilt from each spec form are checked by their encoding or by decrypting JDK ciphertext,
 * and unfit specs must fail with the JCA's checked exceptions.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.com.drametix.crypto.spec.AsciiEncodedKeySpec;

class RSAKeyIT {

	/**
	 * Read by the public-key and private-key tests as the reference key; nothing reassigns it
	 * after setUp.
	 */
	private static KeyPair jdk;

	@BeforeAll
	static void setUp() throws Exception {
		jdk = Keys.pair("SunRsaSign");
	}

	@Test
	void generatesKeyPairsOfEachMechanism() throws Exception {
		// Asking by provider name needs DRAMETIX registered first, or getInstance throws
		// NoSuchProviderException.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DRAMETIX");

		// 1024 and 2048 bits take the X9.31 mechanism, 768 bits the PKCS one.
		for (int bits : new int[] { 1024, 2048, 768 }) {
			g.initialize(bits);
			KeyPair pair = g.generateKeyPair();
			// Equality with the requested size also proves the top bit is set, so a 1024-bit
			// request can't pass with a 1023-bit modulus.
			assertEquals(bits, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
			assertEquals("hardware protected key", pair.getPrivate().toString());
		}
	}

	@Test
	void takesTheExponentOfAnRSASpecOnly() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DRAMETIX");

		// F0 is 3, so the generated public exponent must be 3 rather than a default.
		g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0));
		assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) g.generateKeyPair().getPublic()).getPublicExponent());
		assertThrows(InvalidAlgorithmParameterException.class, () -> g.initialize(new ECGenParameterSpec("secp256r1")));
	}

	@Test
	void publicKeysFromEachSpecEncodeAsTheJdks() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) jdk.getPublic();
		KeyFactory f = KeyFactory.getInstance("RSA", "DRAMETIX");

		// The ASCII form is the hex modulus and hex exponent joined by a dot: modulus 187 and
		// exponent 7 would give "bb.7".
		for (KeySpec spec : new KeySpec[] { new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent()), new X509EncodedKeySpec(pub.getEncoded()),
				new AsciiEncodedKeySpec(pub.getModulus().toString(16) + "." + pub.getPublicExponent().toString(16)) })
			assertArrayEquals(pub.getEncoded(), f.generatePublic(spec).getEncoded());
	}

	@Test
	void privateKeysFromEachSpecDecrypt() throws Exception {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) jdk.getPrivate();
		String n = k.getModulus().toString(16), e = k.getPublicExponent().toString(16), d = k.getPrivateExponent().toString(16);
		String p = k.getPrimeP().toString(16), q = k.getPrimeQ().toString(16);
		// The ciphertext comes from SunJCE with the JDK public key, so each DRAMETIX private key
		// must decrypt output it didn't make.
		Cipher jdkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdkCipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
		byte[] secret = "secret".getBytes();
		byte[] encrypted = jdkCipher.doFinal(secret);
		KeyFactory f = KeyFactory.getInstance("RSA", "DRAMETIX");

		// The five-part form gives the primes in either order and derives the CRT values.
		for (KeySpec spec : new KeySpec[] { new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()),
				new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
						k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()),
				new AsciiEncodedKeySpec(n + "." + d), new AsciiEncodedKeySpec(n + "." + e + "." + d),
				new AsciiEncodedKeySpec(n + "." + e + "." + d + "." + q + "." + p),
				new AsciiEncodedKeySpec(n + "." + e + "." + d + "." + p + "." + q + "." + k.getPrimeExponentP().toString(16) + "."
						+ k.getPrimeExponentQ().toString(16) + "." + k.getCrtCoefficient().toString(16)) }) {
			// A fresh cipher for each spec keeps one key's state from carrying into the next
			// decryption.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DRAMETIX");
			PrivateKey key = f.generatePrivate(spec);
			cipher.init(Cipher.DECRYPT_MODE, key);
			assertArrayEquals(secret, cipher.doFinal(encrypted));
			// d is the hex private exponent, so the key's text must not reveal it in that form.
			assertFalse(key.toString().contains(d));
		}
	}

	@Test
	void refusesUnknownSpecs() throws Exception {
		KeyFactory f = KeyFactory.getInstance("RSA", "DRAMETIX");
		BigInteger one = BigInteger.ONE;

		// A DSA spec, a one-byte PKCS#8 blob and a one-part ASCII string with no dot must all be
		// refused.
		assertThrows(InvalidKeySpecException.class, () -> f.generatePublic(new DSAPublicKeySpec(one, one, one, one)));
		assertThrows(InvalidKeySpecException.class, () -> f.generatePrivate(new PKCS8EncodedKeySpec(new byte[1])));
		assertThrows(InvalidKeySpecException.class, () -> f.generatePublic(new AsciiEncodedKeySpec("1f")));
	}
}
