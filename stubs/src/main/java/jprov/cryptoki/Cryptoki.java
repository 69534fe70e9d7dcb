/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

/*
 * Library entry points and the PKCS#11 constants the provider uses.
 */
public class Cryptoki {

	public static final int CKO_CERTIFICATE = 1;
	public static final int CKO_PUBLIC_KEY = 2;
	public static final int CKO_PRIVATE_KEY = 3;

	public static final int CKK_RSA = 0;
	public static final int CKK_DSA = 1;
	public static final int CKK_DH = 2;
	public static final int CKK_GENERIC_SECRET = 0x10;
	public static final int CKK_RC2 = 0x11;
	public static final int CKK_RC4 = 0x12;
	public static final int CKK_DES = 0x13;
	public static final int CKK_DES2 = 0x14;
	public static final int CKK_DES3 = 0x15;
	public static final int CKK_IDEA = 0x1A;
	public static final int CKK_AES = 0x1F;

	public static final int CKM_RSA_PKCS_KEY_PAIR_GEN = 0;
	public static final int CKM_RSA_PKCS = 1;
	public static final int CKM_RSA_X_509 = 3;
	public static final int CKM_MD2_RSA_PKCS = 4;
	public static final int CKM_MD5_RSA_PKCS = 5;
	public static final int CKM_SHA1_RSA_PKCS = 6;
	public static final int CKM_RIPEMD128_RSA_PKCS = 7;
	public static final int CKM_RIPEMD160_RSA_PKCS = 8;
	public static final int CKM_RSA_PKCS_OAEP = 9;
	public static final int CKM_RSA_X9_31_KEY_PAIR_GEN = 0x0A;
	public static final int CKM_DSA_KEY_PAIR_GEN = 0x10;
	public static final int CKM_DH_PKCS_KEY_PAIR_GEN = 0x20;
	public static final int CKM_SHA256_RSA_PKCS = 0x40;
	public static final int CKM_SHA384_RSA_PKCS = 0x41;
	public static final int CKM_SHA512_RSA_PKCS = 0x42;
	public static final int CKM_SHA224_RSA_PKCS = 0x46;
	public static final int CKM_RC2_KEY_GEN = 0x100;
	public static final int CKM_RC4_KEY_GEN = 0x110;
	public static final int CKM_DES_KEY_GEN = 0x120;
	public static final int CKM_DES3_KEY_GEN = 0x131;
	public static final int CKM_MD2 = 0x200;
	public static final int CKM_MD2_HMAC = 0x201;
	public static final int CKM_MD5 = 0x210;
	public static final int CKM_MD5_HMAC = 0x211;
	public static final int CKM_SHA_1 = 0x220;
	public static final int CKM_SHA_1_HMAC = 0x221;
	public static final int CKM_RIPEMD128 = 0x230;
	public static final int CKM_RIPEMD160 = 0x240;
	public static final int CKM_SHA256 = 0x250;
	public static final int CKM_SHA256_HMAC = 0x251;
	public static final int CKM_SHA224 = 0x255;
	public static final int CKM_SHA224_HMAC = 0x256;
	public static final int CKM_SHA384 = 0x260;
	public static final int CKM_SHA384_HMAC = 0x261;
	public static final int CKM_SHA512 = 0x270;
	public static final int CKM_SHA512_HMAC = 0x271;
	public static final int CKM_IDEA_KEY_GEN = 0x340;
	public static final int CKM_GENERIC_SECRET_KEY_GEN = 0x350;
	public static final int CKM_XOR_BASE_AND_DATA = 0x364;
	public static final int CKM_PBE_MD2_DES_CBC = 0x3A0;
	public static final int CKM_PBE_MD5_DES_CBC = 0x3A1;
	public static final int CKM_PBE_SHA1_CAST_128_CBC = 0x3A5;
	public static final int CKM_PBE_SHA1_DES3_EDE_CBC = 0x3A8;
	public static final int CKM_AES_KEY_GEN = 0x1080;

	private static Slot[] slots;

	/*
	 * Initialises the library; a second call without C_Finalize is refused.
	 */
	public static void C_Initialize() {
		if (slots != null)
			throw error("CKR_CRYPTOKI_ALREADY_INITIALIZED");

		slots = new Slot[] { new Slot(0) };
	}

	/*
	 * Finalises the library.
	 */
	public static void C_Finalize() {
		checkInitialized();
		slots = null;
	}

	/*
	 * Returns the slots; the one software token is always present.
	 */
	public static Slot[] getSlotList(boolean tokenPresent) {
		checkInitialized();
		// tokenPresent is ignored; PKCS#11 uses it to leave out slots without a token, which makes
		// no difference with the one token always present.
		return slots.clone();
	}

	/*
	 * Returns the slot with the given id.
	 */
	public static Slot getSlot(int slotID) {
		checkInitialized();
		for (Slot slot : slots)
			if (slot.getSlotID() == slotID)
				return slot;

		throw error("CKR_SLOT_ID_INVALID");
	}

	private static void checkInitialized() {
		if (slots == null)
			throw error("CKR_CRYPTOKI_NOT_INITIALIZED");
	}

	/*
	 * Errors are unchecked and name the PKCS#11 return code.
	 */
	static RuntimeException error(String returnCode) {
		return new RuntimeException(returnCode);
	}
}
