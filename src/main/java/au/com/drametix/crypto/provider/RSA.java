/*
 * Runs an RSA cipher through a Cryptoki session rather than in Java. Init picks a Cryptoki
 * mechanism from the padding and key type and starts the matching operation on the session. The
 * update methods only gather input into one modulus-sized buffer. A doFinal method then hands the
 * whole buffer to encrypt, sign, decrypt or verify-recover. Padding must be set before init, since
 * the mechanism is chosen there. A token key gets a session opened here, which is closed when
 * another key is used or on finalization; any other key works in its own session.
 */
package au.com.drametix.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Mechanism;
import jprov.cryptoki.Session;
import jprov.cryptoki.param.PKCSOAEPParam;

/**
 * RSA Signature/Encryption algorithm implementation
 */
public class RSA extends CipherSpi
{
	/**
	 * Key of the last init, compared by reference with the next key to decide whether the session
	 * and the started operation can be kept.
	 */
	private BasicKey sessionKey;
	/**
	 * For a token key, a session this object opened and must close; for other keys, the key's own
	 * session, which is never closed here.
	 */
	private Session session;
	private int opMode;
	/**
	 * Most bytes one block may hold: the modulus length, less HEADER_SIZE or OAEP_HEADER_SIZE when
	 * encrypting with padding; update and doFinal reject more.
	 */
	private int inputBlockSize;
	/**
	 * Size of the array the array-returning doFinal allocates and engineGetOutputSize reports;
	 * results shorter than this are copied down.
	 */
	private int outputBlockSize;
	/**
	 * One of RAW, PKCS1 or OAEP, set by engineSetPadding and read only by init and doFinal.
	 */
	private int padding = PKCS1;
	/**
	 * Input of the single block, sized to the full modulus on each init, so it is never smaller
	 * than inputBlockSize.
	 */
	private byte[] buffer;
	/**
	 * Count of bytes gathered in buffer; reset by init and after each doFinal.
	 */
	private int bufOff;
	/**
	 * Chooses encrypt over sign and verifyRecover over decrypt; RSAPrivKeyCrt counts as private.
	 */
	private boolean isPubKey;

	private static final int RAW   = 0;
	private static final int PKCS1 = 1;
	private static final int OAEP  = 2;

	/**
	 * PKCS#1 v1.5 padding needs at least 8 padding bytes plus 3 marker bytes, so a 128-byte
	 * modulus takes at most 117 input bytes.
	 */
	static final int HEADER_SIZE = 11;
	/**
	 * OAEP overhead with SHA-1, the default parameters (2 * 20 + 2): with a 128-byte modulus this
	 * leaves 86 input bytes.
	 */
	static final int OAEP_HEADER_SIZE = 42;

	/**
	 * Finalize method to check for opened persistent Session
	 */
	protected void finalize()
	{
		// A non-token key's session belongs to that key and is left open.
		if (sessionKey != null && session != null && sessionKey.isTokenObject)
			session.closeSession();
	}

