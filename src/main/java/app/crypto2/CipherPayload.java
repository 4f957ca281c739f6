/*
 * Serializable holder that pairs an integer key type with a byte payload, joined by a comma in
 * toString.
 */
package app.crypto2;

import java.io.Serializable;
import java.util.Arrays;

public class CipherPayload implements Serializable {

	private static final long serialVersionUID = 1L;

	public int keyType;

	public byte[] payload;

	@Override
	public String toString() {
		return keyType + "," + Arrays.toString(payload);
	}

}
