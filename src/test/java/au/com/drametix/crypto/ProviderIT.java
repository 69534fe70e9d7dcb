package au.com.drametix.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

import au.com.drametix.crypto.provider.DRAMETIXProvider;

class ProviderIT {

	@Test
	void namesVersionAndOneProviderPerSlot() {
		String spec = DRAMETIXProvider.class.getPackage().getSpecificationVersion();

		assertEquals("DRAMETIX", new DRAMETIXProvider().getName());
		assertEquals("DRAMETIX.0", new DRAMETIXProvider(0).getName());
		assertEquals(Double.parseDouble(spec.substring(0, spec.lastIndexOf('.'))), new DRAMETIXProvider().getVersion());

		DRAMETIXProvider.addProviders();
		assertNotNull(Security.getProvider("DRAMETIX.0"));
		assertNull(Security.getProvider("DRAMETIX.1"));
		Security.removeProvider("DRAMETIX.0");
	}

	@Test
	void registersWhatTheSlotPerforms() {
		Provider p = new DRAMETIXProvider();

		for (String service : new String[] { "Cipher.RSA", "KeyPairGenerator.RSA", "KeyFactory.RSA", "Signature.PKCS#1RSA",
				"Signature.SHA512withRSA", "MessageDigest.SHA-1", "KeyStore.CRYPTOKI", "SecureRandom.CRYPTOKI" })
			assertNotNull(p.getService(service.substring(0, service.indexOf('.')), service.substring(service.indexOf('.') + 1)), service);

		assertNull(p.getService("MessageDigest", "SHA-256"));
		assertNull(p.getService("Signature", "MD5withRSA"));
		assertNull(p.getService("Cipher", "AES"));
	}
}
