package au.com.drametix.crypto.spec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

/**
 * AsciiEncodedKeySpec specifies pre-encoded keys, the encoding schemes use pure ASCII representation.
 * This KeySpec also provides functionality to parse encoded keys into BigIntegers.
 */
public class AsciiEncodedKeySpec
    extends EncodedKeySpec
{
    /**
     * Constructor used for KeySpecs that encode keys as ASCII strings.
     * @param encoded String representation of the encoded key material.
     */
    public AsciiEncodedKeySpec(String encoded)
    {
        super(encoded.getBytes(StandardCharsets.US_ASCII));
    }

    /** The format of the encoding is fixed. */
    public String getFormat()
    {
        return "ASCII";
    }

    /**
     * Parse ASCII encoded DSA KeySpec.
     * @return DSA key array.
     * @throws InvalidKeySpecException when key cannot be parsed.
     */
    public BigInteger[] parseDSAEncoded()
        throws InvalidKeySpecException
    {
        BigInteger[] keys = parseEncoded();
        // A DSA key is expected to have exactly four dot-separated fields.
        if (keys.length != 4)
            throw new InvalidKeySpecException("Cannot parse encoded key.");

        return keys;
    }

    /**
     * Parse ASCII encoded Diffie Hellman KeySpec.
     * @return Diffie-Hellman key array.
     * @throws InvalidKeySpecException when key cannot be parsed.
     */
    public BigInteger[] parseDHEncoded()
        throws InvalidKeySpecException
    {
        BigInteger[] keys = parseEncoded();
        // A Diffie-Hellman key is expected to have exactly three dot-separated fields.
        if (keys.length != 3)
            throw new InvalidKeySpecException("Cannot parse encoded key.");

        return keys;
    }

    /**
     * Parse ASCII encoded RSA KeySpec.
     * @return RSA key array.
     * @throws InvalidKeySpecException when key cannot be parsed.
     */
    public BigInteger[] parseRSAEncoded()
        throws InvalidKeySpecException
    {
        BigInteger[] keys = parseEncoded();

        // The accepted lengths are 2, 3, 5 and 8 fields; five fields are widened to the
        // eight-field CRT form below.
        if (keys.length != 2 && keys.length != 3 && keys.length != 5 && keys.length != 8)
            throw new InvalidKeySpecException("Cannot parse encoded key.");

        /*
         * Generate any additional parameters required for RSA CRT keys.
         */
        if (keys.length == 5)
        {
            // Slots 5 to 7 start out null and are filled in after the primes are ordered.
            BigInteger[] tmp = new BigInteger[8];

            for (int i = 0; i < keys.length; i++)
                tmp[i] = keys[i];

            keys = tmp;

            BigInteger e = keys[2];
            BigInteger p = keys[3];
            BigInteger q = keys[4];

            // The primes are put in order so that p is the larger one; the CRT coefficient below
            // is then q^-1 mod p.
            if (p.compareTo(q) < 0)
            {
                BigInteger t = p;
                p = q;
                q = t;

                keys[3] = p;
                keys[4] = q;
            }

            BigInteger pSub1 = p.subtract(BigInteger.ONE);
            BigInteger qSub1 = q.subtract(BigInteger.ONE);

            // The CRT exponents are taken from e mod (p-1) and e mod (q-1), in that order, after p
            // and q have been swapped so that p is the larger prime.
            keys[5] = e.remainder(pSub1);
            keys[6] = e.remainder(qSub1);

            // This throws ArithmeticException if q has no inverse mod p, for example when p equals
            // q.
            keys[7] = q.modInverse(p);
        }

        return keys;
    }

    /**
     * Parse ASCII encoded key: hexadecimal values separated by dots.
     * @return key array.
     */
    private BigInteger[] parseEncoded()
    {
        // This uses the platform charset, which matches the ASCII bytes stored by the constructor
        // for any ASCII input.
        String enc = new String(getEncoded());
        StringTokenizer st = new StringTokenizer(enc, ".");
        int val = st.countTokens();
        BigInteger[] keys = new BigInteger[val];

        // Each token is parsed as hex; "1f.3" gives {31, 3}. An empty input gives an empty array,
        // and a bad token throws NumberFormatException, not InvalidKeySpecException.
        for (int i = 0; i != val; i++)
            keys[i] = new BigInteger(st.nextToken(), 16);

        return keys;
    }
}
