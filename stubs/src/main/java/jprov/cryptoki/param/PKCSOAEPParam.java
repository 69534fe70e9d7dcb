/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki.param;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/*
 * Parameter of CKM_RSA_PKCS_OAEP: the hash and the hash of the MGF1 mask generation.
 */
public class PKCSOAEPParam {

	private final OAEPParameterSpec spec;

	/*
	 * SHA-1 for both, the PKCS#1 default.
	 */
	public PKCSOAEPParam() {
		spec = OAEPParameterSpec.DEFAULT;
	}

	/*
	 * @param hashAlg the hash, e.g. "SHA-256"
	 * @param mgfHashAlg the hash that MGF1 uses
	 */
	public PKCSOAEPParam(String hashAlg, String mgfHashAlg) throws InvalidAlgorithmParameterException {
		try {
			MessageDigest.getInstance(hashAlg, "SUN");
			MessageDigest.getInstance(mgfHashAlg, "SUN");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		spec = new OAEPParameterSpec(hashAlg, "MGF1", new MGF1ParameterSpec(mgfHashAlg), PSource.PSpecified.DEFAULT);
	}

	/*
	 * The same parameters for the JDK's cipher.
	 */
	public OAEPParameterSpec getParameterSpec() {
		return spec;
	}
}
