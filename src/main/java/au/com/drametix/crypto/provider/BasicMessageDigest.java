package au.com.drametix.crypto.provider;

import java.security.MessageDigest;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;

/*
 * Message digest computed on a Cryptoki slot, the base of the provider's digest classes.
 */
public class BasicMessageDigest extends MessageDigest {

	private Session session;
	private int mechanism;
	private int digestLength;

	/*
	 * Create a digest on a session of the given slot.
	 * 
	 * @param slot the Cryptoki slot id
	 * @param name the algorithm name
	 * @param mechanism the digest mechanism
	 * @param digestLength the length of the digest in bytes
	 */
	protected BasicMessageDigest(int slot, String name, int mechanism, int digestLength) {
		super(name);
		this.mechanism = mechanism;
		this.digestLength = digestLength;

		// Each digest holds one session for its whole life. The constructor starts the first
		// operation so update can follow at once.
		session = Cryptoki.getSlot(slot).openSession();
		engineReset();
	}

	protected int engineGetDigestLength() {
		return digestLength;
	}

	protected void engineUpdate(byte input) {
		// A single byte goes through the array path, so the device always sees one kind of update
		// call.
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		session.digestUpdate(input, offset, len);
	}

	protected byte[] engineDigest() {
		// The buffer is sized from digestLength and not from the device, so digestLength must
		// equal the mechanism's output length.
		byte[] digest = new byte[digestLength];

		session.digestFinal(digest, 0);
		// The device ends the operation with the digest, so the next one begins here.
		engineReset();
		return digest;
	}

	/*
	 * Starts the digest over.
	 */
	protected void engineReset() {
		session.digestInit(new Mechanism(mechanism, null));
	}
}
