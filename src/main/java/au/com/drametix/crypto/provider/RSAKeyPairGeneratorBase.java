package au.com.drametix.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/**
 * RSA Key generator base class
 */
public class RSAKeyPairGeneratorBase extends KeyPairGenerator
{
	private Slot slot;
	/**
	 * Defaults are 1024 bits and F4 (65537) until initialize is called.
	 */
	private int strength = 1024;
	private BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
	private boolean use_X9_31 = true;

	/**
	 * default constructor
	 */
	protected RSAKeyPairGeneratorBase(int slotNum)
	{
		super("RSA");
		slot = Cryptoki.getSlot(slotNum);
	}

	/**
	 * Initialize RSA Key length and public exponent
	 */
	public void initialize(int mStrength, SecureRandom rand)
	{
		strength = mStrength;
		// The size-only initialize always resets the exponent to F4, overriding any exponent set
		// by an earlier spec.
		publicExponent = RSAKeyGenParameterSpec.F4;
		if (!checkKeyStrength())
		{
			throw new InvalidParameterException("Invalid Key Strength: " +
				strength + ".");
		}
	}

	/**
	 * Initialize RSA Key length and public exponent
	 */
	public void initialize(AlgorithmParameterSpec param, SecureRandom rand)
		throws InvalidAlgorithmParameterException
	{
		// A null param fails the instanceof test and is rejected as an unsupported type.
		if (param != null && param instanceof RSAKeyGenParameterSpec)
		{
			strength = ((RSAKeyGenParameterSpec)param).getKeysize();
			publicExponent =
				((RSAKeyGenParameterSpec)param).getPublicExponent();
			if (!checkKeyStrength())
			{
				throw new InvalidAlgorithmParameterException(
					"Invalid Key Strength: " + strength + ".");
			}
		}
		else
		{
			throw new InvalidAlgorithmParameterException(
				"Unsupported AlgorithmParameterSpec type.");
		}
	}

	/**
	 * Generate a new KeyPair
	 */
	public KeyPair generateKeyPair()
	{
		// Each key pair gets a freshly opened session on the slot.
		Session session = slot.openSession();

		// 289 = CKA_MODULUS_BITS
		Attribute[] publicAttribs =
		{
			new Attribute(289,
				new Integer(strength)),
			new Attribute(Attribute.PUBLIC_EXPONENT,
				publicExponent.toByteArray())
		};

		// 259 = CKA_SENSITIVE, 354 = CKA_EXTRACTABLE
		Attribute[] privAttribs =
		{
			new Attribute(259, Boolean.TRUE),
			new Attribute(354, Boolean.TRUE)
		};

		CryptokiObject[] keys = session.generateKeyPair(
			new Mechanism(use_X9_31 ?
				Cryptoki.CKM_RSA_X9_31_KEY_PAIR_GEN :
				Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN, null), publicAttribs, privAttribs);

		// keys[0] is used as the public key and keys[1] as the private key, wrapped as a CRT key.
		return new KeyPair(new RSAPubKey(keys[0]), new RSAPrivKeyCrt(keys[1]));
	}

	/**
	 * Check the given Key strength is supported by the slot.
	 * X9.31 key pair generation is used by default; for strengths below
	 * 1024 or not a multiple of 256 the PKCS key pair mechanism is used
	 * instead if the slot supports it, otherwise the strength is rejected.
	 */
	private boolean checkKeyStrength()
	{
		// Starts true; set false only when the strength needs the fallback mechanism and the slot
		// does not list it.
		boolean result = true;
		boolean pkcsKeyPairGenSupported = false;
		int[] mechanisms = slot.getMechanismList();

		for (int i = 0; i < mechanisms.length; i++)
		{
			if (mechanisms[i] == Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN)
				pkcsKeyPairGenSupported = true;
		}

		// e.g. 2048 and 1280 keep the X9.31 mechanism, while 768 or 1100 need the PKCS mechanism.
		use_X9_31 = true;
		if (strength < 1024 || (strength % 256) != 0)
		{
			if (pkcsKeyPairGenSupported)
				use_X9_31 = false;
			else
				result = false; 
		}

		return result;
	}
}
