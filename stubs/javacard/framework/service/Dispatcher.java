/*
 * Stand-in for the card runtime's service dispatcher (jcardsim ships this class with empty bodies).
 */
package javacard.framework.service;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

/**
 * Runs the registered services over each command in three phases. The length of the data each
 * service leaves at OFFSET_CDATA is kept in the Lc byte of the buffer.
 */
public class Dispatcher
{
	public static final byte PROCESS_INPUT_DATA = 1;
	public static final byte PROCESS_COMMAND = 2;
	public static final byte PROCESS_OUTPUT_DATA = 3;

	private Service[] services;
	private byte[] phases;
	private short count = 0;

	public Dispatcher(short maxServices) {
		services = new Service[maxServices];
		phases = new byte[maxServices];
	}

	public void addService(Service service, byte phase) {
		services[count] = service;
		// With the table full this stub throws ArrayIndexOutOfBoundsException, where Java Card's
		// Dispatcher throws ServiceException with DISPATCH_TABLE_FULL.
		phases[count++] = phase;
	}

	/**
	 * Receives the command data, runs the input, command and output phases, and sends the data
	 * the services leave. No service of the command phase taking the command gives
	 * SW_INS_NOT_SUPPORTED.
	 */
	public void process(APDU apdu) throws ISOException {
		byte[] buffer = apdu.getBuffer();
		buffer[ISO7816.OFFSET_LC] = (byte) apdu.setIncomingAndReceive();
		boolean processed = false;
		for (byte phase = PROCESS_INPUT_DATA; phase <= PROCESS_OUTPUT_DATA; phase++) {
			for (short i = 0; i < count; i++) {
				if (phases[i] != phase)
					continue;
				if (phase == PROCESS_INPUT_DATA)
					services[i].processDataIn(apdu);
				else if (phase == PROCESS_OUTPUT_DATA)
					services[i].processDataOut(apdu);
				else if (!processed)
					processed = services[i].processCommand(apdu);
			}
			if (phase == PROCESS_COMMAND && !processed)
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (buffer[ISO7816.OFFSET_LC] & 0xff));
	}
}
