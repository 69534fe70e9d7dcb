package au.com.drametix.crypto.provider;

import java.security.Key;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.CryptokiObject;

/*
 * Base class of the keys held as objects on the Cryptoki device.
 */
public abstract class BasicKey implements Key {

	private static final long serialVersionUID = 1L;

	private String algorithm;

	/**
	 * The device object of the key. Keys built from values set it once they have created the
	 * object.
	 */
	protected CryptokiObject key;
	/**
	 * True when the device object is a token object (CKA_TOKEN); false for a session object.
	 */
	protected boolean isTokenObject;

	/*
	 * Create a key whose device object the subclass creates.
	 */
	protected BasicKey(String algorithm) {
		this.algorithm = algorithm;
	}

	/*
	 * Create wrapper around Cryptoki key.
	 */
	protected BasicKey(String algorithm, CryptokiObject key) {
		this(algorithm);
		this.key = key;
		// Any value but Boolean.TRUE, null included, counts as a session object; BasicSignature
		// then signs through the key's own session instead of opening one.
		isTokenObject = Boolean.TRUE.equals(key.getAttributeValue(Attribute.TOKEN).getValue());
	}

	/*
	 * Returns the algorithm name.
	 * 
	 * @return the algorithm name.
	 */
	public String getAlgorithm() {
		return algorithm;
	}
}
