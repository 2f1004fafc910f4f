package example.purse;

import java.rmi.RemoteException;

import javacard.framework.JCSystem;
import javacard.framework.UserException;
import javacard.framework.Util;
import javacard.framework.service.CardRemoteObject;

/**
 * Implementazione lato carta del borsellino <code>Purse</code>.
 */

public class PurseImpl extends CardRemoteObject implements Purse
{
	/**
	 * Upper bound on the balance, which therefore stays within 0 to 250.
	 */
	public static final short LIMIT = 250;
	public static final short NEGATIVE_VALUE = 1;
	public static final short OVERFLOW = 2;
	public static final short UNDERFLOW = 3;
	private short balance = 0;

	public short getBalance() throws RemoteException {
		return balance;
	}

	public void increaseBalance(short value) throws RemoteException, UserException {
		if (value<0) UserException.throwIt(NEGATIVE_VALUE);
		// The room left, LIMIT-balance, lies within 0 to 250, so comparing value with it cannot
		// wrap as the sum balance+value could.
		if (value>(short)(LIMIT-balance)) UserException.throwIt(OVERFLOW);
		balance += value;
	}

	public void decreaseBalance(short value) throws RemoteException, UserException {
		if (value<0) UserException.throwIt(NEGATIVE_VALUE);
		// Because value is never negative here, the difference can only fall below zero, never
		// wrap, so this check alone stops the balance from going negative.
		if ((short) (balance-value) <0) UserException.throwIt(UNDERFLOW);
		balance -= value;
	}

	/**
	 * Result layout: each short in big-endian order, followed by byteArray1, byteArray2 and
	 * byteArray3. The result is a transient array that is cleared on card reset. A total length
	 * above 32767 wraps when cast to short.
	 */
	public byte[] concatenate(short[] shortArray, byte[] byteArray1, byte[] byteArray2, byte[] byteArray3) {
		// create byte[] result
		byte[] result = JCSystem.makeTransientByteArray(
						 	(short) (shortArray.length * 2 + byteArray1.length + byteArray2.length + byteArray3.length),
						 	JCSystem.CLEAR_ON_RESET);
		short ndx = 0;
		// write each short of shortArray as two bytes
		for (short i = 0; i < shortArray.length; i++) {
			// a short value is made of 2 bytes: get its high and low byte value
			result[ndx++] = (byte) ((shortArray[i] >> 8) & 0xFF);
			// For example, 0x1234 is written as 0x12 then 0x34.
			result[ndx++] = (byte) (shortArray[i] & 0xFF);
		}
		// concatenate byte[] byteArray1
		Util.arrayCopy(byteArray1, (short)0, result, ndx, (short) byteArray1.length);
		ndx += byteArray1.length;
		// concatenate byte[] byteArray2
		Util.arrayCopy(byteArray2, (short)0, result, ndx, (short) byteArray2.length);
		ndx += byteArray2.length;
		// concatenate byte[] byteArray3
		Util.arrayCopy(byteArray3, (short)0, result, ndx, (short) byteArray3.length);
		// return result
		return result;
	}
}
