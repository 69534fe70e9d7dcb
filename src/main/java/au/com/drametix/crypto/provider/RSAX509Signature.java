package au.com.drametix.crypto.provider;

import jprov.cryptoki.Cryptoki;

/*
 * Raw (X.509) RSA signature.
 */
public class RSAX509Signature extends BasicSignature {
	/*
	 * Create BasicSignature object for given algorithm.
	 */
	public RSAX509Signature() {
		super("X.509RSA", Cryptoki.CKM_RSA_X_509, false);
	}

	/*
	 * Determine the size of the signature.
	 * 
	 * @param key the key used to sign the data.
	 * @return the size of the signature.
	 */
	protected int getSignatureLength(BasicKey key) {
		// A raw RSA signature is exactly as long as the modulus, e.g. 256 bytes for a 2048-bit
		// key.
		return RSA.getModulusBytes(key.key);
	}
}
