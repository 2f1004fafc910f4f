package jason.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The holder's key store, a properties file: <code>NAME.aid</code> the applet's AID and
 * <code>NAME.ROLE</code> the key of each role the holder may take, both in hex.
 */
public class KeyStore
{
	private Properties properties = new Properties();

	public static KeyStore load(InputStream in) throws IOException {
		KeyStore keyStore = new KeyStore();
		keyStore.properties.load(in);
		return keyStore;
	}

	public byte[] getAid(String name) {
		return get(name + ".aid");
	}

	/**
	 * The key of the role, or null when the holder has none.
	 */
	public byte[] getKey(String name, byte role) {
		// The role is written in decimal, so role 3 of NAME is NAME.3.
		return get(name + "." + role);
	}

	private byte[] get(String property) {
		String value = properties.getProperty(property);
		// parseHex throws IllegalArgumentException on odd length or non-hex characters.
		return value == null ? null : HexFormat.of().parseHex(value);
	}
}
