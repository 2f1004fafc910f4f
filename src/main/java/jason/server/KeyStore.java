package jason.server;

import javacard.security.HMACKey;
import javacard.security.KeyBuilder;

/**
 * The applet's keys: one HMAC key a role, none at first.
 */
public class KeyStore
{
	private HMACKey[] keys;

	public KeyStore(short size) {
		keys = new HMACKey[size];
	}

	/**
	 * The key of the role, or null when the role has none.
	 */
	public HMACKey getKey(byte role) {
		// The role must lie in 0..size-1, else ArrayIndexOutOfBoundsException.
		return keys[role];
	}

	public void setKey(byte role, byte[] buffer, short offset, short length) {
		// Key size is in bits, so 32 bytes give 256.
		keys[role] = (HMACKey) KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC, (short) (length * 8), false);
		keys[role].setKey(buffer, offset, length);
	}
}
