package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * RC2KeySpec is a (transparent) specification of an RC2 key.
 */
public class RC2KeySpec
    implements KeySpec
{
    private byte[] rc2Key;

    /**
     * RC2KeySpec constructor.
     * @param key data array.
     */
    public RC2KeySpec(byte[] key)
    {
        // The whole array is cloned unchecked, so its length decides the key length.
        rc2Key = key.clone();
    }

    /**
     * RC2KeySpec constructor.
     * @param key data array.
     * @param len length of the key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public RC2KeySpec(byte[] key, int len)
        throws InvalidKeyException
    {
        this(key, 0, len);
    }

    /**
     * RC2KeySpec constructor.
     * @param key data array.
     * @param off offset of key.
     * @param len length of the key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public RC2KeySpec(byte[] key, int off, int len)
        throws InvalidKeyException
    {
        // A len beyond the bytes left after off is rejected; negative values fail later in array
        // creation or arraycopy.
        if ((key.length - off) < len)
            throw new InvalidKeyException("Key too short");

        // A private copy of exactly len bytes is kept, apart from the caller's array.
        rc2Key = new byte[len];
        System.arraycopy(key, off, rc2Key, 0, len);
    }

    /**
     * Return key data.
     * @return array of RC2 keyData.
     */
    public byte[] getKey()
    {
        // A copy is returned so callers cannot change the stored key.
        return rc2Key.clone();
    }
}
