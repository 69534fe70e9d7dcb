/*
 * Builds the provider's RSA key objects from key specs, each created in the Cryptoki slot chosen
 * by number at construction. Private keys come from an AsciiEncodedKeySpec, a CRT spec or a plain
 * private spec. Public keys come from an AsciiEncodedKeySpec, an RSAPublicKeySpec or X.509 encoded
 * bytes. Getting specs back from keys and translating keys both throw.
 */
package au.com.drametix.crypto.provider;

import au.com.drametix.crypto.spec.AsciiEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Slot;

/**
 * RSA Keys generator base class
 */
public class RSAKeyFactoryBase extends KeyFactorySpi
{
	/**
	 * Every key this factory makes is created in this slot.
	 */
	protected Slot slot;
	
	protected RSAKeyFactoryBase(int slotNo)
	{
		slot = Cryptoki.getSlot(slotNo);
	}

	/**
	 * RSA Private Key factory
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec spec)
		throws InvalidKeySpecException
	{
		// RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so the CRT case is tested first to keep
		// the CRT values.
		if (spec instanceof AsciiEncodedKeySpec)
		{
			BigInteger[] comp = ((AsciiEncodedKeySpec)spec).parseRSAEncoded();
			
			// Eight components give a CRT key in the order passed. Three components use the first
			// and third as modulus and private exponent, skipping the second. Any other count uses
			// the first two, so fewer than two throws ArrayIndexOutOfBoundsException.
			if (comp.length == 8)
				return new RSAPrivKeyCrt(slot, comp[0], comp[1], comp[2],
					comp[3], comp[4], comp[5], comp[6], comp[7]);
			else if (comp.length == 3)
				return new RSAPrivKey(slot, comp[0], comp[2]);
			else
				return new RSAPrivKey(slot, comp[0], comp[1]);
		}
		else if (spec instanceof RSAPrivateCrtKeySpec)
		{
			RSAPrivateCrtKeySpec s = (RSAPrivateCrtKeySpec)spec;
			
			return new RSAPrivKeyCrt(slot, s.getModulus(), 
				s.getPublicExponent(), s.getPrivateExponent(), s.getPrimeP(),
				s.getPrimeQ(), s.getPrimeExponentP(), s.getPrimeExponentQ(),
				s.getCrtCoefficient());
		}
		else if (spec instanceof RSAPrivateKeySpec)
		{
			RSAPrivateKeySpec s = (RSAPrivateKeySpec)spec;
			
			return new RSAPrivKey(slot, s.getModulus(), s.getPrivateExponent());
		}
		else
		{
			throw new InvalidKeySpecException("Unknown KeySpec type.");
		}
	}

	/**
	 * RSA Public Key factory
	 */
	protected PublicKey engineGeneratePublic(KeySpec spec)
		throws InvalidKeySpecException
	{
		if (spec instanceof AsciiEncodedKeySpec)
		{
			BigInteger[] comp = ((AsciiEncodedKeySpec)spec).parseRSAEncoded();

			// Only the first two components are used, as modulus and public exponent; any further
			// ones are ignored.
			if (comp.length >= 2)
				return new RSAPubKey(slot, comp[0], comp[1]);

			throw new InvalidKeySpecException("Incomplete AsciiEncodedKeySpec.");
		}
		else if (spec instanceof RSAPublicKeySpec)
		{
			RSAPublicKeySpec s = (RSAPublicKeySpec)spec;
			
			return new RSAPubKey(slot, s.getModulus(), s.getPublicExponent());
		}
		else if (spec instanceof X509EncodedKeySpec)
		{
			X509EncodedKeySpec s = (X509EncodedKeySpec)spec;
			
			// The encoded bytes are handed to RSAPubKey to parse.
			return new RSAPubKey(slot, s.getEncoded());
		}
		else
		{
			throw new InvalidKeySpecException("Unknown KeySpec type.");
		}
	}

	// inherit doc
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
		throws InvalidKeySpecException
	{
		throw new InvalidKeySpecException("getKeySpec not implemented.");
	}

	// inherit doc
	protected Key engineTranslateKey(Key key)
		throws InvalidKeyException
	{
		throw new InvalidKeyException("getTranslateKey not implemented.");
	}
}
