/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import jprov.cryptoki.param.PKCSOAEPParam;

/*
 * A session on the token. The crypto is done by the JDK's providers, always asked for by name, so
 * that a call never comes back to a provider installed over this binding.
 */
public class Session {

	private static final String ENCRYPT = "encrypt";
	private static final String DECRYPT = "decrypt";
	private static final String SIGN = "sign";
	private static final String VERIFY = "verify";
	private static final String VERIFY_RECOVER = "verifyRecover";
	private static final String DIGEST = "digest";

	private static final int MODULUS_BITS = 0x121;

	private final Slot slot;
	private boolean closed;
	/*
	 * The session objects, which go when the session closes.
	 */
	private final List<Map<Integer, Object>> objects = new ArrayList<>();
	/*
	 * The operation each xxxInit begins, by kind: it stays set until the next xxxInit of that kind,
	 * so single-part calls can repeat.
	 */
	private final Map<String, Object> operations = new HashMap<>();
	private Iterator<Map<Integer, Object>> found;

	Session(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		check();
		return slot;
	}

	public void closeSession() {
		check();
		for (Map<Integer, Object> object : objects)
			object.clear();
		objects.clear();
		operations.clear();
		closed = true;
	}

	public CryptokiObject createObject(Attribute[] template) {
		check();
		return store(put(new HashMap<Integer, Object>(), template));
	}

	/*
	 * Copies an object, with the template's attributes over its own; CKA_TOKEN true makes a token
	 * object.
	 */
	public CryptokiObject copyObject(CryptokiObject object, Attribute[] template) {
		return store(put(new HashMap<Integer, Object>(attributes(object)), template));
	}

	public void destroyObject(CryptokiObject object) {
		Map<Integer, Object> destroyed = attributes(object);

		slot.tokenObjects.removeIf(o -> o == destroyed);
		objects.removeIf(o -> o == destroyed);
		destroyed.clear();
	}

	/*
	 * Starts a search of the token objects and this session's objects for those that hold every
	 * attribute of the template.
	 */
	public void findObjectsInit(Attribute[] template) {
		check();
		List<Map<Integer, Object>> matches = new ArrayList<>();
		List<Map<Integer, Object>> all = new ArrayList<>(slot.tokenObjects);

		all.addAll(objects);
		for (Map<Integer, Object> object : all) {
			boolean match = true;

			for (Attribute attribute : template)
				match &= Objects.deepEquals(object.get(attribute.type), attribute.getValue());
			if (match)
				matches.add(object);
		}
		found = matches.iterator();
	}

	/*
	 * Returns up to maxCount more objects of the search; none once it is done.
	 */
	public CryptokiObject[] findObjects(int maxCount) {
		check();
		if (found == null)
			throw Cryptoki.error("CKR_OPERATION_NOT_INITIALIZED");

		List<CryptokiObject> result = new ArrayList<>();
		while (result.size() < maxCount && found.hasNext())
			result.add(new CryptokiObject(this, found.next()));

		return result.toArray(new CryptokiObject[result.size()]);
	}

	public void findObjectsFinal() {
		check();
		found = null;
	}

