/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * A slot with its token: the token objects, seen by every session, and the random generator.
 */
public class Slot {

	/*
	 * Vendor mechanism that wraps a public key to its X.509 encoding and unwraps it back.
	 */
	static final int X509_PUBLIC_KEY = 0x80000954;

	/*
	 * Exactly the mechanisms the sessions of this token perform.
	 */
	private static final int[] MECHANISMS = { Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN, Cryptoki.CKM_RSA_PKCS, Cryptoki.CKM_RSA_X_509,
			Cryptoki.CKM_SHA1_RSA_PKCS, Cryptoki.CKM_RSA_PKCS_OAEP, Cryptoki.CKM_RSA_X9_31_KEY_PAIR_GEN, Cryptoki.CKM_SHA256_RSA_PKCS,
			Cryptoki.CKM_SHA384_RSA_PKCS, Cryptoki.CKM_SHA512_RSA_PKCS, Cryptoki.CKM_SHA224_RSA_PKCS, Cryptoki.CKM_SHA_1, X509_PUBLIC_KEY };

	private final int slotID;
	final List<Map<Integer, Object>> tokenObjects = new ArrayList<Map<Integer, Object>>();
	final SecureRandom random;

	Slot(int slotID) {
		this.slotID = slotID;
		try {
			// The JDK's own generator, asked for by provider so that it never comes back here.
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw Cryptoki.error("CKR_GENERAL_ERROR");
		}
		// Seeds itself now, so that later seeds add to its state rather than replace it.
		random.nextBytes(new byte[1]);
	}

	public int getSlotID() {
		return slotID;
	}

	public Session openSession() {
		return new Session(this);
	}

	public int[] getMechanismList() {
		return MECHANISMS.clone();
	}
}
