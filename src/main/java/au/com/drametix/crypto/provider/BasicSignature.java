package au.com.drametix.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;

/*
 * Signature made and verified on the Cryptoki device, the base of the provider's signature
 * classes.
 */
public abstract class BasicSignature extends Signature {

	private int mechanism;
	/**
	 * True when the mechanism takes the data in parts. Otherwise the data is gathered here and
	 * handed over whole in one call.
	 */
	private boolean multiPart;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private BasicKey sessionKey;
	/**
	 * As in RSA: for token keys a session this signature opened on the key's slot, otherwise the
	 * key's own session, which this class never closes.
	 */
	private Session session;
	private boolean signing;

	/*
	 * Create BasicSignature object for given algorithm.
	 * 
	 * @param algorithm the algorithm name
	 * @param mechanism the signature mechanism
	 * @param multiPart whether the mechanism takes the data in parts
	 */
	protected BasicSignature(String algorithm, int mechanism, boolean multiPart) {
		super(algorithm);
		this.mechanism = mechanism;
		this.multiPart = multiPart;
	}

	/*
	 * Determine the size of the signature.
	 * 
	 * @param key the key used to sign the data.
	 * @return the size of the signature.
	 */
	protected abstract int getSignatureLength(BasicKey key);

	/**
	 * Closes a session opened for a token key when the object is collected without a later init.
	 */
	protected void finalize() {
		cleanupSession();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		init(privateKey, true);
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		init(publicKey, false);
	}

	protected void engineUpdate(byte b) {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		// Single-part mechanisms only collect bytes here. sign or verify hands the whole buffer to
		// the device in one call.
		if (!multiPart)
			data.write(b, off, len);
		else if (signing)
			session.signUpdate(b, off, len);
		else
			session.verifyUpdate(b, off, len);
	}

	protected byte[] engineSign() {
		// The buffer is sized by getSignatureLength and cut to the returned length with copyOf
		// when the device writes fewer bytes.
		byte[] signature = new byte[getSignatureLength(sessionKey)];
		int len;

		if (multiPart)
			len = session.signFinal(signature, 0);
		else
			len = session.sign(data.toByteArray(), 0, data.size(), signature, 0);

		// Restarting the operation lets the next update begin a new signature without another
		// initSign.
		begin();
		return (len == signature.length) ? signature : Arrays.copyOf(signature, len);
	}

	protected boolean engineVerify(byte[] signature) {
		boolean valid;

		if (multiPart)
			valid = session.verifyFinal(signature, 0, signature.length);
		else
			valid = session.verify(data.toByteArray(), 0, data.size(), signature, 0, signature.length);

		begin();
		return valid;
	}

	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters supported.");
	}

	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException("No parameters supported.");
	}

	private void init(Key key, boolean sign) throws InvalidKeyException {
		if (!(key instanceof BasicKey))
			throw new InvalidKeyException("expecting RSAPrivKey/RSAPubKey " + "got " + key.getClass().getName());

		// This must run before sessionKey is replaced, because cleanupSession checks the old key's
		// isTokenObject to decide whether to close.
		cleanupSession();
		sessionKey = (BasicKey) key;
		signing = sign;

		// Token keys get a session of their own on the key's slot. Session keys are used through
		// the session they belong to.
		if (sessionKey.isTokenObject)
			session = sessionKey.key.getSession().getSlot().openSession();
		else
			session = sessionKey.key.getSession();

		begin();
	}

	/*
	 * Starts the operation on the device; the device ends it with each signature or verification.
	 */
	private void begin() {
		// Clearing the buffer drops data from an unfinished operation when the signature is
		// initialised again.
		data.reset();
		if (signing)
			session.signInit(new Mechanism(mechanism, null), sessionKey.key);
		else
			session.verifyInit(new Mechanism(mechanism, null), sessionKey.key);
	}

	/*
	 * Closes only a session opened for a token key.
	 */
	private void cleanupSession() {
		if (session != null && sessionKey.isTokenObject)
			session.closeSession();

		session = null;
	}
}
