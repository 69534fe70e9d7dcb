package au.com.drametix.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter spec for an IV carried inline with the data.
 */
public class InlineIvParameterSpec
    implements AlgorithmParameterSpec
{
    private boolean encrypted;

    /**
     * Default constructor
     */
    public InlineIvParameterSpec()
    {
        // With no argument, the IV is treated as not encrypted.
        encrypted = false;
    }

    /**
     * Constructor
     * @param encrypted flag indicating whether IV is encrypted or not.
     */
    public InlineIvParameterSpec(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    /**
     * Reports whether the inline IV is flagged as encrypted; the value is fixed at construction.
     */
    public boolean isEncryptedIv()
    {
        return encrypted;
    }
}
