package jason.client;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import javacard.framework.UserException;

/**
 * Opens a session with an applet in a role and hands back the applet's stub, whose calls go to
 * the card as INVOKE with a freshness counter and an HMAC with the role's key.
 */
public class Ans
{
	private static final int MAC_LENGTH = 32;

	private KeyStore keyStore;

	public Ans(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Selects the applet on the card in the first terminal, logs in with the role and returns a
	 * new stub of the class the applet names.
	 */
	public Remote getApplet(String name, byte role) throws RemoteException {
		byte[] key = keyStore.getKey(name, role);
		if (key == null)
			throw new LoginException("No key for role " + role + " of " + name);
		try {
			// Only the first terminal is used; with none, get(0) throws and the catch below turns
			// that into a RemoteException.
			CardChannel channel = TerminalFactory.getDefault().terminals().list().get(0).connect("*").getBasicChannel();
			// The SELECT answer is the remote class name, and its stub class is that name plus
			// _Stub.
			String className = new String(transmit(channel, new CommandAPDU(0x00, 0xA4, 0x04, 0x00, keyStore.getAid(name), 256)));
			// LOGIN carries the role in P1. The challenge it returns starts every MAC of the
			// session, both ways.
			byte[] challenge = transmit(channel, new CommandAPDU(0x80, 0x20, role, 0x00, 256));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// Held in an array so the handler can change it. The first call sends 1, the value the
			// card expects after LOGIN set its counter to 0.
			short[] counter = {0};
			RemoteRef ref = (RemoteRef) Proxy.newProxyInstance(Ans.class.getClassLoader(), new Class<?>[] {RemoteRef.class},
					(proxy, method, args) -> invoke(channel, mac, challenge, ++counter[0], (Method) args[1], (Object[]) args[2]));
			return (Remote) Class.forName(className + "_Stub").getConstructor(RemoteRef.class).newInstance(ref);
		}
		catch (RemoteException e) {
			// Rethrown as it is, so LoginException and InvalidFreshnessCounterException keep their
			// type.
			throw e;
		}
		catch (Exception e) {
			throw new RemoteException("Cannot open " + name, e);
		}
	}

	/**
	 * Sends one call as INVOKE: counter, method id, arguments and MAC; checks the MAC of the answer
	 * and returns its result or throws its UserException.
	 */
	private static Object invoke(CardChannel channel, Mac mac, byte[] challenge, short counter, Method method, Object[] args) throws Exception {
		String signature = method.getName() + MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
		// Command data is counter (2), method id (2), arguments, then MAC (32), and all of it must
		// fit the 255 bytes of a short APDU.
		ByteBuffer data = ByteBuffer.allocate(255).putShort(counter);
		// The id is the first two bytes of the SHA-1 of name and descriptor, as in getBalance()S.
		data.put(MessageDigest.getInstance("SHA-1").digest(signature.getBytes()), 0, 2);
		for (Object arg : args) {
			if (arg instanceof Short) {
				data.putShort((Short) arg);
			} else if (arg instanceof byte[]) {
				data.put((byte) ((byte[]) arg).length).put((byte[]) arg);
			} else {
				// Any argument but Short or byte[] is taken as short[]. Arrays go with a one-byte
				// length.
				data.put((byte) ((short[]) arg).length);
				for (short value : (short[]) arg)
					data.putShort(value);
			}
		}
		// doFinal resets the Mac, so each call starts again from the challenge, in the order
		// Session.startMac uses.
		mac.update(challenge);
		mac.update(data.array(), 0, data.position());
		data.put(mac.doFinal());
		byte[] answer = transmit(channel, new CommandAPDU(0x80, 0x38, 0x02, 0x02, data.array(), 0, data.position(), 256));
		int length = answer.length - MAC_LENGTH;
		// The card signs the challenge, this call's counter and its answer, so an answer taken
		// from another call fails here.
		mac.update(challenge);
		mac.update(data.array(), 0, 2);
		mac.update(answer, 0, length);
		if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(answer, length, answer.length)))
			throw new RemoteException("Wrong MAC in the answer");
		// The first answer byte is 0x81 for a result or 0x83 for a UserException reason.
		ByteBuffer result = ByteBuffer.wrap(answer, 1, length - 1);
		if (answer[0] == (byte) 0x83)
			throw new UserException(result.getShort());
		if (method.getReturnType() == short.class)
			return result.getShort();
		if (method.getReturnType() == byte[].class)
			return Arrays.copyOfRange(answer, 2, 2 + (answer[1] & 0xff));
		return null;
	}

	/**
	 * Sends a command and returns the data of its answer; 6982 gives LoginException, 6985
	 * InvalidFreshnessCounterException and any other status but 9000 RemoteException.
	 */
	private static byte[] transmit(CardChannel channel, CommandAPDU command) throws CardException, RemoteException {
		ResponseAPDU response = channel.transmit(command);
		switch (response.getSW()) {
		case 0x9000:
			return response.getData();
		case 0x6982:
			throw new LoginException("Security status not satisfied");
		case 0x6985:
			throw new InvalidFreshnessCounterException("Counter refused");
		default:
			throw new RemoteException("Card answered " + Integer.toHexString(response.getSW()));
		}
	}
}