	/**
	 * Force closing of the Session for use with Persistent key
	 */
	// inherit doc
	protected void engineInit(int _opMode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		// Only the provider's own RSA key classes carry the Cryptoki object and token flag that
		// init reads.
		if (!(key instanceof RSAPrivKey) && !(key instanceof RSAPubKey) &&
			!(key instanceof RSAPrivKeyCrt))
		{
			throw new InvalidKeyException("expecting RSAPrivKey/RSAPubKey " +
				"got " + key.getClass().getName());
		}

		// This must run before sessionKey is replaced, or the session opened for the previous
		// token key would be lost without being closed. On first init session is null, so nothing
		// is let go.
		if (sessionKey != key && session != null)
		{
			// Close session from last key
			// use another session if both key are in the same slot
			// A non-token key's own session stays open with that key and is only let go.
			cleanupSession();
			// Clearing it lets the token branch below open a fresh session for the new key.
			session = null;
		}

		// Input gathered before this init is dropped, even when the early return below is taken.
		bufOff = 0;

		// With the same key and mode, and its session still open, no new Cryptoki operation is
		// started. OAEP always starts one, as its parameters may differ from the last init's.
		if (sessionKey == key && opMode == _opMode && session != null && padding != OAEP)
			return;

		// key changed or opMode changed
		opMode = _opMode;
		// BasicKey gives access to the Cryptoki object in key and to isTokenObject.
		sessionKey = (BasicKey)key;
		isPubKey = (key instanceof RSAPubKey);

		if (sessionKey.isTokenObject)
		{
			if (session == null)
			{
				// A token key gets a session of its own from its slot; with the same key this
				// session is kept across inits.
				session = sessionKey.key
					.getSession().getSlot().openSession();
			}
		}
		else
		{
			session = sessionKey.key
				.getSession();
		}

		// For example, a 1024-bit modulus gives 128 bytes.
		inputBlockSize = getModulusBytes(sessionKey.key);
		buffer = new byte[inputBlockSize];

		if (opMode == Cipher.ENCRYPT_MODE)
		{
			outputBlockSize = inputBlockSize;
			if (padding == RAW)
			{
				// Raw private-key encryption is started as CKM_RSA_X_509 signing, the PKCS#11 way
				// to apply the private exponent to data.
				if (isPubKey)
					session.encryptInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
				else
					session.signInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
			}
			else if (padding == PKCS1)
			{
				// For example, 128 - 11 = 117 input bytes.
				inputBlockSize -= HEADER_SIZE;
				if (isPubKey)
					session.encryptInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				else
					session.signInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
			}
			else if (padding == OAEP)
			{
				inputBlockSize -= OAEP_HEADER_SIZE;
				// OAEP always uses encryptInit, for public and private keys alike, with default
				// PKCSOAEPParam.
				session.encryptInit(new Mechanism(
					Cryptoki.CKM_RSA_PKCS_OAEP,
					new PKCSOAEPParam()),
					sessionKey.key);
			}
		}
		else if (opMode == Cipher.DECRYPT_MODE)
		{
			// Decrypting public key with padding really is
			// verify/recover operation in PKCS11 world
			if (padding == RAW)
			{
				// Raw decryption returns a full modulus-length block.
				outputBlockSize = inputBlockSize;
				if (isPubKey)
					session.verifyRecoverInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
				else
					session.decryptInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
			}
			else if (padding == PKCS1)
			{
				if (isPubKey)
				{
					// Verify-recover under PKCS#1 keeps the full modulus as the bound, while
					// private decryption below can bound it at modulus minus 11.
					outputBlockSize = inputBlockSize;
					session.verifyRecoverInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				}
				else
				{
					outputBlockSize = inputBlockSize - HEADER_SIZE;
					session.decryptInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				}
			}
			else if (padding == OAEP)
			{
				// For example, 128 - 42 = 86 bytes at most.
				outputBlockSize = inputBlockSize - OAEP_HEADER_SIZE;
				session.decryptInit(new Mechanism(
					Cryptoki.CKM_RSA_PKCS_OAEP,
					new PKCSOAEPParam()),
					sessionKey.key);
			}
		}
		else
			throw new IllegalStateException("bad opMode in RSA.");
	}

