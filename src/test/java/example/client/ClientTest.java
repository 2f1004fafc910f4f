/*
 * Runs Client.main with System.out captured and compares the full transcript, which assumes a card
 * whose balance starts at zero.
 */
package example.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClientTest
{
	@Test
	public void startPrintsTheCallsOnANewCard() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Client.main(new String[0]);
		} finally {
			// Restored in finally so a throwing main leaves System.out intact for later tests.
			System.setOut(stdout);
		}
		assertEquals("\npurse.getBalance()\nBalance: 0\n\npurse.increaseBalance()\nBalance after increase: 19\n"
				+ "\nConcatenate four arrays:\n00 01 00 01 00 01 ff fe fd \n"
				+ "\npurse.decreaseBalance()\nBalance after decrease: d\n", out.toString());
	}
}
