package example.purse;

import jason.server.KeyStore;
import jason.server.Session;

import javacard.framework.service.Dispatcher;
import javacard.framework.service.RMIService;

/**
 * Costituisce lo <i>skeleton</i> dell'<i>applet</i> in codice JavaCard.
 */

public class Purse_Skel extends javacard.framework.Applet {

	private Dispatcher dispatcher;
	/**
	 * This must be byte-for-byte identical to the stub's JDF. The session is built from it.
	 */
	private static final byte[] JDF = {4, -20, -88, 0, 3, 0, -27, -117, 1, 2, 0, 1, 19, 51, 126, 1, 1, 0, 1, 35, -31, 59, 3, 1, 3, 2, 25, 4, 59, 9, 41, 57};

	public Purse_Skel() {
		// The capacity of 4 leaves room for the four addService registrations below.
		dispatcher = new Dispatcher((short) 4);

		PurseImpl purseImpl = new PurseImpl();

		KeyStore keyStore = new KeyStore((short) 4);

		// One Session object is registered in all three phases, so any state it keeps carries from
		// input through command to output.
		Session session = new Session(keyStore, JDF);

		// session for the input data phase
		dispatcher.addService(session, Dispatcher.PROCESS_INPUT_DATA);

		// session and RMI service for the command phase
		dispatcher.addService(session, Dispatcher.PROCESS_COMMAND);
		RMIService purseImplService = new RMIService(purseImpl);
		// The RMI service is added after the session in phase 2, in the order the dispatcher
		// receives them.
		dispatcher.addService(purseImplService, Dispatcher.PROCESS_COMMAND);

		// session for the output data phase
		dispatcher.addService(session, Dispatcher.PROCESS_OUTPUT_DATA);

		// register the applet
		register();
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		// register() in the constructor registers the applet. The install arguments are not used.
		new Purse_Skel();
	}

	public boolean select() {
		return true;
	}

	/**
	 *
	 * @see javacard.framework.Applet
	 */

	public void process(javacard.framework.APDU apdu) throws javacard.framework.ISOException {
	    dispatcher.process(apdu);
	    // Asks the runtime to reclaim unreferenced objects after each APDU.
	    javacard.framework.JCSystem.requestObjectDeletion();
	}
}