	/**
	 * Same steps as the three-argument engineInit. Under OAEP, the hash and MGF1 hash names come
	 * from params instead of the defaults. For RAW and PKCS1 padding, params is never read.
	 */
	protected void engineInitOaep(int _opMode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (!(key instanceof RSAPrivKey) && !(key instanceof RSAPubKey) &&
			!(key instanceof RSAPrivKeyCrt))
		{
			throw new InvalidKeyException("expecting RSAPrivKey/RSAPubKey " +
				"got " + key.getClass().getName());
		}

		if (sessionKey != key && session != null)
		{
			// Close session from last key
			// use another session if both key are in the same slot
			// A non-token key's own session stays open with that key and is only let go.
			cleanupSession();
			session = null;
		}

		bufOff = 0;

		if (sessionKey == key && opMode == _opMode && session != null && padding != OAEP)
			return;

		// key changed or opMode changed
		opMode = _opMode;
		sessionKey = (BasicKey)key;
		isPubKey = (key instanceof RSAPubKey);

		if (sessionKey.isTokenObject)
		{
			if (session == null)
			{
				session = sessionKey.key
					.getSession().getSlot().openSession();
			}
		}
		else
		{
			session = sessionKey.key
				.getSession();
		}

		inputBlockSize = getModulusBytes(sessionKey.key);
		buffer = new byte[inputBlockSize];

		if (opMode == Cipher.ENCRYPT_MODE)
		{
			outputBlockSize = inputBlockSize;
			if (padding == RAW)
			{
				if (isPubKey)
					session.encryptInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
				else
					session.signInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
			}
			else if (padding == PKCS1)
			{
				inputBlockSize -= HEADER_SIZE;
				if (isPubKey)
					session.encryptInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				else
					session.signInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
			}
			else if (padding == OAEP)
			{
				inputBlockSize -= OAEP_HEADER_SIZE;
				// params is cast without a check, so any spec other than an OAEPParameterSpec
				// throws ClassCastException, and so does an MGF spec other than MGF1ParameterSpec.
				String digestAlgo = ((OAEPParameterSpec)params).getDigestAlgorithm();
				MGF1ParameterSpec mgf = (MGF1ParameterSpec)((OAEPParameterSpec)params).getMGFParameters();

				PKCSOAEPParam oaep = new PKCSOAEPParam(digestAlgo, mgf.getDigestAlgorithm());
				session.encryptInit(new Mechanism(
					Cryptoki.CKM_RSA_PKCS_OAEP,
					oaep),
					sessionKey.key);
			}
		}
		else if (opMode == Cipher.DECRYPT_MODE)
		{
			// Decrypting public key with padding really is
			// verify/recover operation in PKCS11 world
			if (padding == RAW)
			{
				outputBlockSize = inputBlockSize;
				if (isPubKey)
					session.verifyRecoverInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
				else
					session.decryptInit(new Mechanism(
						Cryptoki.CKM_RSA_X_509, null), sessionKey.key);
			}
			else if (padding == PKCS1)
			{
				if (isPubKey)
				{
					outputBlockSize = inputBlockSize;
					session.verifyRecoverInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				}
				else
				{
					outputBlockSize = inputBlockSize - HEADER_SIZE;
					session.decryptInit(new Mechanism(
						Cryptoki.CKM_RSA_PKCS, null), sessionKey.key);
				}
			}
			else if (padding == OAEP)
			{
				outputBlockSize = inputBlockSize - OAEP_HEADER_SIZE;
				String digestAlgo = ((OAEPParameterSpec)params).getDigestAlgorithm();
				MGF1ParameterSpec mgf = (MGF1ParameterSpec)((OAEPParameterSpec)params).getMGFParameters();
				
				PKCSOAEPParam oaep = new PKCSOAEPParam(digestAlgo, mgf.getDigestAlgorithm());

				session.decryptInit(new Mechanism(
					Cryptoki.CKM_RSA_PKCS_OAEP,
					oaep),
					sessionKey.key);
			}
		}
		else
			throw new IllegalStateException("bad opMode in RSA.");
	}

	/**
	 * Get RSA key modulus size in bytes
	 */
	static int getModulusBytes(CryptokiObject key)
	{
		// Rounds the bit length up to whole bytes: a 1024-bit modulus gives (1024 + 7) / 8 = 128,
		// a 1025-bit one gives 129.
		return (((BigInteger)key.getAttributeValue(
			Attribute.MODULUS).getValue()).bitLength() + 7) / 8;
	}

	// inherit doc
	protected void engineInit(int opMode, Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
		// Every parameter-spec init takes the OAEP path.
		engineInitOaep(opMode, key, params, random);
    }


	// inherit doc
	protected void engineInit(int opMode, Key key,
		AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// params is not read, so OAEP started here uses the default PKCSOAEPParam.
		engineInit(opMode, key, random);
	}

	// inherit doc
	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	// inherit doc
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// Nothing is produced until doFinal, because RSA works on one whole block; overflow throws
		// an unchecked exception rather than IllegalBlockSizeException.
		if (inputLen + bufOff > inputBlockSize)
			throw new RuntimeException("RSA cannot process multiple blocks.");
				
