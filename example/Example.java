/*
 * Installs the provider and runs one pass through each service it offers: a 2048-bit RSA key pair,
 * a PKCS#1 encryption round trip, a sign-then-verify with the same message, and a SHA-1 digest.
 * Every getInstance call is given the provider object, so each step runs on that provider and no
 * other installed one can answer the request. One Cipher and one Signature object are each reused
 * for both directions, and each re-init starts its next operation.
 */
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;

import au.com.drametix.crypto.provider.DRAMETIXProvider;

/*
 * Installs the provider and uses it through the JCA: RSA key pair, encryption, signature, digest.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Provider provider = new DRAMETIXProvider();
		Security.addProvider(provider);
		System.out.println("installed " + provider.getName() + " " + provider.getVersion());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		System.out.println("key pair: " + pair.getPublic().getAlgorithm() + ", private key: " + pair.getPrivate());

		byte[] message = "Hello, token".getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] encrypted = cipher.doFinal(message);
		// Re-initialising the same Cipher in decrypt mode with the private key discards the
		// encrypt state, so the next doFinal decrypts the ciphertext back to "Hello, token".
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		System.out.println("encrypted " + encrypted.length + " bytes, decrypted: " + new String(cipher.doFinal(encrypted), "UTF-8"));

		Signature signature = Signature.getInstance("PKCS#1RSA", provider);
		signature.initSign(pair.getPrivate());
		signature.update(message);
		byte[] signed = signature.sign();
		// initVerify starts a fresh operation, so the message must be fed again; verify checks
		// only the data supplied after this init.
		signature.initVerify(pair.getPublic());
		signature.update(message);
		System.out.println("signature of " + signed.length + " bytes verifies: " + signature.verify(signed));

		MessageDigest digest = MessageDigest.getInstance("SHA-1", provider);
		// BigInteger(1, ...) reads the 20 digest bytes as a positive number, and %040x pads to 40
		// hex digits, so a digest starting with 0x00 keeps its leading zeros.
		System.out.println("SHA-1: " + String.format("%040x", new BigInteger(1, digest.digest(message))));
	}
}
