package au.com.drametix.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Slot;

/**
 * RSA Private Key implementation (modulus/private exponent are read
 * from the Cryptoki object on first request and then cached)
 */
public class RSAPrivKey extends BasicKey implements RSAPrivateKey
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null for keys built from a CryptokiObject until first read from the token.
	 */
	private BigInteger modulus = null;
	private BigInteger privExponent;

	/**
	 * RSA Key constructor (with CryptoKi instance)
	 */
	protected RSAPrivKey(CryptokiObject key)
	{
		super("RSA", key);
	}

	/**
	 * RSA Key constructor
	 */
	protected RSAPrivKey(Slot slot, BigInteger mod, BigInteger exp)
	{
		// The components are kept in fields and also written to a new object in a freshly opened
		// slot session. The getters then never query the token.
		super("RSA");
		this.modulus = mod;
		this.privExponent = exp;

		// 259 = CKA_SENSITIVE, 354 = CKA_EXTRACTABLE
		key = slot.openSession().createObject(new Attribute[] {
				new Attribute(Attribute.CLASS, new Integer(Cryptoki.CKO_PRIVATE_KEY)),
				new Attribute(Attribute.KEY_TYPE, new Integer(Cryptoki.CKK_RSA)),
				new Attribute(Attribute.MODULUS, modulus),
				new Attribute(Attribute.PRIVATE_EXPONENT, privExponent),
				new Attribute(259, Boolean.TRUE),
				new Attribute(354, Boolean.TRUE) });
	}

	// inherit doc
	public String getAlgorithm()
	{
		return "RSA";
	}

	// inherit doc
	public String getFormat()
	{
		return "RAW";
	}

	// inherit doc
	public byte[] getEncoded()
	{
		return null;
	}

	// inherit doc
	public BigInteger getModulus()
	{
		// Read CKA_MODULUS once and cached.
		if (modulus == null)
			modulus = (BigInteger)key.getAttributeValue(
				Attribute.MODULUS).getValue();

		return modulus;
	}

	// inherit doc
	public BigInteger getPrivateExponent()
	{
		// Read CKA_PRIVATE_EXPONENT once and cached.
		if (privExponent == null)
		{
			privExponent = (BigInteger)key.getAttributeValue(
					Attribute.PRIVATE_EXPONENT).getValue();
		}

		return privExponent;
	}

	// inherit doc
	public String toString()
	{
		BigInteger mod = getModulus();
		BigInteger exp = getPrivateExponent();
		// If either value comes back null, only a fixed label is printed. The private exponent is
		// never printed.
		if (mod == null || exp == null)
			return "hardware protected key";

		return mod.toString(16);
	}
}
