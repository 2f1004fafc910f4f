package example.purse;

/**
 * Lo stub RMI (vedi l'interfaccia <code>Purse</code>).
 *
 * Rappresenta il <b>Proxy</b> lato client
 * dell'<i>applet</i> in esecuzione su una <code>JavaCard</code>.
 *
 * @see example.purse.Purse
 */
public final class PurseImpl_Stub extends java.rmi.server.RemoteStub
								  implements example.purse.Purse, java.rmi.Remote, jason.client.Stub
{
	/** Seriale dell'oggetto remoto (stub). */
	private static final long serialVersionUID = 2;

	/** Metodi remoti dell'interfaccia <code>Purse</code>. */
	private static java.lang.reflect.Method
			getBalanceMethod,
			increaseBalanceMethod,
			decreaseBalanceMethod,
			concatenateMethod
	;

	/** Java Descriptor File di quest'oggetto. */
	private static final byte[] JDF = {4, -20, -88, 0, 3, 0, -27, -117, 1, 2, 0, 1, 19, 51, 126, 1, 1, 0, 1, 35, -31, 59, 3, 1, 3, 2, 25, 4, 59, 9, 41, 57};

	/**
	 * These fields are filled lazily by the static block, so each Class is looked up only once.
	 */
	static java.lang.Class purseClass;
	static Class arrayShort;
	static Class arrayByte;

	/*
	 * Inizializza i metodi dinamicamente.
	 */
	static {
		try {
			// The signatures looked up here must match Purse exactly. A mismatch fails class
			// initialization with NoSuchMethodError.
			getBalanceMethod = (purseClass == null
							 ? (purseClass = classForName("example.purse.Purse"))
							  : purseClass).getMethod("getBalance");
			increaseBalanceMethod = (purseClass == null
							 ? (purseClass = classForName("example.purse.Purse"))
							  : purseClass).getMethod("increaseBalance", new java.lang.Class[] { Short.TYPE });
			decreaseBalanceMethod = (purseClass == null
							 ? (purseClass = classForName("example.purse.Purse"))
							  : purseClass).getMethod("decreaseBalance", new java.lang.Class[] { Short.TYPE });

			concatenateMethod = (purseClass == null
							 ? (purseClass = classForName("example.purse.Purse"))
							  : purseClass).getMethod("concatenate", new java.lang.Class[] {(arrayShort == null
							 	? (arrayShort = classForName("[S"))
							 	 : arrayShort),
							(arrayByte == null
							 ? (arrayByte = classForName("[B"))
							  : arrayByte),
							(arrayByte == null
							 ? (arrayByte = classForName("[B"))
							  : arrayByte),
							(arrayByte == null
							 ? (arrayByte = classForName("[B"))
							  : arrayByte),
							});
		}
		catch (java.lang.NoSuchMethodException noSuchMethodException) {
			throw new java.lang.NoSuchMethodError("stub class initialization failed");
		}
	}

	/**
	 * Constructor.
	 * @param ref
	 */
	public PurseImpl_Stub(java.rmi.server.RemoteRef ref) {
		super(ref);
	}

	/**
	 * Vedi classe originale.
	 * @see example.purse.Purse
	 */
	public short getBalance() throws java.rmi.RemoteException {
		try {
			// The final argument is the method hash. Every call passes 0L and identifies the
			// method by the reflected Method object.
			// The remote call returns a boxed Short. A null or different type would throw at this
			// cast.
			return ((java.lang.Short) ref.invoke(this, getBalanceMethod, new java.lang.Object[0], 0L)).shortValue();
		}
		catch (java.lang.RuntimeException e) {
			throw e;
		}
		catch (java.rmi.RemoteException e){
			throw e;
		}
		catch (java.lang.Exception e){
			// Any checked exception that Purse does not declare is wrapped, so callers only ever
			// see the declared types.
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Vedi classe originale.
	 * @see example.purse.Purse
	 */
	public void increaseBalance(short value) throws javacard.framework.UserException, java.rmi.RemoteException {
		try {
			ref.invoke(this, increaseBalanceMethod, new java.lang.Object[] {new java.lang.Short(value)}, 0L);
		}
		catch (java.lang.RuntimeException e){
			throw e;
		}
		catch (java.rmi.RemoteException e){
			throw e;
		}
		catch (javacard.framework.UserException e){
			// UserException has to be rethrown before the generic Exception catch. Otherwise the
			// card's reason code would be hidden inside an UnexpectedException.
			throw e;
		}
		catch (java.lang.Exception e){
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Vedi classe originale.
	 * @see example.purse.Purse
	 */
	public void decreaseBalance(short value) throws javacard.framework.UserException, java.rmi.RemoteException {
		try {
			ref.invoke(this, decreaseBalanceMethod, new java.lang.Object[] {new java.lang.Short(value)}, 0L);
		}
		catch (java.lang.RuntimeException e){
			throw e;
		}
		catch (java.rmi.RemoteException e){
			throw e;
		}
		catch (javacard.framework.UserException e){
			throw e;
		}
		catch (java.lang.Exception e){
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Vedi classe originale.
	 * @see example.purse.Purse
	 */
	public byte[] concatenate(short[] shortArray, byte[] byteArray1, byte[] byteArray2, byte[] byteArray3) throws java.rmi.RemoteException {
		try {
			return (byte[]) ref.invoke(this, concatenateMethod, new java.lang.Object[] {shortArray, byteArray1, byteArray2, byteArray3}, 0L);
		} catch (java.lang.RuntimeException e){
			throw e;
		} catch (java.rmi.RemoteException e){
			throw e;
		} catch (java.lang.Exception e) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Ritorna il Java Descriptor File.
	 * @return <code>byte[]</code> Java Descriptor File
	 */
	public byte[] getJDF() {
		// Returns the shared static array itself. Changing its contents would change the
		// descriptor seen by every stub.
		return JDF;
	}

	/*
	 * Classi caricate in modo pigro per la ricerca dei metodi.
	 */

	/**
	 * Carica una classe per nome.
	 */
	static java.lang.Class classForName(String className) {
		try {
			return java.lang.Class.forName(className);
		}
		catch (java.lang.ClassNotFoundException classNotFoundException) {
			// Turns the checked lookup failure into an Error so it can be thrown from a static
			// initializer.
			throw new java.lang.NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
}
