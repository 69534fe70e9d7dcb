/*
 * Stand-in for the device maker's Cryptoki binding: a software token with one slot, id 0, whose
 * crypto is done by the JDK's own providers. It is not the real binding.
 */
package jprov.cryptoki;

/*
 * A PKCS#11 mechanism (CKM_) and its parameter, null for none.
 */
public class Mechanism {

	final int mechanism;
	final Object parameter;

	public Mechanism(int mechanism, Object parameter) {
		this.mechanism = mechanism;
		this.parameter = parameter;
	}
}
