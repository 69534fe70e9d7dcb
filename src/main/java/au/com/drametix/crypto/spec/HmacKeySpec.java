package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * KeySpec for a Hmac function.
 */
public class HmacKeySpec
    implements KeySpec
{
    private byte[] hmacKey;

    /**
     * Constructor for a Hmac key from byte data.
     * @param key Key data.
     */
    public HmacKeySpec(byte[] key)
    {
        // The whole array is cloned with no length check, so an empty key is accepted.
        hmacKey = key.clone();
    }

    /**
     * Constructor for a Hmac key from byte data.
     * @param key Key data.
     * @param len Length of the data.
     * @throws InvalidKeyException if key is too short.
     */
    public HmacKeySpec(byte[] key, int len)
        throws InvalidKeyException
    {
        this(key, 0, len);
    }

    /**
     * Constructor for a Hmac key from byte data.
     * @param key Key data.
     * @param off Offset within the data.
     * @param len Length of the data.
     * @throws InvalidKeyException if key is too short.
     */
    public HmacKeySpec(byte[] key, int off, int len)
        throws InvalidKeyException
    {
        // This only checks that enough bytes remain after off; a negative off or len fails later
        // in array creation or arraycopy.
        if ((key.length - off) < len)
            throw new InvalidKeyException("Key too short");

        // A private copy of exactly len bytes keeps later caller changes out of this key.
        hmacKey = new byte[len];
        System.arraycopy(key, off, hmacKey, 0, len);
    }

    /**
     * @return Hmac key data.
     */
    public byte[] getKey()
    {
        // A clone is returned so callers cannot change the stored key.
        return hmacKey.clone();
    }
}
