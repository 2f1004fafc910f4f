package jason.client;

/**
 * The card refused the role: no key for it, a wrong MAC, or a method the role may not call.
 */
public class LoginException extends java.rmi.RemoteException
{
	/**
	 * A RemoteException, so getApplet rethrows it unwrapped.
	 */
	public LoginException(String message) {
		super(message);
	}
}
