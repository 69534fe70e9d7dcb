/*
 * Checks the provider's RSA cipher against the JDK. A JDK key pair is imported into the token
 * through the provider's key factory, so each message can be encrypted on one side and decrypted
 * on the other with PKCS#1, no padding and OAEP padding. Further tests encrypt with the private
 * key and decrypt with the public one, reuse a cipher after doFinal, change OAEP parameters
 * between inits, and check refusals. The run helper builds, initialises and finishes one cipher
 * per call.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSACipherIT {

	private static KeyPair jdk;
	private static PublicKey pub;
	private static PrivateKey priv;

	@BeforeAll
	static void setUp() throws Exception {
		// A 1024-bit pair, so the modulus and each cipher block are 128 bytes.
		jdk = Keys.pair("SunRsaSign");
		// The same key pair on the token.
		KeyFactory f = KeyFactory.getInstance("RSA", "DRAMETIX");
		pub = f.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
		// The private key is imported from its CRT components, read out through the JDK's own key
		// factory.
		priv = f.generatePrivate(KeyFactory.getInstance("RSA", "SunRsaSign").getKeySpec(jdk.getPrivate(), RSAPrivateCrtKeySpec.class));
	}

	@Test
	void interoperatesWithTheJdksCipher() throws Exception {
		byte[] message = "message".getBytes();
		// Without padding the input must be a full 128-byte block whose value is below the
		// modulus.
		byte[] block = new byte[128];
		// A 1024-bit modulus has its top bit set, so a block starting with byte 1 is always
		// smaller than it.
		block[0] = 1;
		block[127] = 7;
		// Unlike plain OAEPPadding, which takes the default parameters, this spec asks for SHA-256
		// in both the digest and MGF1.
		OAEPParameterSpec sha256 = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

		for (Object[] c : new Object[][] { { "PKCS1Padding", null, message }, { "NoPadding", null, block }, { "OAEPPadding", null, message },
				{ "OAEPPadding", sha256, message } }) {
			String padding = (String) c[0];
			AlgorithmParameterSpec spec = (AlgorithmParameterSpec) c[1];
			byte[] m = (byte[]) c[2];

			// Provider encrypts and the JDK decrypts; the next line runs the opposite direction.
			assertArrayEquals(m, run("SunJCE", padding, spec, Cipher.DECRYPT_MODE, jdk.getPrivate(), run("DRAMETIX", padding, spec, Cipher.ENCRYPT_MODE, pub, m)), padding);
			assertArrayEquals(m, run("DRAMETIX", padding, spec, Cipher.DECRYPT_MODE, priv, run("SunJCE", padding, spec, Cipher.ENCRYPT_MODE, jdk.getPublic(), m)), padding);
		}
	}

	@Test
	void recoversWithThePublicKeyWhatThePrivateKeyEncrypts() throws Exception {
		byte[] m = "signed".getBytes();

		// Encrypting with the private key and decrypting with the public key must return the
		// original bytes.
		assertArrayEquals(m, run("DRAMETIX", "PKCS1Padding", null, Cipher.DECRYPT_MODE, pub, run("DRAMETIX", "PKCS1Padding", null, Cipher.ENCRYPT_MODE, priv, m)));
	}

	@Test
	void encryptsTwoMessagesAfterOneInit() throws Exception {
		Cipher cipher = Cipher.getInstance("RSA", "DRAMETIX");
		Cipher jdkCipher = Cipher.getInstance("RSA", "SunJCE");

		// A single init must serve both doFinal calls in the loop below.
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		jdkCipher.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
		for (String m : new String[] { "one", "two" })
			assertArrayEquals(m.getBytes(), jdkCipher.doFinal(cipher.doFinal(m.getBytes())));
	}

	@Test
	void oaepTakesEachInitsParametersAndFillsItsBlock() throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "DRAMETIX");
		Cipher jdkCipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");

		cipher.init(Cipher.ENCRYPT_MODE, pub, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		cipher.doFinal("message".getBytes());
		// The same key and mode, now with the default parameters, and as many bytes as the block takes.
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		jdkCipher.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
		// The block-sized input of zeros must survive the round trip, so OAEP encryption has to
		// accept as many bytes as getBlockSize reports.
		byte[] block = new byte[cipher.getBlockSize()];
		assertArrayEquals(block, jdkCipher.doFinal(cipher.doFinal(block)));

		// An OAEP digest the provider does not accept is refused at init.
		assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, pub,
				new OAEPParameterSpec("RIPEMD160", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)));
	}

	@Test
	void refusesTooLongInputOtherModesAndForeignKeys() throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "DRAMETIX");

		cipher.init(Cipher.ENCRYPT_MODE, pub);
		// PKCS#1 v1.5 padding needs 11 bytes, so a 128-byte block holds at most 117 bytes of data;
		// 118 is one too many.
		assertThrows(RuntimeException.class, () -> cipher.doFinal(new byte[118]));
		// ECB is the only mode offered, so a CBC transformation is not found.
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("RSA/CBC/PKCS1Padding", "DRAMETIX"));
		assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic()));
	}

	private static byte[] run(String provider, String padding, AlgorithmParameterSpec spec, int mode, Key key, byte[] in) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding, provider);

		// A null spec means init without parameters, so the cipher's defaults apply.
		if (spec == null)
			cipher.init(mode, key);
		else
			cipher.init(mode, key, spec);

		return cipher.doFinal(in);
	}
}
