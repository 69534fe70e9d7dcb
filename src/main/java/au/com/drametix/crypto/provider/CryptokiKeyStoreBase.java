package au.com.drametix.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jprov.cryptoki.Attribute;
import jprov.cryptoki.Cryptoki;
import jprov.cryptoki.CryptokiObject;
import jprov.cryptoki.Session;
import jprov.cryptoki.Slot;

/*
 * Key store whose entries are the token objects of a Cryptoki slot: an entry is the objects
 * labelled (CKA_LABEL) with its alias.
 */
public class CryptokiKeyStoreBase extends KeyStoreSpi {

	private Slot slot;
	private Session session;

	protected CryptokiKeyStoreBase(int slotNo) {
		slot = Cryptoki.getSlot(slotNo);
	}

	/*
	 * The token is the store: loading opens a session on the slot and reads no stream.
	 */
	public void engineLoad(InputStream stream, char[] password) {
		// Loading twice keeps the first session. The other methods all use session, so the store
		// must be loaded before any of them is called.
		if (session == null)
			session = slot.openSession();
	}

	/*
	 * The entries are already on the token, so there is nothing to write.
	 */
	public void engineStore(OutputStream stream, char[] password) {
	}

	/*
	 * Returns the private key under the alias, else its public key, or null if it has no key.
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException {
		CryptokiObject object = findKey(alias);

		if (object == null)
			return null;

		// Only RSA keys have a wrapper class. Another key type under the alias raises
		// NoSuchAlgorithmException instead of returning null.
		String alg = DRAMETIXProvider.algNameFromCryptokiKeyType(((Integer) object.getAttributeValue(Attribute.KEY_TYPE).getValue()).intValue());

		if (!alg.equals("RSA"))
			throw new NoSuchAlgorithmException("No key class for " + alg + " keys.");

		// CLASS holds an Integer, so the constant is boxed for the comparison; any other class
		// falls through to RSAPubKey.
		if (Integer.valueOf(Cryptoki.CKO_PRIVATE_KEY).equals(object.getAttributeValue(Attribute.CLASS).getValue()))
			return new RSAPrivKey(object);

		return new RSAPubKey(object);
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate certificate = engineGetCertificate(alias);

		// The token keeps no chain, so the chain is only the alias's certificate, or null when it
		// has none.
		return (certificate == null) ? null : new Certificate[] { certificate };
	}

	public Certificate engineGetCertificate(String alias) {
		// When several certificates carry the label, the first one found is used.
		List<CryptokiObject> found = find(label(alias), objectClass(Cryptoki.CKO_CERTIFICATE));

		if (found.isEmpty())
			return null;

		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream((byte[]) found.get(0).getAttributeValue(Attribute.VALUE).getValue()));
		} catch (CertificateException e) {
			throw new IllegalStateException("Unreadable certificate under " + alias + ".", e);
		}
	}

	/*
	 * The token keeps no creation date, so an entry is dated now.
	 */
	public Date engineGetCreationDate(String alias) {
		return engineContainsAlias(alias) ? new Date() : null;
	}

	/*
	 * Copies one of this provider's keys to the token under the alias, with the first certificate
	 * of the chain, replacing what the alias held.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!(key instanceof BasicKey))
			throw new KeyStoreException("expecting RSAPrivKey/RSAPubKey " + "got " + key.getClass().getName());

		// Deleting first removes the alias's old key and certificate objects, so an alias never
		// holds two keys.
		engineDeleteEntry(alias);
		// C_CopyObject makes a new token object labelled with the alias, so a session key becomes
		// persistent while the key passed in is left as it is.
		session.copyObject(((BasicKey) key).key, new Attribute[] { token(), label(alias) });

		// Only chain[0] is stored; the rest of the chain is dropped.
		if (chain != null && chain.length > 0)
			storeCertificate(alias, chain[0]);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Keys given as bytes are not supported.");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Replacing a key entry would destroy its key through engineDeleteEntry, so a certificate
		// may not take its alias.
		if (engineIsKeyEntry(alias))
			throw new KeyStoreException(alias + " is a key entry.");

		engineDeleteEntry(alias);
		storeCertificate(alias, cert);
	}

	public void engineDeleteEntry(String alias) {
		// Every token object with the label is destroyed, whatever its class.
		for (CryptokiObject object : find(label(alias)))
			session.destroyObject(object);
	}

	public Enumeration<String> engineAliases() {
		// Aliases are the labels of all token objects, duplicates merged in the order found.
		return Collections.enumeration(aliases());
	}

	public boolean engineContainsAlias(String alias) {
		return !find(label(alias)).isEmpty();
	}

	public int engineSize() {
		return aliases().size();
	}

	public boolean engineIsKeyEntry(String alias) {
		return findKey(alias) != null;
	}

	public boolean engineIsCertificateEntry(String alias) {
		// A certificate stored along with a key does not make that alias a certificate entry.
		return !engineIsKeyEntry(alias) && engineGetCertificate(alias) != null;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			// The match is on the encoded certificate. The first object found supplies the label.
			for (CryptokiObject object : find(objectClass(Cryptoki.CKO_CERTIFICATE), new Attribute(Attribute.VALUE, cert.getEncoded())))
				return (String) object.getAttributeValue(Attribute.LABEL).getValue();
		} catch (CertificateEncodingException e) {
			// A certificate that cannot be encoded is not on the token.
		}

		return null;
	}

	private void storeCertificate(String alias, Certificate cert) throws KeyStoreException {
		try {
			session.createObject(new Attribute[] { token(), label(alias), objectClass(Cryptoki.CKO_CERTIFICATE),
					new Attribute(Attribute.VALUE, cert.getEncoded()) });
		} catch (CertificateEncodingException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * A private key wins over a public key with the same label.
	 */
	private CryptokiObject findKey(String alias) {
		List<CryptokiObject> found = find(label(alias), objectClass(Cryptoki.CKO_PRIVATE_KEY));

		if (found.isEmpty())
			found = find(label(alias), objectClass(Cryptoki.CKO_PUBLIC_KEY));

		return found.isEmpty() ? null : found.get(0);
	}

	private Set<String> aliases() {
		Set<String> aliases = new LinkedHashSet<String>();

		for (CryptokiObject object : find())
			aliases.add((String) object.getAttributeValue(Attribute.LABEL).getValue());

		return aliases;
	}

	/*
	 * Returns the token objects that hold all the given attributes.
	 */
	private List<CryptokiObject> find(Attribute... template) {
		List<CryptokiObject> found = new ArrayList<CryptokiObject>();
		// TOKEN=true is appended to every template, so searches never return session objects.
		Attribute[] all = Arrays.copyOf(template, template.length + 1);
		CryptokiObject[] objects;

		all[template.length] = token();
		session.findObjectsInit(all);
		// Objects come 16 at a time until an empty batch. findObjectsFinal must follow before the
		// session can start another search.
		while ((objects = session.findObjects(16)).length > 0)
			found.addAll(Arrays.asList(objects));
		session.findObjectsFinal();

		return found;
	}

	private static Attribute token() {
		return new Attribute(Attribute.TOKEN, Boolean.TRUE);
	}

	private static Attribute label(String alias) {
		return new Attribute(Attribute.LABEL, alias);
	}

	private static Attribute objectClass(int objectClass) {
		return new Attribute(Attribute.CLASS, new Integer(objectClass));
	}
}
