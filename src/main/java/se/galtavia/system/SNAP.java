/*
 * Wraps native device calls in static methods. The four external serial port methods check the
 * port number and then call their private native counterparts. loadFPGA checks its array range and
 * mode before calling loadFPGA0, and updateTFTP forwards to updateTFTP0 as is. The other natives
 * are public and are called with no Java-side checks. The constants are bit values, pin masks,
 * port values and negative update codes.
 */
package se.galtavia.system;

public class SNAP {

	static public void setExternalSerialPortEnable(int port, boolean enable) {
		// Accepts only 2, 3, 6, 7, 10, 11, 14 and 15, the numbers from 0 to 15 whose bit 1 (value
		// 2) is set. Any other port throws before the native call is reached, and the three
		// methods below repeat the same check.
		if (port != 2 && port != 3 && port != 6 && port != 7 && port != 10
				&& port != 11 && port != 14 && port != 15) {
			throw new IllegalArgumentException("Invalid port number");
		}
		setExternalSerialPortEnable0(port, enable);
	}
	
	static public boolean getExternalSerialPortEnable(int port) {
		if (port != 2 && port != 3 && port != 6 && port != 7 && port != 10
				&& port != 11 && port != 14 && port != 15) {
			throw new IllegalArgumentException("Invalid port number");
		}
		// The native reports the state as an int, and only 1 maps to true, so 0 or any other value
		// gives false.
		return (getExternalSerialPortEnable0(port) == 1);
	}
	
	static public void setExternalSerialPortAddress(int port, int address) {
		if (port != 2 && port != 3 && port != 6 && port != 7 && port != 10
				&& port != 11 && port != 14 && port != 15) {
			throw new IllegalArgumentException("Invalid port number");
		}
		setExternalSerialPortAddress0(port, address);
	}
	
	static public int getExternalSerialPortAddress(int port) {
		if (port != 2 && port != 3 && port != 6 && port != 7 && port != 10
				&& port != 11 && port != 14 && port != 15) {
			throw new IllegalArgumentException("Invalid port number");
		}
		return getExternalSerialPortAddress0(port);
	}

	
	public static native boolean setRTSCTSFlowControlEnable(int port, boolean enable);
	public static native boolean getRTSCTSFlowControlEnable(int port);
	public static native boolean setSerialPortIrDAEnable(int port, boolean enable);
	public static native void setWatchdogTimeout(int timeout);
	public static native void feedWatchdog();
	public static native int sleep(int reason, int timeout);

	public static native void ethernetEnable(boolean enable);

	public static native void setI2CPinSet(int pinSet);

	public static boolean loadFPGA(byte[] data, int off, int len, int mode, int options) {
		if (data == null) {
			throw new NullPointerException();
		}
		// The off + len < 0 term catches int overflow: with off = 1 and len = Integer.MAX_VALUE
		// the sum wraps negative and would pass the data.length test on its own.
		if (off < 0 || off > data.length || len < 0 ||
			off + len > data.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		// accepted modes are 0..3
		if (mode != 1
				&& mode != 2 
				&& mode != 3
				&& mode != 0) {
			throw new IllegalArgumentException();
		}
		// An empty range succeeds without reaching the native loader, but only after all arguments
		// have been checked.
		if (len == 0) {
			return true;
		}
		return loadFPGA0(data, off, len, mode, options);
	}

	public static int updateTFTP(String file, String server) {
		// There are no argument checks here, and the native's int result is returned unchanged.
		return updateTFTP0(file, server);
	}

	public static native boolean loadFPGA0(byte[] data, int off, int len, int mode, int options);
	private static native void setExternalSerialPortEnable0(int port, boolean enable);
	private static native int getExternalSerialPortEnable0(int port);
	private static native void setExternalSerialPortAddress0(int port, int address);
	private static native int getExternalSerialPortAddress0(int port);
	private static native int updateTFTP0(String file, String server);

	public final static int I2C_STDPINS      = 0;
	public final static int I2C_ALTPINS      = 1;

	public final static int PORT_A           = 1; 
	public final static int PORT_B           = 2; 
	public final static int PORT_C           = 3; 

	/**
	 * Each BIT_n equals 1 shifted left by n, so the values can be OR-ed into masks, and the PIN_
	 * constants below reuse them.
	 */
	public final static int BIT_0            = 1;
	public final static int BIT_1            = 2;
	public final static int BIT_2            = 4;
	public final static int BIT_3            = 8;
	public final static int BIT_4            = 16;
	public final static int BIT_5            = 32;
	public final static int BIT_6            = 64;
	public final static int BIT_7            = 128;

	public static final int PIN_IN3          = BIT_0;

	public static final int PIN_RCE0         = BIT_5;

	public static final int PIN_EXTINT       = BIT_6;

	/** update return codes */
	public final static int UPD_RECV_TIMEOUT      = -1;
	public final static int UPD_NO_SERVER         = -2;
	public final static int UPD_FILE_NOT_FOUND    = -3;
	public final static int UPD_ACCESS_VIOLATION  = -4;
	public final static int UPD_MEMORY            = -5;
	public final static int UPD_CREATE_DIR        = -6;
	public final static int UPD_CREATE_FILE       = -7;
	public final static int UPD_WRITE_FILE        = -8;
	public final static int UPD_WRITE_MPGM        = -9;
	public final static int UPD_WRITE_MPBL        = -10;
	public final static int UPD_WRITE_BL          = -11;
	public final static int UPD_WRITE_FPGA        = -12;
	public final static int UPD_INVALID_PARAM     = -13;
	public final static int UPD_UNKNOWN           = -100;
}
