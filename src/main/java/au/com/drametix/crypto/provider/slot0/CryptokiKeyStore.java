/*
 * Key store whose entries are the token objects of Cryptoki slot 0.
 */
package au.com.drametix.crypto.provider.slot0;

import au.com.drametix.crypto.provider.CryptokiKeyStoreBase;

/*
 * Key store on slot 0.
 */
public class CryptokiKeyStore extends CryptokiKeyStoreBase {
	public CryptokiKeyStore() {
		super(0);
	}
}
