package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/**
 * RSA Signature implementation
 */
public class RSAPKCSSignature extends BasicSignature
{
	public RSAPKCSSignature()
	{
		super("PKCS#1RSA", Cryptoki.CKM_RSA_PKCS, false);
	}

	/**
	 * PKCS#1 hash-and-sign mechanisms, which take the data in parts
	 */
	protected RSAPKCSSignature(String algorithm, int mechanism)
	{
		super(algorithm, mechanism, true);
	}

	// inherit doc
	protected int getSignatureLength(BasicKey key)
	{
		// A PKCS#1 signature is as long as the modulus, e.g. 256 bytes for a 2048-bit key.
		return RSA.getModulusBytes(key.key);
	}
}
