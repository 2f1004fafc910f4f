package jason.client;

/**
 * Implemented by the generated stubs: the Java Descriptor File of the applet's methods.
 */
public interface Stub
{
	public byte[] getJDF();
}
