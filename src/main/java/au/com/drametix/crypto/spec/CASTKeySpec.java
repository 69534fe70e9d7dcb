package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * CASTKeySpec is a (transparent) specification of a CAST key.
 */
public class CASTKeySpec
    implements KeySpec
{
    private byte[] castKey;

    /**
     * CASTKeySpec constructor.
     * @param key data array.
     */
    public CASTKeySpec(byte[] key)
    {
        // The whole array is copied, so its length sets the key length and no size is checked.
        castKey = key.clone();
    }

    /**
     * CASTKeySpec constructor.
     * @param key data array.
     * @param len length of the CAST key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public CASTKeySpec(byte[] key, int len)
        throws InvalidKeyException
    {
        this(key, 0, len);
    }

    /**
     * CASTKeySpec constructor.
     * @param key data array.
     * @param off offset of key.
     * @param len length of the CAST key.
     * @throws InvalidKeyException when key cannot be made.
     */
    public CASTKeySpec(byte[] key, int off, int len)
        throws InvalidKeyException
    {
        // A len larger than what is left after off is rejected; a negative off or len is left to
        // arraycopy or array creation to throw.
        if ((key.length - off) < len)
            throw new InvalidKeyException("Key too short");

        // Exactly len bytes are copied, so the stored key never shares the caller's array.
        castKey = new byte[len];
        System.arraycopy(key, off, castKey, 0, len);
    }

    /**
     * Return CAST key data.
     * @return array of CAST keyData.
     */
    public byte[] getKey()
    {
        // A copy is returned so the stored key cannot be changed through the result.
        return castKey.clone();
    }
}
