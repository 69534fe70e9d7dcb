package au.com.drametix.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/*
 * Class which represents a RSA Public key held on the Cryptoki device.
 */
public class RSAPubKey extends BasicKey implements RSAPublicKey {

	private static final long serialVersionUID = 1L;
	/**
	 * Both stay null for a device-backed key until the matching getter fetches and caches them.
	 */
	private BigInteger exponent = null;
	private BigInteger modulus = null;

	/*
	 * Create wrapper around Cryptoki key.
	 */
	protected RSAPubKey(CryptokiObject key) {
		super("RSA", key);
	}

	/*
	 * Create a Cryptoki RSA key from values.
	 * 
	 * @param slot the Cryptoki slot
	 * @param modulus_ the RSA key modulus
	 * @param exponent_ the RSA key exponent
	 */
	protected RSAPubKey(Slot slot, BigInteger modulus_, BigInteger exponent_) {
		super("RSA");

		// Create local copies
		modulus = new BigInteger(modulus_.toByteArray());
		exponent = new BigInteger(exponent_.toByteArray());

		Attribute[] attrs;
		Session s;

		s = slot.openSession();

		attrs = new Attribute[4];
		attrs[0] = new Attribute(Attribute.CLASS, new Integer(Cryptoki.CKO_PUBLIC_KEY));
		attrs[1] = new Attribute(Attribute.KEY_TYPE, new Integer(Cryptoki.CKK_RSA));
		attrs[2] = new Attribute(Attribute.MODULUS, modulus_);
		attrs[3] = new Attribute(Attribute.PUBLIC_EXPONENT, exponent_);

		key = s.createObject(attrs);
	}

	/*
	 * Create an RSA public key object from an X.509 encoding.
	 * 
	 * @param x509enc the key encoded in DER form
	 */
	public RSAPubKey(Slot slot, byte[] x509enc) {
		// The DER bytes become a device object by unwrapping with no wrapping key. Modulus and
		// exponent are left null and fetched on demand.
		super("RSA");

		Session s;

		s = slot.openSession();

		// vendor mechanism for X.509 public key encoding
		key = s.unwrapKey(new Mechanism(-2147481260, null), null, x509enc, 0, x509enc.length, null);
	}

	/*
	 * Returns "RSA".
	 * 
	 * @return the algorithm name.
	 */
	public String getAlgorithm() {
		return "RSA";
	}

	/*
	 * Returns "X.509", the RSA public key encoding scheme.
	 * 
	 * @return "X.509", the RSA public key encoding scheme.
	 */
	public String getFormat() {
		return "X.509";
	}

	/*
	 * Returns the DER encoded X.509 RSA public key description.
	 * 
	 * @return the DER encoded X.509 RSA public key description.
	 */
	public byte[] getEncoded() {
		// The device produces the encoding on every call, and it is not cached.
		return x509Encode();
	}

	/*
	 * Returns the modulus.
	 * 
	 * @return the modulus
	 */
	public BigInteger getModulus() {
		if (modulus == null)
			modulus = (BigInteger) key.getAttributeValue(Attribute.MODULUS).getValue();

		return modulus;
	}

	/*
	 * Returns the public exponent.
	 * 
	 * @return the public exponent
	 */
	public BigInteger getPublicExponent() {
		if (exponent == null)
			exponent = (BigInteger) key.getAttributeValue(Attribute.PUBLIC_EXPONENT).getValue();

		return exponent;
	}

	/*
	 * Return key components as a string.
	 * 
	 * If the key attributes cannot be read, the key is reported as hardware protected.
	 * 
	 * @return A string representation of the key.
	 */
	public String toString() {
		BigInteger mod = getModulus();
		BigInteger pexp = getPublicExponent();

		if ((mod != null) && (pexp != null))
			return mod.toString(16) + "." + pexp.toString(16);

		return "hardware protected key";
	}

	/**
	 * This hashes the device-produced DER encoding, so each call costs two wrapKey round trips.
	 */
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}

	/**
	 * Only another RSAPubKey can compare equal; any other RSAPublicKey implementation gives false.
	 * The two DER encodings are compared.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof RSAPubKey))
			return false;

		return Arrays.equals(getEncoded(), ((RSAPubKey) obj).getEncoded());
	}

	/*
	 * Returns the encoded representation of key.
	 * 
	 * @return The encoded representation of key.
	 */
	private byte[] x509Encode() {
		byte[] encoding;
		int size2, size1;
		Session session;
		Mechanism mech;

		session = key.getSession();
		// vendor mechanism for X.509 public key encoding
		mech = new Mechanism(-2147481260, null);

		// Get length of encoding first
		size1 = session.wrapKey(mech, null, key, null, 0);
		encoding = new byte[size1];

		// The second call fills the buffer and returns the number of bytes actually written.
		size2 = session.wrapKey(mech, null, key, encoding, 0);

		// A shorter result is trimmed so the caller gets no trailing zeros, e.g. 294 reported and
		// 292 written yields a 292-byte array.
		if (size2 != size1) {
			byte[] encoding2;

			encoding2 = new byte[size2];
			System.arraycopy(encoding, 0, encoding2, 0, size2);

			return encoding2;
		}

		return encoding;
	}
}
