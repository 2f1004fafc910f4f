/*
 * Stand-in for the card runtime's Java Card RMI service (jcardsim ships this class with empty
 * bodies). It calls the remote object by reflection.
 */
package javacard.framework.service;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.rmi.Remote;
import java.security.MessageDigest;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.UserException;

/**
 * Answers SELECT with the class name of the remote object, and INVOKE (method id, then the
 * arguments) with 0x81 and the result, or 0x83 and the reason of a UserException.
 */
public class RMIService extends BasicService
{
	public static final byte DEFAULT_RMI_INVOKE_INSTRUCTION = 0x38;

	private Remote remote;

	public RMIService(Remote remote) {
		this.remote = remote;
	}

	public boolean processCommand(APDU apdu) {
		byte[] buffer = apdu.getBuffer();
		ByteBuffer out = ByteBuffer.wrap(buffer, ISO7816.OFFSET_CDATA, buffer.length - ISO7816.OFFSET_CDATA);
		// This stub answers SELECT with the bare class name, which Ans needs. Java Card's
		// RMIService answers with FCI data holding the initial object reference.
		if (buffer[ISO7816.OFFSET_CLA] == 0 && buffer[ISO7816.OFFSET_INS] == ISO7816.INS_SELECT)
			out.put(remote.getClass().getName().getBytes());
		else if (buffer[ISO7816.OFFSET_INS] == DEFAULT_RMI_INVOKE_INSTRUCTION)
			invoke(ByteBuffer.wrap(buffer, ISO7816.OFFSET_CDATA, buffer[ISO7816.OFFSET_LC] & 0xff), out);
		else
			return false;
		buffer[ISO7816.OFFSET_LC] = (byte) (out.position() - ISO7816.OFFSET_CDATA);
		return true;
	}

	private void invoke(ByteBuffer in, ByteBuffer out) {
		Method method = find(in.getShort());
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < args.length; i++) {
			if (types[i] == short.class) {
				args[i] = in.getShort();
			} else if (types[i] == byte[].class) {
				byte[] array = new byte[in.get() & 0xff];
				in.get(array);
				args[i] = array;
			} else {
				short[] array = new short[in.get() & 0xff];
				for (int j = 0; j < array.length; j++)
					array[j] = in.getShort();
				args[i] = array;
			}
		}
		try {
			Object result = method.invoke(remote, args);
			out.put((byte) 0x81);
			if (result instanceof Short)
				out.putShort((Short) result);
			else if (result instanceof byte[])
				out.put((byte) ((byte[]) result).length).put((byte[]) result);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			out.put((byte) 0x83).putShort(((UserException) e.getCause()).getReason());
		} catch (IllegalAccessException e) {
			ISOException.throwIt(ISO7816.SW_UNKNOWN);
		}
	}

	/**
	 * The method of the remote interfaces whose id, the first two bytes of the SHA-1 of its name
	 * and JVM descriptor, is the one given.
	 */
	private Method find(short id) {
		try {
			for (Class<?> type : remote.getClass().getInterfaces())
				for (Method method : type.getMethods()) {
					String signature = method.getName() + MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
					if (ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest(signature.getBytes())).getShort() == id)
						return method;
				}
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		return null;
	}
}
