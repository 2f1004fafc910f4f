package example.client;

import example.purse.Purse;
import example.purse.PurseImpl;

import jason.client.Ans;
import jason.client.KeyStore;

/**
 * Il Client nel software ANS si occupa semplicemente di generare
 * un'istanza della classe <code>Ans</code>, per successivamente
 * ri-utilizzarla e instanziare quindi lo stub necessario per permettere
 * l'interazione con l'applet <i>JavaCard</i> a seconda del <b>ruolo</b>
 * necessario per invocare il metodo richiesto.
 */
public class Client
{
	/**
	 * Loads the key store from the working directory, opens a stub for the applet in the bank
	 * role, and runs the balance and concatenate calls in order. The first UserException skips the
	 * remaining calls.
	 */
	public static void main(String args[]) throws Exception
	{
		KeyStore keyStore = KeyStore.load(new java.io.FileInputStream("keystore.dat"));
		Ans ans = new Ans(keyStore);

		try
		{
			// The role picks the keys used to reach the applet. A role the applet does not accept
			// ends in the LoginException branch below.
			Purse purse = (Purse) ans.getApplet("jcrmi.server.Purse", Purse.ROLE_BANK);

			// Get Purse's Balance
			System.out.println("\npurse.getBalance()");
			// A short promoted to int gives a negative value an eight-digit hex string, for
			// example -1 becomes ffffffff.
			System.out.println("Balance: " + Integer.toHexString(purse.getBalance()));

			// Increase Purse's Balance
			System.out.println("\npurse.increaseBalance()");
			short value = 25;
			// The card rejects the call if the new balance would exceed PurseImpl.LIMIT (250).
			// From a balance of 240, adding 25 raises OVERFLOW and leaves the balance unchanged.
			purse.increaseBalance(value);
			System.out.println("Balance after increase: " + Integer.toHexString(purse.getBalance()));

			// All arrays have at least one element -> result = 9-element byte array
			System.out.println("\nConcatenate four arrays:");
			short[] shortArray = new short[] {1, 1, 1};
			byte[] byteArray1 = new byte[] {-1};
			byte[] byteArray2 = new byte[] {-2};   // 0xFE
			byte[] byteArray3 = new byte[] {-3};   // 0xFD
			// Three shorts take two bytes each, plus one byte from each array, giving 9 bytes: 00
			// 01 00 01 00 01 ff fe fd.
			byte[] result = purse.concatenate(shortArray, byteArray1, byteArray2, byteArray3);
			System.out.println(arrayToString(result));

			// Decrease Purse's Balance
			System.out.println("\npurse.decreaseBalance()");
			value = 12;
			// Subtracting 12 from a balance below 12 raises UNDERFLOW, and the balance is kept.
			purse.decreaseBalance(value);
			System.out.println("Balance after decrease: " + Integer.toHexString(purse.getBalance()));
		}
		catch (javacard.framework.UserException ue) {
			// The reason codes match the constants thrown by PurseImpl. Any other reason is
			// ignored without a message.
			switch(ue.getReason()) {
		      case PurseImpl.NEGATIVE_VALUE: System.out.println("You cannot increase or decrease the balance with a negative amount.");
		      	                             break;
		      case PurseImpl.OVERFLOW: System.out.println("Maximum amount is reached.");
		      	                       break;
		      case PurseImpl.UNDERFLOW: System.out.println("Negative balance not allowed");
		      	                        break;
		      default: break;
			}
		}
		catch (jason.client.LoginException le) {
			System.out.println(le.getMessage());
		}
		catch (jason.client.InvalidFreshnessCounterException ifce) {
			System.out.println("Freshness error: " + ifce.getMessage());
		}
	}

	// Print byte array in hex
	private static String arrayToString(byte[] inputArray) {
		StringBuffer buffer = new StringBuffer();
		if (inputArray != null) {
			for (int i = 0; i < inputArray.length; i++) {
				// Masking with 0xff stops sign extension, so -2 prints as fe rather than fffffffe.
				String str = Integer.toHexString(inputArray[i] & 0x00ff);
				if (str.length() < 2)
					buffer.append('0'); // insert padding zero
			    buffer.append(str);
				buffer.append(' '); // insert space between two bytes
			}
		}
		// A null array gives an empty string. Otherwise every byte, including the last, is
		// followed by a space.
		return buffer.toString();
	}
}