	/*
	 * RSA key pair generation. The public template gives the modulus bits and public exponent;
	 * X9.31 takes 1024 bits and more, in steps of 256.
	 */
	public CryptokiObject[] generateKeyPair(Mechanism mechanism, Attribute[] publicTemplate, Attribute[] privateTemplate) {
		check();
		Map<Integer, Object> pub = put(new HashMap<Integer, Object>(), publicTemplate);
		Map<Integer, Object> priv = put(new HashMap<Integer, Object>(), privateTemplate);
		int bits = ((Number) pub.get(MODULUS_BITS)).intValue();
		Object exponent = pub.get(Attribute.PUBLIC_EXPONENT);

		if (mechanism.mechanism == Cryptoki.CKM_RSA_X9_31_KEY_PAIR_GEN) {
			if (bits < 1024 || bits % 256 != 0)
				throw Cryptoki.error("CKR_KEY_SIZE_RANGE");
		} else if (mechanism.mechanism != Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN) {
			throw Cryptoki.error("CKR_MECHANISM_INVALID");
		}

		KeyPair pair;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			generator.initialize(new RSAKeyGenParameterSpec(bits,
					exponent instanceof byte[] ? new BigInteger(1, (byte[]) exponent) : (BigInteger) exponent), slot.random);
			pair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_KEY_SIZE_RANGE");
		}

		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		priv.put(Attribute.CLASS, Cryptoki.CKO_PRIVATE_KEY);
		priv.put(Attribute.KEY_TYPE, Cryptoki.CKK_RSA);
		priv.put(Attribute.MODULUS, k.getModulus());
		priv.put(Attribute.PUBLIC_EXPONENT, k.getPublicExponent());
		priv.put(Attribute.PRIVATE_EXPONENT, k.getPrivateExponent());
		priv.put(Attribute.PRIME_1, k.getPrimeP());
		priv.put(Attribute.PRIME_2, k.getPrimeQ());
		priv.put(Attribute.EXPONENT_1, k.getPrimeExponentP());
		priv.put(Attribute.EXPONENT_2, k.getPrimeExponentQ());
		priv.put(Attribute.COEFFICIENT, k.getCrtCoefficient());

