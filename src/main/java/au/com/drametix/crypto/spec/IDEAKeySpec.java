package au.com.drametix.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Specification for a (128-bit) IDEA key.
 */
public class IDEAKeySpec
    implements KeySpec
{
    private byte[] ideaKey;

    /** Length of an IDEA key is 16 bytes, 128 bits. */
    public static final int IDEA_KEY_LEN = 16;

    /**
     * IDEAKeySpec constructor.
     * 
     * @param key
     *            Array of key data.
     * @throws InvalidKeyException
     *             if key is too short.
     */
    public IDEAKeySpec(byte[] key)
        throws InvalidKeyException
    {
        this(key, 0);
    }

    /**
     * IDEAKeySpec constructor.
     * 
     * @param key
     *            Array of key data.
     * @param off
     *            Offset of key data within the data array.
     * @throws InvalidKeyException
     *             if key is too short.
     */
    public IDEAKeySpec(byte[] key, int off)
        throws InvalidKeyException
    {
        // Only a short key is rejected; extra bytes beyond off + IDEA_KEY_LEN are ignored.
        if ((key.length - off) < IDEA_KEY_LEN)
            throw new InvalidKeyException("Key too short");

        // The key is always exactly IDEA_KEY_LEN bytes and is copied from the caller's array.
        this.ideaKey = new byte[IDEA_KEY_LEN];
        System.arraycopy(key, off, this.ideaKey, 0, IDEA_KEY_LEN);
    }

    public byte[] getKey()
    {
        // A clone is returned so the stored key cannot be changed from outside.
        return this.ideaKey.clone();
    }
}
