package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Specification for a (128 bit) AES key.
 */
public class AESKeySpec
    implements KeySpec
{
    private byte[] keyData;

    /** Length of an AES key is 16 bytes, 128 bits. */
    public static final int AES_KEY_LEN = 16;


    /**
     * AESKeySpec constructor.
     * @param key Array of key data.
     * @throws InvalidKeyException if key is too short.
     */
    public AESKeySpec(byte[] key)
        throws InvalidKeyException
    {
        this(key, 0);
    }

    /**
     * AESKeySpec constructor.
     * @param key Array of key data.
     * @param off Offset of key data within the data array.
     * @throws InvalidKeyException if key is too short.
     */
    public AESKeySpec(byte[] key, int off)
        throws InvalidKeyException
    {
        // Only the lower bound is checked; bytes past off + AES_KEY_LEN are ignored, and a
        // negative off passes this test but makes the copy throw.
        if ((key.length - off) < AES_KEY_LEN)
            throw new InvalidKeyException("Key too short");

        // A private copy is taken so later changes to the caller's array do not alter this key.
        keyData = new byte[AES_KEY_LEN];
        System.arraycopy(key, off, keyData, 0, AES_KEY_LEN);
    }

    /**
     * Returns the AES key data.
     * @return AES key data.
     */
    public byte[] getKey()
    {
        // A clone is returned so callers cannot change the stored key.
        return keyData.clone();
    }
}
