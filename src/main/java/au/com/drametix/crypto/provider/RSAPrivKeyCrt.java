package au.com.drametix.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/*
 * Class which represents a RSA Private key (CRT form) held on the Cryptoki device.
 */
public class RSAPrivKeyCrt extends BasicKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are null for a key wrapped from a device object until the matching getter reads
	 * them; once read, they are cached and the device is not asked again.
	 */
	private BigInteger modulus;
	private BigInteger exponent;
	private BigInteger privExponent;

	private BigInteger p;
	private BigInteger q;
	private BigInteger dP;
	private BigInteger dQ;
	private BigInteger qInv;

	/*
	 * Create wrapper around Cryptoki key.
	 */
	protected RSAPrivKeyCrt(CryptokiObject key) {
		// Only the device handle is kept here and no component is read, so a key whose values
		// cannot be read from the device can still be wrapped.
		super("RSA", key);
	}

	/*
	 * Create a key from values.
	 */
	protected RSAPrivKeyCrt(Slot slot, BigInteger modulus_, BigInteger exponent_, BigInteger privateExponent_, BigInteger p_,
			BigInteger q_, BigInteger dP_, BigInteger dQ_, BigInteger qInv_) {
		super("RSA");

		modulus = modulus_;
		exponent = exponent_;
		privExponent = privateExponent_;

		p = p_;
		q = q_;
		dP = dP_;
		dQ = dQ_;
		qInv = qInv_;

		Attribute[] attrs;
		Session s;

		s = slot.openSession();

		// All twelve slots are filled, so adding an attribute means growing the array as well.
		attrs = new Attribute[12];
		attrs[0] = new Attribute(Attribute.CLASS, new Integer(Cryptoki.CKO_PRIVATE_KEY));
		attrs[1] = new Attribute(Attribute.KEY_TYPE, new Integer(Cryptoki.CKK_RSA));
		attrs[2] = new Attribute(Attribute.MODULUS, modulus);
		attrs[3] = new Attribute(Attribute.PUBLIC_EXPONENT, exponent);
		attrs[4] = new Attribute(Attribute.PRIVATE_EXPONENT, privExponent);

		attrs[5] = new Attribute(Attribute.PRIME_1, p);
		attrs[6] = new Attribute(Attribute.PRIME_2, q);
		attrs[7] = new Attribute(Attribute.EXPONENT_1, dP);
		attrs[8] = new Attribute(Attribute.EXPONENT_2, dQ);
		attrs[9] = new Attribute(Attribute.COEFFICIENT, qInv);

		// sensitive
		attrs[10] = new Attribute(259, Boolean.TRUE);
		// extractable
		attrs[11] = new Attribute(354, Boolean.TRUE);

		key = s.createObject(attrs);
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
	 * Returns the format name of the key.
	 * 
	 * @return "RAW"
	 */
	public String getFormat() {
		return "RAW";
	}

	/*
	 * RSA private keys do not have an encoded format.
	 * 
	 * @return null
	 */
	public byte[] getEncoded() {
		return null;
	}

	/*
	 * Returns the modulus.
	 * 
	 * @return the modulus key
	 */
	public BigInteger getModulus() {
		// If the device yields a null value, the field stays null and the next call queries the
		// device again.
		if (modulus == null)
			modulus = (BigInteger) key.getAttributeValue(Attribute.MODULUS).getValue();

		return modulus;
	}

	/*
	 * Returns the private exponent.
	 * 
	 * @return the private exponent
	 */
	public BigInteger getPrivateExponent() {
		if (privExponent == null)
			privExponent = (BigInteger) key.getAttributeValue(Attribute.PRIVATE_EXPONENT).getValue();

		return privExponent;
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
	 * Returns the prime factor p.
	 * 
	 * @return the prime factor p
	 */
	public BigInteger getPrimeP() {
		if (p == null)
			p = (BigInteger) key.getAttributeValue(Attribute.PRIME_1).getValue();

		return p;
	}

	/*
	 * Returns the prime factor q.
	 * 
	 * @return the prime factor q
	 */
	public BigInteger getPrimeQ() {
		if (q == null)
			q = (BigInteger) key.getAttributeValue(Attribute.PRIME_2).getValue();

		return q;
	}

	/*
	 * Returns the prime exponent p.
	 * 
	 * @return the prime exponent p
	 */
	public BigInteger getPrimeExponentP() {
		if (dP == null)
			dP = (BigInteger) key.getAttributeValue(Attribute.EXPONENT_1).getValue();

		return dP;
	}

	/*
	 * Returns the prime exponent q.
	 * 
	 * @return the prime exponent q
	 */
	public BigInteger getPrimeExponentQ() {
		if (dQ == null)
			dQ = (BigInteger) key.getAttributeValue(Attribute.EXPONENT_2).getValue();

		return dQ;
	}

	/*
	 * Returns the prime CRT coefficient.
	 * 
	 * @return the prime CRT coefficient
	 */
	public BigInteger getCrtCoefficient() {
		if (qInv == null)
			qInv = (BigInteger) key.getAttributeValue(Attribute.COEFFICIENT).getValue();

		return qInv;
	}

	/*
	 * Return key components as a string.
	 * 
	 * If the key attributes cannot be read, the key is reported as hardware protected.
	 * 
	 * @return A string representation of the key.
	 */
	public String toString() {
		// Only the modulus and private exponent decide whether anything is printed. The public
		// components are printed in hex, the modulus and public exponent when every component is
		// read, e.g. 0xC5 and 0x11 give "c5.11", and the modulus alone otherwise. No private
		// component is printed.
		BigInteger mod = getModulus();
		BigInteger pexp = getPrivateExponent();

		if ((mod != null) && (pexp != null)) {
			if ((getPublicExponent() != null) && (getPrimeP() != null) && (getPrimeQ() != null) && (getPrimeExponentP() != null)
					&& (getPrimeExponentQ() != null) && (getCrtCoefficient() != null)) {
				// The fields can be read directly because the getter calls just above have cached
				// each one as non-null.
				return this.modulus.toString(16) + "." + this.exponent.toString(16);
			}

			return mod.toString(16);
		}

		return "hardware protected key";
	}
}
