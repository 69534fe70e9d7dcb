/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

import java.util.Map;

/*
 * A handle on a token or session object, as reached through one session.
 */
public class CryptokiObject {

	/*
	 * CKA_SENSITIVE: the private components of such a key read back as null.
	 */
	private static final int SENSITIVE = 0x103;

	private final Session session;
	/*
	 * Shared by every handle on the same object; emptied when the object is destroyed.
	 */
	final Map<Integer, Object> attributes;

	CryptokiObject(Session session, Map<Integer, Object> attributes) {
		this.session = session;
		this.attributes = attributes;
	}

	public Session getSession() {
		return session;
	}

	/*
	 * Returns the attribute of the given type; its value is null when the object has none, or
	 * when it is a private component of a sensitive key.
	 */
	public Attribute getAttributeValue(int type) {
		Object value = session.attributes(this).get(type);

		if (type >= Attribute.PRIVATE_EXPONENT && type <= Attribute.COEFFICIENT && Boolean.TRUE.equals(attributes.get(SENSITIVE)))
			value = null;

		return new Attribute(type, value);
	}
}