		return new CryptokiObject[] { store(putPublic(pub, (RSAPublicKey) pair.getPublic())), store(priv) };
	}

	/*
	 * Wraps a public key to its X.509 encoding, the one mechanism wrapping is done with. With a null
	 * buffer it gives the length only.
	 */
	public int wrapKey(Mechanism mechanism, CryptokiObject wrappingKey, CryptokiObject key, byte[] wrapped, int offset) {
		if (mechanism.mechanism != Slot.X509_PUBLIC_KEY)
			throw Cryptoki.error("CKR_MECHANISM_INVALID");

		Key k = jdkKey(key);
		if (!(k instanceof PublicKey))
			throw Cryptoki.error("CKR_KEY_NOT_WRAPPABLE");

		return copyOut(k.getEncoded(), wrapped, offset);
	}

	/*
	 * Makes a session object of an RSA public key from its X.509 encoding.
	 */
	public CryptokiObject unwrapKey(Mechanism mechanism, CryptokiObject unwrappingKey, byte[] wrapped, int offset, int length,
			Attribute[] template) {
		check();
		if (mechanism.mechanism != Slot.X509_PUBLIC_KEY)
			throw Cryptoki.error("CKR_MECHANISM_INVALID");

		PublicKey k;
		try {
			k = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
					new X509EncodedKeySpec(Arrays.copyOfRange(wrapped, offset, offset + length)));
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_WRAPPED_KEY_INVALID");
		}

		return store(put(putPublic(new HashMap<Integer, Object>(), (RSAPublicKey) k), template));
	}

	public void encryptInit(Mechanism mechanism, CryptokiObject key) {
		operations.put(ENCRYPT, cipher(Cipher.ENCRYPT_MODE, mechanism, key));
	}

	public int encrypt(byte[] data, int offset, int length, byte[] encrypted, int encryptedOffset) {
		return copyOut(finish(ENCRYPT, data, offset, length), encrypted, encryptedOffset);
	}

	public void decryptInit(Mechanism mechanism, CryptokiObject key) {
		operations.put(DECRYPT, cipher(Cipher.DECRYPT_MODE, mechanism, key));
	}

	public int decrypt(byte[] encrypted, int offset, int length, byte[] data, int dataOffset) {
		return copyOut(finish(DECRYPT, encrypted, offset, length), data, dataOffset);
	}

	/*
	 * Hash-and-sign mechanisms take the data in parts; PKCS#1 and raw RSA take it in one call.
	 */
	public void signInit(Mechanism mechanism, CryptokiObject key) {
		operations.put(SIGN, signatureAlgorithm(mechanism) != null ? signature(mechanism, key, true)
				: cipher(Cipher.ENCRYPT_MODE, mechanism, key));
	}

	public int sign(byte[] data, int offset, int length, byte[] signature, int signatureOffset) {
		return copyOut(finish(SIGN, data, offset, length), signature, signatureOffset);
	}

	public void signUpdate(byte[] data, int offset, int length) {
		update(SIGN, data, offset, length);
	}

	public int signFinal(byte[] signature, int offset) {
		return copyOut(finish(SIGN, new byte[0], 0, 0), signature, offset);
	}

	public void verifyInit(Mechanism mechanism, CryptokiObject key) {
		operations.put(VERIFY, signatureAlgorithm(mechanism) != null ? signature(mechanism, key, false)
				: cipher(Cipher.DECRYPT_MODE, mechanism, key));
	}

	/*
	 * Returns false for a wrong signature (CKR_SIGNATURE_INVALID).
	 */
	public boolean verify(byte[] data, int offset, int length, byte[] signature, int signatureOffset, int signatureLength) {
		Object operation = operation(VERIFY, Object.class);

		if (operation instanceof Signature) {
			update(VERIFY, data, offset, length);
			return verifyFinal(signature, signatureOffset, signatureLength);
		}

		byte[] recovered;
		try {
			recovered = ((Cipher) operation).doFinal(signature, signatureOffset, signatureLength);
		} catch (GeneralSecurityException e) {
			return false;
		}

		// Raw RSA recovers the data left-padded with zeros to the modulus length.
		byte[] expected = Arrays.copyOfRange(data, offset, offset + length);
		if (((Cipher) operation).getAlgorithm().endsWith("NoPadding") && length < recovered.length) {
			expected = new byte[recovered.length];
			System.arraycopy(data, offset, expected, recovered.length - length, length);
		}

		return Arrays.equals(recovered, expected);
	}

	public void verifyUpdate(byte[] data, int offset, int length) {
		update(VERIFY, data, offset, length);
	}

	public boolean verifyFinal(byte[] signature, int offset, int length) {
		try {
			return operation(VERIFY, Signature.class).verify(signature, offset, length);
		} catch (SignatureException e) {
			return false;
		}
	}

	public void verifyRecoverInit(Mechanism mechanism, CryptokiObject key) {
		operations.put(VERIFY_RECOVER, cipher(Cipher.DECRYPT_MODE, mechanism, key));
	}

	public int verifyRecover(byte[] signature, int offset, int length, byte[] data, int dataOffset) {
		return copyOut(finish(VERIFY_RECOVER, signature, offset, length), data, dataOffset);
	}

	public void digestInit(Mechanism mechanism) {
		check();
		if (mechanism.mechanism != Cryptoki.CKM_SHA_1)
			throw Cryptoki.error("CKR_MECHANISM_INVALID");

		try {
			operations.put(DIGEST, MessageDigest.getInstance("SHA-1", "SUN"));
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_GENERAL_ERROR");
		}
	}

	public void digestUpdate(byte[] data, int offset, int length) {
		update(DIGEST, data, offset, length);
	}

	public int digestFinal(byte[] digest, int offset) {
		return copyOut(finish(DIGEST, new byte[0], 0, 0), digest, offset);
	}

	public void generateRandom(byte[] random) {
		check();
		slot.random.nextBytes(random);
	}

	public void seedRandom(byte[] seed) {
		check();
		slot.random.setSeed(seed);
	}

	/*
	 * The attributes of a live object, used through this open session.
	 */
	Map<Integer, Object> attributes(CryptokiObject object) {
		check();
		if (object.attributes.isEmpty())
			throw Cryptoki.error("CKR_OBJECT_HANDLE_INVALID");

		return object.attributes;
	}

	private void check() {
		if (closed)
			throw Cryptoki.error("CKR_SESSION_CLOSED");
	}

	private static Map<Integer, Object> put(Map<Integer, Object> object, Attribute[] template) {
		if (template != null)
			for (Attribute attribute : template)
				object.put(attribute.type, attribute.getValue());

		return object;
	}

	private static Map<Integer, Object> putPublic(Map<Integer, Object> object, RSAPublicKey key) {
		object.put(Attribute.CLASS, Cryptoki.CKO_PUBLIC_KEY);
		object.put(Attribute.KEY_TYPE, Cryptoki.CKK_RSA);
		object.put(Attribute.MODULUS, key.getModulus());
		object.put(Attribute.PUBLIC_EXPONENT, key.getPublicExponent());
		return object;
	}

	private CryptokiObject store(Map<Integer, Object> object) {
		if (Boolean.TRUE.equals(object.get(Attribute.TOKEN)))
			slot.tokenObjects.add(object);
		else
			objects.add(object);

		return new CryptokiObject(this, object);
	}

	private static int copyOut(byte[] result, byte[] out, int offset) {
		// The engine has already run to the end before this length query, so a null buffer after
		// signUpdate or digestUpdate uses up the gathered data, and a second call with a buffer
		// works on no data. In PKCS#11 a length query leaves the operation active with its data.
		if (out == null)
			return result.length;
		if (out.length - offset < result.length)
			throw Cryptoki.error("CKR_BUFFER_TOO_SMALL");

		System.arraycopy(result, 0, out, offset, result.length);
		return result.length;
	}

	/*
	 * The JDK key for an RSA key object, its sensitive components included.
	 */
	private Key jdkKey(CryptokiObject object) {
		Map<Integer, Object> a = attributes(object);
		BigInteger modulus = (BigInteger) a.get(Attribute.MODULUS);

		if (!Integer.valueOf(Cryptoki.CKK_RSA).equals(a.get(Attribute.KEY_TYPE)))
			throw Cryptoki.error("CKR_KEY_TYPE_INCONSISTENT");

		try {
			KeyFactory factory = KeyFactory.getInstance("RSA", "SunRsaSign");

			if (Integer.valueOf(Cryptoki.CKO_PUBLIC_KEY).equals(a.get(Attribute.CLASS)))
				return factory.generatePublic(new RSAPublicKeySpec(modulus, (BigInteger) a.get(Attribute.PUBLIC_EXPONENT)));
			if (a.get(Attribute.PRIME_1) == null)
				return factory.generatePrivate(new RSAPrivateKeySpec(modulus, (BigInteger) a.get(Attribute.PRIVATE_EXPONENT)));

			return factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, (BigInteger) a.get(Attribute.PUBLIC_EXPONENT),
					(BigInteger) a.get(Attribute.PRIVATE_EXPONENT), (BigInteger) a.get(Attribute.PRIME_1),
					(BigInteger) a.get(Attribute.PRIME_2), (BigInteger) a.get(Attribute.EXPONENT_1),
					(BigInteger) a.get(Attribute.EXPONENT_2), (BigInteger) a.get(Attribute.COEFFICIENT)));
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_KEY_TYPE_INCONSISTENT");
		}
	}

	/*
	 * PKCS#1 v1.5, raw RSA and OAEP. With a private key, ENCRYPT_MODE signs and with a public key
	 * DECRYPT_MODE recovers, as the JDK's cipher does.
	 */
	private Cipher cipher(int mode, Mechanism mechanism, CryptokiObject key) {
		String transformation;
		AlgorithmParameterSpec params = null;

		switch (mechanism.mechanism) {
		case Cryptoki.CKM_RSA_PKCS:
			transformation = "RSA/ECB/PKCS1Padding";
			break;
		case Cryptoki.CKM_RSA_X_509:
			transformation = "RSA/ECB/NoPadding";
			break;
		case Cryptoki.CKM_RSA_PKCS_OAEP:
			transformation = "RSA/ECB/OAEPPadding";
			if (!(mechanism.parameter instanceof PKCSOAEPParam))
				throw Cryptoki.error("CKR_MECHANISM_PARAM_INVALID");
			params = ((PKCSOAEPParam) mechanism.parameter).getParameterSpec();
			break;
		default:
			throw Cryptoki.error("CKR_MECHANISM_INVALID");
		}

		try {
			Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
			cipher.init(mode, jdkKey(key), params, slot.random);
			return cipher;
		} catch (InvalidKeyException e) {
			throw Cryptoki.error("CKR_KEY_TYPE_INCONSISTENT");
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_MECHANISM_PARAM_INVALID");
		}
	}

	private static String signatureAlgorithm(Mechanism mechanism) {
		switch (mechanism.mechanism) {
		case Cryptoki.CKM_SHA1_RSA_PKCS:
			return "SHA1withRSA";
		case Cryptoki.CKM_SHA224_RSA_PKCS:
			return "SHA224withRSA";
		case Cryptoki.CKM_SHA256_RSA_PKCS:
			return "SHA256withRSA";
		case Cryptoki.CKM_SHA384_RSA_PKCS:
			return "SHA384withRSA";
		case Cryptoki.CKM_SHA512_RSA_PKCS:
			return "SHA512withRSA";
		default:
			return null;
		}
	}

	private Signature signature(Mechanism mechanism, CryptokiObject key, boolean sign) {
		Key k = jdkKey(key);

		try {
			Signature signature = Signature.getInstance(signatureAlgorithm(mechanism), "SunRsaSign");

			if (sign && k instanceof PrivateKey)
				signature.initSign((PrivateKey) k, slot.random);
			else if (!sign && k instanceof PublicKey)
				signature.initVerify((PublicKey) k);
			else
				throw Cryptoki.error("CKR_KEY_TYPE_INCONSISTENT");

			return signature;
		} catch (GeneralSecurityException e) {
			throw Cryptoki.error("CKR_KEY_TYPE_INCONSISTENT");
		}
	}

	private <T> T operation(String kind, Class<T> type) {
		check();
		Object operation = operations.get(kind);

		if (!type.isInstance(operation))
			throw Cryptoki.error("CKR_OPERATION_NOT_INITIALIZED");

		return type.cast(operation);
	}

	private void update(String kind, byte[] data, int offset, int length) {
		Object operation = operation(kind, Object.class);

		try {
			if (operation instanceof Signature)
				((Signature) operation).update(data, offset, length);
			else if (operation instanceof MessageDigest)
				((MessageDigest) operation).update(data, offset, length);
			else
				throw Cryptoki.error("CKR_FUNCTION_NOT_SUPPORTED");
		} catch (SignatureException e) {
			throw Cryptoki.error("CKR_FUNCTION_FAILED");
		}
	}

	/*
	 * Ends one run of the operation; the JDK's engine is then ready for the next.
	 */
	private byte[] finish(String kind, byte[] data, int offset, int length) {
		// In PKCS#11 a successful C_Encrypt, C_Decrypt, C_Sign, C_SignFinal or C_DigestFinal ends
		// the active operation. In this stub the engine stays in operations, so the same call can
		// be made again without a new xxxInit.
		Object operation = operation(kind, Object.class);

		try {
			if (operation instanceof Cipher)
				return ((Cipher) operation).doFinal(data, offset, length);

			update(kind, data, offset, length);
			if (operation instanceof Signature)
				return ((Signature) operation).sign();

			return ((MessageDigest) operation).digest();
		} catch (IllegalBlockSizeException e) {
			throw Cryptoki.error("CKR_DATA_LEN_RANGE");
		} catch (BadPaddingException e) {
			throw Cryptoki.error("CKR_ENCRYPTED_DATA_INVALID");
		} catch (SignatureException e) {
			throw Cryptoki.error("CKR_FUNCTION_FAILED");
		}
	}
}
