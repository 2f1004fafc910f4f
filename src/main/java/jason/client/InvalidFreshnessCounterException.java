package jason.client;

/**
 * The card refused the freshness counter of a call, as when another login replaced the session.
 */
public class InvalidFreshnessCounterException extends java.rmi.RemoteException
{
	/**
	 * Raised by Ans for status 6985, SW_CONDITIONS_NOT_SATISFIED.
	 */
	public InvalidFreshnessCounterException(String message) {
		super(message);
	}
}
