package jason.server;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.framework.service.Service;
import javacard.security.RandomData;
import javacard.security.Signature;

/**
 * The card side of a session: LOGIN in a role, PUT KEY, and INVOKE protected by a freshness
 * counter and an HMAC with the role's key over challenge, counter and data.
 */
public class Session implements Service
{
	private static final byte INS_LOGIN = 0x20;
	private static final byte INS_PUT_KEY = 0x22;
	private static final byte INS_INVOKE = 0x38;
	private static final short CHALLENGE_LENGTH = 8;
	private static final short MAC_LENGTH = 32;
	/** Offsets in state: whether a session is open, its role, the last accepted counter. */
	private static final short OPEN = 0;
	private static final short ROLE = 1;
	private static final short COUNTER = 2;

	private KeyStore keyStore;
	private byte[] jdf;
	private byte[] state;
	private byte[] challenge;
	private Signature mac;
	private RandomData random;

	public Session(KeyStore keyStore, byte[] jdf) {
		this.keyStore = keyStore;
		this.jdf = jdf;
		// Cleared on deselect, so a session never outlives its selection. The bytes are open flag,
		// role, then counter (2).
		state = JCSystem.makeTransientByteArray((short) 4, JCSystem.CLEAR_ON_DESELECT);
		challenge = JCSystem.makeTransientByteArray(CHALLENGE_LENGTH, JCSystem.CLEAR_ON_DESELECT);
		mac = Signature.getInstance(Signature.ALG_HMAC_SHA_256, false);
		random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
	}

	/**
	 * SELECT ends the session. INVOKE is checked (session, counter, MAC) and left as method id and
	 * arguments.
	 */
	public boolean processDataIn(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		// SELECT closes the session, and LOGIN must be sent again after it.
		if (buffer[ISO7816.OFFSET_CLA] == 0 && buffer[ISO7816.OFFSET_INS] == ISO7816.INS_SELECT)
			state[OPEN] = 0;
		if (buffer[ISO7816.OFFSET_INS] != INS_INVOKE)
			return false;
		if (state[OPEN] == 0)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		// Only the last accepted counter plus one is taken; a repeated or older counter gives
		// 6985.
		short counter = (short) (Util.getShort(state, COUNTER) + 1);
		if (Util.getShort(buffer, ISO7816.OFFSET_CDATA) != counter)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		short data = (short) (ISO7816.OFFSET_CDATA + 2);
		// Lc less counter and MAC. For example, Lc 38 leaves 4 bytes: the method id and one short.
		short length = (short) ((buffer[ISO7816.OFFSET_LC] & 0xff) - 2 - MAC_LENGTH);
		// The counter is read from the command itself, at OFFSET_CDATA.
		startMac(Signature.MODE_VERIFY, buffer, ISO7816.OFFSET_CDATA);
		if (!mac.verify(buffer, data, length, buffer, (short) (data + length), MAC_LENGTH))
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		// Stored only after the MAC verifies, so a refused command cannot advance it.
		Util.setShort(state, COUNTER, counter);
		// Moves the method id and arguments over the counter, since the RMI service reads them
		// from OFFSET_CDATA.
		Util.arrayCopyNonAtomic(buffer, data, buffer, ISO7816.OFFSET_CDATA, length);
		buffer[ISO7816.OFFSET_LC] = (byte) length;
		return false;
	}

	/**
	 * Handles LOGIN and PUT KEY; lets INVOKE on to the RMI service when the JDF lets the session's
	 * role call the method.
	 */
	public boolean processCommand(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		// P1 names the role for LOGIN and PUT KEY.
		byte role = buffer[ISO7816.OFFSET_P1];
		switch (buffer[ISO7816.OFFSET_INS]) {
		case INS_LOGIN:
			if (keyStore.getKey(role) == null)
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			random.generateData(challenge, (short) 0, CHALLENGE_LENGTH);
			// Counter back to 0 with a new challenge makes the counters and MACs of any earlier
			// session stale.
			state[OPEN] = 1;
			state[ROLE] = role;
			Util.setShort(state, COUNTER, (short) 0);
			Util.arrayCopyNonAtomic(challenge, (short) 0, buffer, ISO7816.OFFSET_CDATA, CHALLENGE_LENGTH);
			buffer[ISO7816.OFFSET_LC] = (byte) CHALLENGE_LENGTH;
			return true;
		case INS_PUT_KEY:
			// Once a role has a key, PUT KEY cannot replace it.
			if (keyStore.getKey(role) != null)
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			keyStore.setKey(role, buffer, ISO7816.OFFSET_CDATA, (short) (buffer[ISO7816.OFFSET_LC] & 0xff));
			buffer[ISO7816.OFFSET_LC] = 0;
			return true;
		case INS_INVOKE:
			// processDataIn has already moved the method id to OFFSET_CDATA.
			if (!mayCall(Util.getShort(buffer, ISO7816.OFFSET_CDATA)))
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		// False leaves INVOKE, and any other command, to later services of the command phase.
		return false;
	}

	/**
	 * Appends to the answer of an INVOKE its MAC.
	 */
	public boolean processDataOut(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		if (buffer[ISO7816.OFFSET_INS] == INS_INVOKE) {
			short length = (short) (buffer[ISO7816.OFFSET_LC] & 0xff);
			// Signing with the accepted call's counter binds the answer to that call.
			startMac(Signature.MODE_SIGN, state, COUNTER);
			// The 32-byte MAC follows the answer, and Lc grows to cover it.
			length += mac.sign(buffer, ISO7816.OFFSET_CDATA, length, buffer, (short) (ISO7816.OFFSET_CDATA + length));
			buffer[ISO7816.OFFSET_LC] = (byte) length;
		}
		return false;
	}

	/**
	 * Starts the MAC with the role's key over the challenge and the counter at the offset given.
	 */
	private void startMac(byte mode, byte[] counter, short offset) {
		mac.init(keyStore.getKey(state[ROLE]), mode);
		mac.update(challenge, (short) 0, CHALLENGE_LENGTH);
		mac.update(counter, offset, (short) 2);
	}

	/**
	 * Reads the JDF: method count, then per method its id (2), number of roles, the roles, return
	 * descriptor, number of parameters and their descriptors. A method with no roles is open to
	 * all; a listed role admits itself and the roles above it.
	 */
	private boolean mayCall(short method) {
		short offset = 1;
		for (byte i = 0; i < jdf[0]; i++) {
			short roles = (short) (offset + 3);
			// An entry is id (2), role count, roles, return descriptor, parameter count, then
			// parameters, one byte each beyond the id. For example, one role and one parameter
			// take 7 bytes.
			short end = (short) (roles + jdf[offset + 2]);
			if (Util.getShort(jdf, offset) == method) {
				for (short r = roles; r < end; r++)
					if (state[ROLE] >= jdf[r])
						return true;
				return roles == end;
			}
			offset = (short) (end + 2 + jdf[end + 1]);
		}
		return false;
	}
}
