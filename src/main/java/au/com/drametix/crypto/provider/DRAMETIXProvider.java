package au.com.drametix.crypto.provider;

import java.security.Provider;
import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.Slot;

/*
 * The DRAMETIX provider class.
 */
public class DRAMETIXProvider extends Provider {

	private static final long serialVersionUID = 1L;
	private static double PROVIDER_VERSION;
	private static final String INFO;

	private static final String DEFAULT_NAME = "DRAMETIX";
	private static final int DEFAULT_SLOT = 0;
	public static final int MAX_SLOT_NUMBER = 63;

	private static Object finalizeObject;

	static {
		// The specification version comes from the package manifest and feeds both the info text
		// and the numeric provider version.
		String version = Package.getPackage("au.com.drametix.crypto.provider").getSpecificationVersion();
		INFO = "DRAMETIX Security Provider v" + version + " SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, MD2 and MD5 message Digests, and Symmetric and Asymmetric Crypto algorithms.";

		// The specification version is expected as major.minor.build;
		// the provider version is major.minor.
		Pattern pat = Pattern.compile("([1-9]\\d*\\.\\d+)\\.(\\d+)");
		Matcher m = pat.matcher(String.valueOf(version));

		// For example "7.3.12" gives 7.3, while a two-part "7.3", a leading zero such as
		// "07.3.1" or no version at all (classes loaded without a manifest) does not match and
		// falls back to 7.0.
		if (m.matches()) { // Matched normal version number
			PROVIDER_VERSION = Double.parseDouble(m.group(1));
		} else { // Specification version is unknown.
			PROVIDER_VERSION = 7.0;
		}

		// Do this only once for all providers.
		Cryptoki.C_Initialize();

		// Attempt to finalise the Cryptoki library when this object becomes
		// unreachable, i.e. when the provider class is unloaded.
		finalizeObject = new Object() {
			// This runs only once the anonymous object is collected, which needs the static field
			// to become unreachable, so in practice only on class unload. Both this and the
			// shutdown hook call C_Finalize, so runtime exceptions are dropped to keep either path
			// from failing garbage collection or shutdown.
			protected void finalize() {
				try {
					Cryptoki.C_Finalize();
				} catch (RuntimeException ex) {
				}
			}
		};

		// Also finalise the Cryptoki library when the virtual machine
		// terminates normally.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					Cryptoki.C_Finalize();
				} catch (RuntimeException ex) {
				}
			}
		});
	}

	/*
	 * Default constructor.
	 */
	public DRAMETIXProvider() {
		// The default provider is named "DRAMETIX", whereas new DRAMETIXProvider(0) is named
		// "DRAMETIX.0". Both use slot 0 but are separate providers to the Security registry.
		this(DEFAULT_NAME, DEFAULT_SLOT);
	}

	/*
	 * Constructor to create provider object for an individual Cryptoki slot.
	 */
	public DRAMETIXProvider(int slot) {
		// The slot suffix keeps names unique, e.g. slot 3 gives "DRAMETIX.3". Security.addProvider
		// ignores a provider whose name is already installed.
		this(DEFAULT_NAME + "." + slot, slot);
	}

	/*
	 * Adds a CRYPTOKI provider to the security providers list for each slot on the device. If an
	 * application wants to use only some devices, this code can be modeled to add only desired
	 * providers.
	 * 
	 * <code>
	 * Security.addProvider(new DRAMETIXProvider(slot_num));
	 * </code>
	 */
	public static void addProviders() {
		Slot[] slots;
		int count;

		slots = Cryptoki.getSlotList(true);

		// Providers are appended after any already installed, in slot-list order, so they rank
		// below existing providers.
		for (count = 0; count < slots.length; count++)
			Security.addProvider(new DRAMETIXProvider(slots[count].getSlotID()));
	}

	/*
	 * Creates a new DRAMETIXProvider object for specifically configured for one Cryptoki device.
	 * There may be multiple devices connected to the host, so this is used to work with a single
	 * device only.
	 * 
	 * @param name the provider name.
	 * @param slot the Cryptoki device slot id to create provider for.
	 */
	protected DRAMETIXProvider(String name, int slot) {
		// The static initializer has already set PROVIDER_VERSION and INFO and called C_Initialize
		// before any constructor runs.
		super(name, PROVIDER_VERSION, INFO);

		Slot s = Cryptoki.getSlot(slot);
		String pkgname = "au.com.drametix.crypto.provider.";
		// Slot-specific classes live in a per-slot package, e.g. slot 2 gives
		// "au.com.drametix.crypto.provider.slot2.AES", and must exist for each slot used. Entries
		// built from pkgname instead are shared by all slots.
		String select_pkg = pkgname + "slot" + slot + ".";
		// The mechanism list is read once here. Every conditional registration below depends on
		// it, so a provider offers only what the token reported at construction time.
		int[] mech_list = s.getMechanismList();

		// These three services are registered whatever mechanisms the slot reports.
		put("KeyStore.CRYPTOKI", select_pkg + "CryptokiKeyStore");
		put("WrappingKeyStore.CRYPTOKI", select_pkg + "CryptokiKeyStore");
		put("SecureRandom.CRYPTOKI", select_pkg + "CryptokiRandom");

		// CAST128 key generation
		if (findMechanism(800, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.CAST128", select_pkg + "CAST");

			// Register MAC.
			put("Mac.CAST128", select_pkg + "CASTMac");

			// Register KeyGenerator.
			put("KeyGenerator.CAST128", select_pkg + "CASTKeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.CAST128", select_pkg + "CASTSecretKeyFactory");
		}

		// check algorithms we have defined:

		// DES
		if (findMechanism(Cryptoki.CKM_DES_KEY_GEN, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.DES", select_pkg + "DES");

			// Register MAC.
			put("Mac.DES", select_pkg + "DESMac");

			// Register KeyGenerator.
			put("KeyGenerator.DES", select_pkg + "DESKeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.DES", select_pkg + "DESSecretKeyFactory");
		}

		// three key T-DES
		if (findMechanism(Cryptoki.CKM_DES3_KEY_GEN, mech_list)) {
			put("Cipher.DESede", select_pkg + "DESede");
			put("Mac.DESede", select_pkg + "DESedeMac");
			put("Mac.DESedeX919", select_pkg + "DESedeX919Mac");
			put("KeyGenerator.DESede", select_pkg + "DESedeKeyGenerator");
			// The X9.19 key generator is the same class as the plain DESede one.
			put("KeyGenerator.DESedeX919", select_pkg + "DESedeKeyGenerator");
			put("SecretKeyFactory.DESede", select_pkg + "DESedeSecretKeyFactory");
		}

		// DH algorithms
		if (findMechanism(Cryptoki.CKM_DH_PKCS_KEY_PAIR_GEN, mech_list)) {
			// key pair generator
			put("KeyPairGenerator.DH", select_pkg + "DHKeyPairGenerator");
			// An alias value must exactly match a registered algorithm name, here "DH", or lookup
			// by the alias fails.
			put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");

			// key factory
			put("KeyFactory.DH", select_pkg + "DHKeyFactory");
			put("Alg.Alias.KeyFactory.DiffieHellman", "DH");

			// key derive
			put("KeyAgreement.DH", select_pkg + "DHKeyDerive");
			put("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
		}

		// IDEA
		if (findMechanism(Cryptoki.CKM_IDEA_KEY_GEN, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.IDEA", select_pkg + "IDEA");

			// Register MAC.
			put("Mac.IDEA", select_pkg + "IDEAMac");

			// Register KeyGenerator.
			put("KeyGenerator.IDEA", select_pkg + "IDEAKeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.IDEA", select_pkg + "IDEASecretKeyFactory");
		}

		// AES
		if (findMechanism(Cryptoki.CKM_AES_KEY_GEN, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.AES", select_pkg + "AES");

			// Register MAC.
			put("Mac.AES", select_pkg + "AESMac");

			// Register KeyGenerator.
			put("KeyGenerator.AES", select_pkg + "AESKeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.AES", select_pkg + "AESSecretKeyFactory");
		}

		// RIPEMD128
		if (findMechanism(Cryptoki.CKM_RIPEMD128, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.RIPEMD128", select_pkg + "RIPEMD128");
		}

		// RIPEMD160
		if (findMechanism(Cryptoki.CKM_RIPEMD160, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.RIPEMD160", select_pkg + "RIPEMD160");
		}

		// RIPEMD128 with RSA signature
		if (findMechanism(Cryptoki.CKM_RIPEMD128_RSA_PKCS, mech_list)) {
			// Register Signature factory.
			put("Signature.RIPEMD128withRSA", pkgname + "RMD128withRSA");
			put("Alg.Alias.Signature.RIPEMD-128/RSA", "RIPEMD128withRSA");
		}

		// RIPEMD160 with RSA signature
		if (findMechanism(Cryptoki.CKM_RIPEMD160_RSA_PKCS, mech_list)) {
			// Register Signature factory.
			put("Signature.RIPEMD160withRSA", pkgname + "RMD160withRSA");
			put("Alg.Alias.Signature.RIPEMD-160/RSA", "RIPEMD160withRSA");
		}

		// RC2
		if (findMechanism(Cryptoki.CKM_RC2_KEY_GEN, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.RC2", select_pkg + "RC2");

			// Register MAC.
			put("Mac.RC2", select_pkg + "RC2Mac");

			// Register KeyGenerator.
			put("KeyGenerator.RC2", select_pkg + "RC2KeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.RC2", select_pkg + "RC2SecretKeyFactory");
		}

		// RC4
		if (findMechanism(Cryptoki.CKM_RC4_KEY_GEN, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.RC4", select_pkg + "RC4");

			// Register MAC.
			put("Mac.RC4", select_pkg + "RC4Mac");

			// Register KeyGenerator.
			put("KeyGenerator.RC4", select_pkg + "RC4KeyGenerator");

			// Register KeyFactory.
			put("SecretKeyFactory.RC4", select_pkg + "RC4SecretKeyFactory");
		}

		// The RSA cipher, key classes and all SHA-based signatures depend only on this check, not
		// on the slot reporting the matching digest or signature mechanisms.
		if (findMechanism(Cryptoki.CKM_RSA_X9_31_KEY_PAIR_GEN, mech_list) || findMechanism(Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN, mech_list)) {
			// RSA
			put("Cipher.RSA", pkgname + "RSA");

			// key pair generator
			put("KeyPairGenerator.RSA", select_pkg + "RSAKeyPairGenerator");

			// key factory
			put("KeyFactory.RSA", select_pkg + "RSAKeyFactory");

			// sign & verify
			put("Signature.SHA1withRSA", pkgname + "SHA1withRSA");
			put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");

			put("Signature.SHA224withRSA", pkgname + "SHA224withRSA");
			put("Alg.Alias.Signature.SHA-224/RSA", "SHA224withRSA");
			put("Alg.Alias.Signature.SHA224/RSA", "SHA224withRSA");

			put("Signature.SHA256withRSA", pkgname + "SHA256withRSA");
			put("Alg.Alias.Signature.SHA-256/RSA", "SHA256withRSA");
			put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");

			put("Signature.SHA384withRSA", pkgname + "SHA384withRSA");
			put("Alg.Alias.Signature.SHA-384/RSA", "SHA384withRSA");
			put("Alg.Alias.Signature.SHA384/RSA", "SHA384withRSA");

			put("Signature.SHA512withRSA", pkgname + "SHA512withRSA");
			put("Alg.Alias.Signature.SHA-512/RSA", "SHA512withRSA");
			put("Alg.Alias.Signature.SHA512/RSA", "SHA512withRSA");

			// The MD2 and MD5 signature entries each hinge on their own mechanism.
			if (findMechanism(Cryptoki.CKM_MD2_RSA_PKCS, mech_list)) {
				put("Signature.MD2withRSA", pkgname + "MD2withRSA");
				put("Alg.Alias.Signature.MD2/RSA", "MD2withRSA");
			}
			if (findMechanism(Cryptoki.CKM_MD5_RSA_PKCS, mech_list)) {
				put("Signature.MD5withRSA", pkgname + "MD5withRSA");
				put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
			}

			// PKCS#1 signature
			put("Signature.PKCS#1RSA", pkgname + "RSAPKCSSignature");

			// X.509 signature
			put("Signature.X.509RSA", pkgname + "RSAX509Signature");
		}

		// DSA
		if (findMechanism(Cryptoki.CKM_DSA_KEY_PAIR_GEN, mech_list)) {
			// key pair generator
			put("KeyPairGenerator.DSA", select_pkg + "DSAKeyPairGenerator");

			// key factory
			put("KeyFactory.DSA", select_pkg + "DSAKeyFactory");

			// Sign & verify using SHA1
			put("Signature.SHA1withDSA", pkgname + "DSA");
			put("Signature.DSARaw", pkgname + "DSARaw");
			put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
			put("Alg.Alias.Signature.DSA", "SHA1withDSA");
		}

		// pbe
		if (findMechanism(Cryptoki.CKM_PBE_MD2_DES_CBC, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.PBEWithMD2AndDES", select_pkg + "PBEWithMD2AndDES");

			// Register KeyFactory.
			// The "PBE" entry is the generic "get all" to allow SecretkeyFactory.getInstance("PBE")
			// to return a secret key factory that handles any PBE key.
			put("SecretKeyFactory.PBEWithMD2AndDES", pkgname + "PBESecretKeyFactory");
			// Every PBE block puts this same key with the same class, so later puts replace it
			// with an identical value and any one PBE mechanism is enough to register it.
			put("SecretKeyFactory.PBE", pkgname + "PBESecretKeyFactory");
			put("Alg.Alias.SecretKeyFactory.PBEWithMD2AndDES", "PBE");
		}

		if (findMechanism(Cryptoki.CKM_PBE_MD5_DES_CBC, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.PBEWithMD5AndDES", select_pkg + "PBEWithMD5AndDES");

			// Register KeyFactory.
			// The "PBE" entry is the generic "get all" to allow SecretkeyFactory.getInstance("PBE")
			// to return a secret key factory that handles any PBE key.
			put("SecretKeyFactory.PBEWithMD5AndDES", pkgname + "PBESecretKeyFactory");
			put("SecretKeyFactory.PBE", pkgname + "PBESecretKeyFactory");
			put("Alg.Alias.SecretKeyFactory.PBEWithMD5AndDES", "PBE");
		}

		if (findMechanism(Cryptoki.CKM_PBE_SHA1_DES3_EDE_CBC, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.PBEWithSHA1AndTripleDES", select_pkg + "PBEWithSHA1AndTripleDES");

			// Register KeyFactory.
			// The "PBE" entry is the generic "get all" to allow SecretkeyFactory.getInstance("PBE")
			// to return a secret key factory that handles any PBE key.
			put("SecretKeyFactory.PBEWithSHA1AndTripleDES", pkgname + "PBESecretKeyFactory");
			put("SecretKeyFactory.PBE", pkgname + "PBESecretKeyFactory");
			put("Alg.Alias.SecretKeyFactory.PBEWithSHA1AndTripleDES", "PBE");
		}

		// PBE with MD5 and CAST128
		if (findMechanism(932, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.PBEWithMD5AndCAST", select_pkg + "PBEWithMD5AndCAST");

			// Register KeyFactory.
			// The "PBE" entry is the generic "get all" to allow SecretkeyFactory.getInstance("PBE")
			// to return a secret key factory that handles any PBE key.
			put("SecretKeyFactory.PBEWithMD5AndCAST", pkgname + "PBESecretKeyFactory");
			put("SecretKeyFactory.PBE", pkgname + "PBESecretKeyFactory");
			put("Alg.Alias.SecretKeyFactory.PBEWithMD5AndCAST", "PBE");
		}

		if (findMechanism(Cryptoki.CKM_PBE_SHA1_CAST_128_CBC, mech_list)) {
			// Register cipher factory classes.
			put("Cipher.PBEWithSHA1AndCAST", select_pkg + "PBEWithSHA1AndCAST");

			// Register KeyFactory.
			// The "PBE" entry is the generic "get all" to allow SecretkeyFactory.getInstance("PBE")
			// to return a secret key factory that handles any PBE key.
			put("SecretKeyFactory.PBEWithSHA1AndCAST", pkgname + "PBESecretKeyFactory");
			put("SecretKeyFactory.PBE", pkgname + "PBESecretKeyFactory");
			put("Alg.Alias.SecretKeyFactory.PBEWithSHA1AndCAST", "PBE");
		}

		if (findMechanism(Cryptoki.CKM_XOR_BASE_AND_DATA, mech_list)) {
			// key derive
			put("KeyAgreement.XorBaseAndKey", select_pkg + "XorKeyDerive");
		}

		// MD2 message digest support
		if (findMechanism(Cryptoki.CKM_MD2, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.MD2", select_pkg + "MD2");
		}

		// MD5 message digest support
		if (findMechanism(Cryptoki.CKM_MD5, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.MD5", select_pkg + "MD5");
		}

		// Secure Hash Algorithm (SHA-1) digest.
		if (findMechanism(Cryptoki.CKM_SHA_1, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.SHA-1", select_pkg + "SHA1");
			// These aliases let getInstance accept "SHA1" or "SHA" and resolve both to the SHA-1
			// entry.
			put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
			put("Alg.Alias.MessageDigest.SHA", "SHA-1");
		}

		// Secure Hash Algorithm (SHA-224) digest.
		if (findMechanism(Cryptoki.CKM_SHA224, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.SHA-224", select_pkg + "SHA224");
			put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
		}

		// Secure Hash Algorithm (SHA-256) digest.
		if (findMechanism(Cryptoki.CKM_SHA256, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.SHA-256", select_pkg + "SHA256");
			put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
		}

		// Secure Hash Algorithm (SHA-384) digest.
		if (findMechanism(Cryptoki.CKM_SHA384, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.SHA-384", select_pkg + "SHA384");
			put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
		}

		// Secure Hash Algorithm (SHA-512) digest.
		if (findMechanism(Cryptoki.CKM_SHA512, mech_list)) {
			// Register MessageDigest factory.
			put("MessageDigest.SHA-512", select_pkg + "SHA512");
			put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
		}

		// HMAC
		if (findMechanism(Cryptoki.CKM_GENERIC_SECRET_KEY_GEN, mech_list)) {
			// Key generation depends on the generic secret mechanism, whichever HMAC mechanisms
			// are present.
			put("KeyGenerator.HMAC", select_pkg + "HmacKeyGenerator");
		}

		if (findMechanism(Cryptoki.CKM_MD2_HMAC, mech_list)) {
			put("Mac.HmacMD2", select_pkg + "MD2HMac");
			put("Alg.Alias.Mac.HMAC-MD2", "HmacMD2");
			put("Alg.Alias.Mac.HMAC/MD2", "HmacMD2");
		}

		if (findMechanism(Cryptoki.CKM_MD5_HMAC, mech_list)) {
			put("Mac.HmacMD5", select_pkg + "MD5HMac");
			put("Alg.Alias.Mac.HMAC-MD5", "HmacMD5");
			put("Alg.Alias.Mac.HMAC/MD5", "HmacMD5");
		}

		if (findMechanism(Cryptoki.CKM_SHA_1_HMAC, mech_list)) {
			put("Mac.HmacSHA1", select_pkg + "SHA1HMac");
			put("Alg.Alias.Mac.HMAC-SHA1", "HmacSHA1");
			put("Alg.Alias.Mac.HMAC/SHA1", "HmacSHA1");
		}

		if (findMechanism(Cryptoki.CKM_SHA224_HMAC, mech_list)) {
			put("Mac.HmacSHA224", select_pkg + "SHA224HMac");
			put("Alg.Alias.Mac.HMAC-SHA224", "HmacSHA224");
			put("Alg.Alias.Mac.HMAC/SHA224", "HmacSHA224");
		}

		if (findMechanism(Cryptoki.CKM_SHA256_HMAC, mech_list)) {
			put("Mac.HmacSHA256", select_pkg + "SHA256HMac");
			put("Alg.Alias.Mac.HMAC-SHA256", "HmacSHA256");
			put("Alg.Alias.Mac.HMAC/SHA256", "HmacSHA256");
		}

		if (findMechanism(Cryptoki.CKM_SHA384_HMAC, mech_list)) {
			put("Mac.HmacSHA384", select_pkg + "SHA384HMac");
			put("Alg.Alias.Mac.HMAC-SHA384", "HmacSHA384");
			put("Alg.Alias.Mac.HMAC/SHA384", "HmacSHA384");
		}

		if (findMechanism(Cryptoki.CKM_SHA512_HMAC, mech_list)) {
			put("Mac.HmacSHA512", select_pkg + "SHA512HMac");
			put("Alg.Alias.Mac.HMAC-SHA512", "HmacSHA512");
			put("Alg.Alias.Mac.HMAC/SHA512", "HmacSHA512");
		}

		// Only register an HMAC secret key factory if any HMAC mechanism is present.
		if (findMechanism(Cryptoki.CKM_SHA_1_HMAC, mech_list) || findMechanism(Cryptoki.CKM_SHA224_HMAC, mech_list) || findMechanism(Cryptoki.CKM_SHA256_HMAC, mech_list)
				|| findMechanism(Cryptoki.CKM_SHA384_HMAC, mech_list) || findMechanism(Cryptoki.CKM_SHA512_HMAC, mech_list) || findMechanism(Cryptoki.CKM_MD5_HMAC, mech_list)
				|| findMechanism(Cryptoki.CKM_MD2_HMAC, mech_list)) {
			// This condition repeats the seven HMAC checks above. An HMAC variant added there must
			// be added here too, or the factory may go unregistered on slots that have only that
			// variant.
			put("SecretKeyFactory.HMAC", select_pkg + "HmacSecretKeyFactory");
		}
	}

	/*
	 * Returns a string representation of algorithm when given
	 * a provided CKK_ first argument.
	 *
	 * @param algid A CKK_ algorithm type (of type CK_KEY_TYPE).
	 * @return A JCA recognised algorithm name, or <unknown> if not recognised.
	 */
	protected static String algNameFromCryptokiKeyType(int algid) {
		// This never returns null; unrecognised types give "<unknown>". Two-key and three-key DES
		// both map to "DESede", and generic secret maps to "HMAC" to match the HMAC services
		// registered above.
		String alg = null;

		switch (algid) {
		case Cryptoki.CKK_RSA:
			alg = "RSA";
			break;
		case Cryptoki.CKK_DSA:
			alg = "DSA";
			break;
		case Cryptoki.CKK_DH:
			alg = "DH";
			break;
		case Cryptoki.CKK_RC2:
			alg = "RC2";
			break;
		case Cryptoki.CKK_RC4:
			alg = "RC4";
			break;
		case Cryptoki.CKK_DES:
			alg = "DES";
			break;
		case Cryptoki.CKK_DES2: // fall through
		case Cryptoki.CKK_DES3:
			alg = "DESede";
			break;
		case 24: // CAST128
			alg = "CAST";
			break;
		case Cryptoki.CKK_IDEA:
			alg = "IDEA";
			break;
		case Cryptoki.CKK_AES:
			alg = "AES";
			break;
		case Cryptoki.CKK_GENERIC_SECRET:
			alg = "HMAC";
			break;
		default:
			alg = "<unknown>";
			break;
		}

		return alg;
	}

	/*
	 * Returns whether a particular mechanism is in a list of values.
	 *
	 * @param mechID The mechanism requested.
	 * @param mList The list of mechanisms.
	 * @return true if the mechanism exists, false otherwise.
	 */
	private static boolean findMechanism(int mechID, int[] mList) {
		int count;

		// This is a linear scan, run once per check. An empty list matches nothing, leaving only
		// the three entries registered unconditionally.
		for (count = 0; count < mList.length; count++)
			if (mList[count] == mechID) {
				return true;
			}

		return false;
	}
}
