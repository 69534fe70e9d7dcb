package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * RC4KeySpec is a (transparent) specification of an RC4 key.
 */
public class RC4KeySpec
    implements KeySpec
{
    private byte[] rc4Key;

    /**
     * RC4KeySpec constructor.
     * @param key data array.
     */
    public RC4KeySpec(byte[] key)
    {
        // The whole array is cloned unchecked, so its length decides the key length.
        rc4Key = key.clone();
    }

    /**
     * RC4KeySpec constructor.
     * @param key data array.
     * @param len length of the key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public RC4KeySpec(byte[] key, int len)
        throws InvalidKeyException
    {
        this(key, 0, len);
    }

    /**
     * RC4KeySpec constructor.
     * @param key data array.
     * @param off offset of key.
     * @param len length of the key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public RC4KeySpec(byte[] key, int off, int len)
        throws InvalidKeyException
    {
        // A len beyond the bytes left after off is rejected; negative values fail later in array
        // creation or arraycopy.
        if ((key.length - off) < len)
            throw new InvalidKeyException("Key too short");

        // A private copy of exactly len bytes is kept, apart from the caller's array.
        rc4Key = new byte[len];
        System.arraycopy(key, off, rc4Key, 0, len);
    }

    /**
     * Return key data.
     * @return array of RC4 keyData.
     */
    public byte[] getKey()
    {
        // A copy is returned so callers cannot change the stored key.
        return rc4Key.clone();
    }
}
