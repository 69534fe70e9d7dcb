/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

/*
 * An object attribute: its PKCS#11 type (CKA_) and its value.
 */
public class Attribute {

	public static final int CLASS = 0;
	public static final int TOKEN = 1;
	public static final int LABEL = 3;
	public static final int VALUE = 0x11;
	public static final int KEY_TYPE = 0x100;
	public static final int MODULUS = 0x120;
	public static final int PUBLIC_EXPONENT = 0x122;
	public static final int PRIVATE_EXPONENT = 0x123;
	public static final int PRIME_1 = 0x124;
	public static final int PRIME_2 = 0x125;
	public static final int EXPONENT_1 = 0x126;
	public static final int EXPONENT_2 = 0x127;
	public static final int COEFFICIENT = 0x128;

	final int type;
	private final Object value;

	public Attribute(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
