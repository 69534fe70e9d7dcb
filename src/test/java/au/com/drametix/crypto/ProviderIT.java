/*
 * Checks the provider object itself: its name with and without a slot number, and a version taken
 * from the package's specification version, or 7.0 when no manifest supplies one. Also checks that
 * addProviders registers a provider for slot 0 and none for slot 1, and which services the
 * provider does and does not register.
 */
package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

import au.com.drametix.crypto.provider.DRAMETIXProvider;
import jprov.cryptoki.Cryptoki;

class ProviderIT {

	@Test
	void namesVersionAndOneProviderPerSlot() {
		// The test needs the provider's package to carry a specification version from its jar
		// manifest.
		String spec = DRAMETIXProvider.class.getPackage().getSpecificationVersion();

		assertEquals("DRAMETIX", new DRAMETIXProvider().getName());
		assertEquals("DRAMETIX.0", new DRAMETIXProvider(0).getName());
		// The expected version drops the last dotted part of the specification version, so "7.1.3"
		// gives "7.1" and then 7.1.
		assertEquals(Double.parseDouble(spec.substring(0, spec.lastIndexOf('.'))), new DRAMETIXProvider().getVersion());

		DRAMETIXProvider.addProviders();
		assertNotNull(Security.getProvider("DRAMETIX.0"));
		assertNull(Security.getProvider("DRAMETIX.1"));
		// The slot provider is removed again so that it stays out of the provider list seen by the
		// other tests.
		Security.removeProvider("DRAMETIX.0");
	}

	@Test
	void fallsBackToVersion7WithoutAManifest() throws Exception {
		URL binding = Cryptoki.class.getProtectionDomain().getCodeSource().getLocation();

		// A class loader with no parent sees only the compiled classes directory and the Cryptoki
		// binding, so the loaded provider class has no manifest version.
		try (URLClassLoader classes = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL(), binding }, null)) {
			Provider p = (Provider) classes.loadClass(DRAMETIXProvider.class.getName()).getConstructor().newInstance();
			assertEquals(7.0, p.getVersion());
		}
	}

	@Test
	void registersWhatTheSlotPerforms() {
		Provider p = new DRAMETIXProvider();

		for (String service : new String[] { "Cipher.RSA", "KeyPairGenerator.RSA", "KeyFactory.RSA", "Signature.PKCS#1RSA",
				"Signature.SHA512withRSA", "MessageDigest.SHA-1", "KeyStore.CRYPTOKI", "SecureRandom.CRYPTOKI" })
			assertNotNull(p.getService(service.substring(0, service.indexOf('.')), service.substring(service.indexOf('.') + 1)), service);

		// Algorithms outside the registered list must give no service.
		assertNull(p.getService("MessageDigest", "SHA-256"));
		assertNull(p.getService("Signature", "MD5withRSA"));
		assertNull(p.getService("Cipher", "AES"));
	}
}
