/*
 * Stand-in for a PC/SC card reader with an issued purse card in it: a javax.smartcardio provider
 * whose one terminal holds a jcardsim card.
 */
package reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactorySpi;

import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.smartcardio.CardTerminalSimulator;

import example.purse.Purse;
import example.purse.Purse_Skel;
import jason.client.KeyStore;
import javacard.framework.AID;

/**
 * Offers the terminal factory type SimulatedReader.
 */
public class SimulatedReader extends Provider
{
	private static final String APPLET = "jcrmi.server.Purse";

	public SimulatedReader() {
		super("SimulatedReader", "1.0", "Simulated card reader");
		put("TerminalFactory.SimulatedReader", Factory.class.getName());
	}

	/**
	 * Makes the terminals and the card once per JVM.
	 */
	public static class Factory extends TerminalFactorySpi
	{
		private static CardTerminals terminals;

		public Factory(Object params) throws IOException {
			synchronized (Factory.class) {
				if (terminals == null)
					terminals = issue();
			}
		}

		protected CardTerminals engineTerminals() {
			return terminals;
		}
	}

	/**
	 * The issuer's work: installs Purse_Skel at the AID of keystore.dat and gives it, with PUT KEY,
	 * every role key that keystore.dat holds.
	 */
	private static CardTerminals issue() throws IOException {
		KeyStore keyStore = KeyStore.load(new FileInputStream("keystore.dat"));
		System.setProperty("com.licel.jcardsim.object_deletion_supported", "1");
		CardSimulator card = new CardSimulator();
		byte[] aid = keyStore.getAid(APPLET);
		AID appletAid = new AID(aid, (short) 0, (byte) aid.length);
		card.installApplet(appletAid, Purse_Skel.class);
		card.selectApplet(appletAid);
		for (byte role = Purse.ROLE_ANYBODY; role <= Purse.ROLE_OWNER; role++) {
			byte[] key = keyStore.getKey(APPLET, role);
			if (key != null)
				card.transmitCommand(new CommandAPDU(0x80, 0x22, role, 0, key));
		}
		CardTerminals terminals = CardTerminalSimulator.terminals("SimulatedReader");
		card.assignToTerminal(terminals.getTerminal("SimulatedReader"));
		return terminals;
	}
}