		System.arraycopy(input, inputOffset, buffer, bufOff, inputLen);
		bufOff += inputLen;
		// null tells Cipher that no output is ready yet.
		return null;
	}

	// inherit doc
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
		byte[] output, int outputOffset)
		throws ShortBufferException
	{
		if (inputLen + bufOff > inputBlockSize)
			throw new RuntimeException("RSA cannot process multiple blocks.");
				
		System.arraycopy(input, inputOffset, buffer, bufOff, inputLen);
		bufOff += inputLen;
		return 0;
	}

	// inherit doc
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		// Empty final input skips the copy, so a block built wholly by updates is passed as is.
		if (inputLen != 0)
		{
			if (inputLen + bufOff > inputBlockSize)
				throw new RuntimeException("RSA cannot process multiple blocks.");
					
			System.arraycopy(input, inputOffset, buffer, bufOff, inputLen);
			bufOff += inputLen;
		}

		byte[] output = new byte[outputBlockSize];
		int outLen;
		if (opMode == Cipher.ENCRYPT_MODE)
		{
			// OAEP encrypts even with a private key, matching its encryptInit; otherwise a private
			// key signs, matching signInit.
			if (isPubKey || padding == OAEP)
				outLen = session.encrypt(
					buffer, 0, bufOff, output, 0);
			else
				outLen = session.sign(buffer, 0, bufOff, output, 0);
		}
		else
		{
			// OAEP always decrypts; otherwise a public key recovers data, matching
			// verifyRecoverInit.
			if (isPubKey && padding != OAEP)
				outLen = session.verifyRecover(
					buffer, 0, bufOff, output, 0);
			else
				outLen = session.decrypt(
					buffer, 0, bufOff, output, 0);
		}

		// Cleared so the next block starts from an empty buffer. The session stays open for it, until
		// the key changes.
		bufOff = 0;
		// For example, PKCS#1 decryption of a 20-byte message under a 1024-bit key returns 20, so
		// 20 of the 117 allocated bytes are copied out.
		if (outLen != output.length)
		{
			byte[] o = new byte[outLen];
			System.arraycopy(output, 0, o, 0, outLen);
			return o;
		}
		else
		{
			return output;
		}
	}

	// inherit doc
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException,
		BadPaddingException
	{
		if (inputLen != 0)
		{
			if (inputLen + bufOff > inputBlockSize)
				throw new RuntimeException("RSA cannot process multiple blocks.");
					
			System.arraycopy(input, inputOffset, buffer, bufOff, inputLen);
			bufOff += inputLen;
		}

		int outLen = 0;
		// The session writes straight into output at outputOffset, and its count is returned.
		if (opMode == Cipher.ENCRYPT_MODE)
		{
			if (isPubKey || padding == OAEP)
				outLen = session.encrypt(
					buffer, 0, bufOff,
					output, outputOffset);
			else
				outLen = session.sign(
					buffer, 0, bufOff,
					output, outputOffset);
		}
		else
		{
			if (isPubKey && padding != OAEP)
				outLen = session.verifyRecover(
					buffer, 0, bufOff,
					output, outputOffset);
			else
				outLen = session.decrypt(
					buffer, 0, bufOff,
					output, outputOffset);
		}

		bufOff = 0;
		return outLen;
	}

	protected void  cleanupSession()
	{
		// Only sessions opened here for token keys are closed and cleared, so engineInit sets
		// session to null itself for other keys.
		if (session != null && sessionKey != null && sessionKey.isTokenObject)
		{
			session.closeSession();
			session = null;
		}
	}

	// inherit doc
	protected byte[] engineGetIV()
	{
		return null;
	}

	// inherit doc
	protected void engineSetMode(String mode)
                    throws NoSuchAlgorithmException
    {
		// ECB is accepted and changes nothing.
		if (mode.equals("ECB"))
            return;
        
		throw new NoSuchAlgorithmException("RSA only supports ECB mode.");
	}

	// inherit doc
	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		// Names are compared exactly; the choice takes effect at the next init.
		if (padding.equals("NoPadding"))
		{
			this.padding = RAW;
		}
		else if (padding.equals("PKCS1Padding"))
		{
			this.padding = PKCS1;
		}
		else if (padding.equals("OAEP") || padding.equals("OAEPPadding"))
		{
			this.padding = OAEP;
		}
		else
		{
			throw new NoSuchPaddingException("unsupported mode.");
		}
	}

	// inherit doc
	protected final int engineGetOutputSize(int inputLen)
	{
		// Gives the fixed block size whatever inputLen is; before any init it is 0.
		return outputBlockSize;
	}

	// inherit doc
	protected final int engineGetBlockSize()
	{
		return inputBlockSize;
	}

	// inherit doc
	protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		// Modulus bit length, for example 2048 for a 2048-bit key, rather than the byte count used
		// elsewhere.
		if (key instanceof RSAPubKey)
			return ((RSAPubKey)key).getModulus().bitLength();
		else if (key instanceof RSAPrivKey)
			return ((RSAPrivKey)key).getModulus().bitLength();
		else if (key instanceof RSAPrivKeyCrt)
			return ((RSAPrivKeyCrt)key).getModulus().bitLength();
		else
		{
			if (key == null)
				throw new InvalidKeyException("Key is null");
					
			throw new InvalidKeyException(
				"Inappropriate Key (" + key.getClass().getName() + ").");
		}
	}
}
