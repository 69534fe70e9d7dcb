/*
 * Exercises the provider's CRYPTOKI key store, whose entries live on the token. Entries written
 * through one KeyStore instance are read back through a separately loaded one and used with the
 * cipher. Other tests check that key and certificate entries are told apart, that byte-encoded and
 * foreign keys are refused, and that the WrappingKeyStore service reports the same entries. A key
 * pair generated by the provider and a certificate from /test.pem are shared by all tests. Each
 * test deletes what it wrote, because entries persist on the token between runs.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreIT {

	private static KeyPair pair;
	private static Certificate cert;

	@BeforeAll
	static void setUp() throws Exception {
		pair = Keys.pair("DRAMETIX");
		cert = CertificateFactory.getInstance("X.509").generateCertificate(KeyStoreIT.class.getResourceAsStream("/test.pem"));
	}

	@Test
	void keepsKeysOnTheTokenForTheCipher() throws Exception {
		KeyStore store = load();
		// The key is copied to the token under the label "private", and only the first certificate
		// of the chain is stored under the same label.
		store.setKeyEntry("private", pair.getPrivate(), null, new Certificate[] { cert });
		store.setKeyEntry("public", pair.getPublic(), null, null);

		// A second, independent load shows that the entries come from the token and not from the
		// first store object.
		KeyStore again = load();
		assertTrue(Collections.list(again.aliases()).containsAll(Arrays.asList("private", "public")));
		assertEquals(cert, again.getCertificate("private"));
		// Two key objects could match an alias, and the store looks for a private key first, so
		// this returns the private key.
		Key priv = again.getKey("private", null);
		Cipher encrypt = Cipher.getInstance("RSA", "DRAMETIX");
		Cipher decrypt = Cipher.getInstance("RSA", "DRAMETIX");
		// The ciphers go from session keys to token keys, again with the same private key object,
		// and back; after each doFinal they take the next message without a new init.
		for (Key[] keys : new Key[][] { { pair.getPublic(), pair.getPrivate() }, { again.getKey("public", null), priv },
				{ again.getKey("public", null), priv }, { pair.getPublic(), pair.getPrivate() } }) {
			encrypt.init(Cipher.ENCRYPT_MODE, keys[0]);
			decrypt.init(Cipher.DECRYPT_MODE, keys[1]);
			for (String m : new String[] { "one", "two" })
				assertArrayEquals(m.getBytes(), decrypt.doFinal(encrypt.doFinal(m.getBytes())), m);
		}

		// Deleting destroys every token object labelled "private", including its certificate, and
		// the first store searches the token on each call, so it sees the removal.
		again.deleteEntry("private");
		assertFalse(store.containsAlias("private"));
		assertNull(store.getKey("private", null));
	}

	@Test
	void tellsEntryKindsApart() throws Exception {
		KeyStore store = load();
		store.setKeyEntry("key", pair.getPublic(), null, null);
		store.setCertificateEntry("certificate", cert);

		assertTrue(store.isKeyEntry("key"));
		// The key entry has no certificate, and a key entry is never reported as a certificate
		// entry.
		assertFalse(store.isCertificateEntry("key"));
		assertTrue(store.isCertificateEntry("certificate"));
		// No key object carries the label "certificate", so getKey returns null.
		assertNull(store.getKey("certificate", null));
		// The store searches certificate objects by their encoded value and returns the label of
		// the first match.
		assertEquals("certificate", store.getCertificateAlias(cert));
		// A certificate entry yields a chain of exactly that one certificate.
		assertEquals(1, store.getCertificateChain("certificate").length);
		// A certificate may not replace a key entry; the check throws before anything under the
		// alias is deleted.
		assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("key", cert));
		store.deleteEntry("key");
		store.deleteEntry("certificate");
	}

	@Test
	void refusesKeysAsBytesAndForeignKeys() throws Exception {
		KeyStore store = load();
		KeyPair jdk = Keys.pair("SunRsaSign");

		assertThrows(KeyStoreException.class, () -> store.setKeyEntry("bytes", new byte[16], null));
		// A JDK key is not one of the provider's own key objects, so it is refused.
		assertThrows(KeyStoreException.class, () -> store.setKeyEntry("foreign", jdk.getPublic(), null, null));
		// The key type is checked before the alias is cleared or written, so a refused key leaves
		// nothing on the token.
		assertFalse(store.containsAlias("foreign"));
	}

	@Test
	void wrappingKeyStoreIsTheSameStore() throws Exception {
		load().setKeyEntry("wrapping", pair.getPublic(), null, null);
		// The service's SPI is used directly, without a KeyStore around it, so the test calls
		// engineLoad itself before querying.
		KeyStoreSpi spi = (KeyStoreSpi) Security.getProvider("DRAMETIX").getService("WrappingKeyStore", "CRYPTOKI").newInstance(null);

		spi.engineLoad(null, null);
		assertTrue(spi.engineIsKeyEntry("wrapping"));
		spi.engineDeleteEntry("wrapping");
	}

	/**
	 * A null stream and password are enough for loading, because the entries are read from the
	 * token and not from a stream.
	 */
	private static KeyStore load() throws Exception {
		KeyStore store = KeyStore.getInstance("CRYPTOKI", "DRAMETIX");
		store.load(null, null);
		return store;
	}
}
