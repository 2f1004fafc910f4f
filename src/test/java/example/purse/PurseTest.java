/*
 * Drives the purse applet through Ans stubs and checks the card's answers: limit breaches come
 * back as UserException reasons with the balance unchanged, bad keys or JDF-forbidden calls raise
 * LoginException, and a second login makes the first stub's counter stale.
 */
package example.purse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jason.client.Ans;
import jason.client.InvalidFreshnessCounterException;
import jason.client.KeyStore;
import jason.client.LoginException;
import javacard.framework.UserException;

public class PurseTest
{
	/**
	 * Each open selects the applet and logs in anew, so it replaces any earlier session on the
	 * card.
	 */
	private static Purse open(KeyStore keyStore, byte role) throws Exception {
		return (Purse) new Ans(keyStore).getApplet("jcrmi.server.Purse", role);
	}

	private static Purse open(byte role) throws Exception {
		return open(KeyStore.load(new FileInputStream("keystore.dat")), role);
	}

	private static void assertReason(short reason, ThrowingRunnable call) {
		assertEquals(reason, assertThrows(UserException.class, call).getReason());
	}

	@Test
	public void limitsComeBackAsReasonsAndKeepTheBalance() throws Exception {
		Purse purse = open(Purse.ROLE_BANK);
		purse.increaseBalance((short) 10);
		short balance = purse.getBalance();
		assertReason(PurseImpl.OVERFLOW, () -> purse.increaseBalance((short) (PurseImpl.LIMIT - balance + 1)));
		// an amount whose sum with the balance wraps past Short.MAX_VALUE
		assertReason(PurseImpl.OVERFLOW, () -> purse.increaseBalance((short) (Short.MAX_VALUE - balance + 1)));
		assertReason(PurseImpl.UNDERFLOW, () -> purse.decreaseBalance((short) (balance + 1)));
		assertReason(PurseImpl.NEGATIVE_VALUE, () -> purse.increaseBalance((short) -1));
		assertEquals(balance, purse.getBalance());
	}

	@Test
	public void rolesNeedTheirKeyAndTheJdf() throws Exception {
		assertThrows(LoginException.class, () -> open(Purse.ROLE_OWNER));
		Purse merchant = open(Purse.ROLE_MERCHANT);
		merchant.decreaseBalance((short) 0);
		assertThrows(LoginException.class, () -> merchant.increaseBalance((short) 0));
		KeyStore wrong = KeyStore.load(new ByteArrayInputStream(("jcrmi.server.Purse.aid=A00000006203010C0101\n"
				+ "jcrmi.server.Purse.2=" + "00".repeat(32) + "\njcrmi.server.Purse.3=" + "00".repeat(32)).getBytes()));
		assertThrows(LoginException.class, () -> open(wrong, Purse.ROLE_OWNER));
		// LOGIN only checks that the card holds a key for the role, so the bank session opens and
		// the mismatch shows at the first call, when its MAC fails.
		assertThrows(LoginException.class, () -> open(wrong, Purse.ROLE_BANK).getBalance());
	}

	@Test
	public void aNewLoginMakesTheOldCounterStale() throws Exception {
		Purse first = open(Purse.ROLE_BANK);
		first.getBalance();
		// The first stub has used counter 1, so its next call sends 2, while this login reset the
		// card to 0 and it expects 1 and answers 6985.
		open(Purse.ROLE_BANK);
		assertThrows(InvalidFreshnessCounterException.class, first::getBalance);
	}
}
