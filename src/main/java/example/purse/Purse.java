/*
 * Declares the purse operations that PurseImpl runs on the card and PurseImpl_Stub forwards from
 * the client, plus the role codes that Client passes when it fetches the applet.
 */
package example.purse;

import java.rmi.Remote;

public interface Purse extends Remote
{
	public static final byte ROLE_ANYBODY = 0;
	public static final byte ROLE_MERCHANT = 1;
	public static final byte ROLE_BANK = 2;
	public static final byte ROLE_OWNER = 3;

	public short getBalance() throws java.rmi.RemoteException;
	/**
	 * Fails with a UserException reason from PurseImpl when the amount is negative or would push
	 * the balance past LIMIT.
	 */
	public void increaseBalance(short amount) throws javacard.framework.UserException, java.rmi.RemoteException;
	public void decreaseBalance(short amount) throws javacard.framework.UserException, java.rmi.RemoteException;
	public byte[] concatenate(short[] shortArray, byte[] byteArray1, byte[] byteArray2, byte[] byteArray3) throws java.rmi.RemoteException;
}
