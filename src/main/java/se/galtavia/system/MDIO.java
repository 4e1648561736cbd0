package se.galtavia.system;

/**
 * Only static native calls; the address and data values go to the management interface unchanged.
 */
public class MDIO {

	/**
	 * Reads a register using the Management Data I/O-Interface
	 */
	public static native int read(int addr);
	
	/**
	 * Writes a register using the Management Data I/O-Interface
	 */
	public static native void write(int addr, int data);	
}
