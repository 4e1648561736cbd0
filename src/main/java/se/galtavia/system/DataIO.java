package se.galtavia.system;

/**
 * Every read and write goes through the one stored address; the size argument of 1, 2 or 4 selects
 * the access width passed to the native methods.
 */
public class DataIO {
	// The address these objects deal with
	private int address = 0;

	//A public constructor that initialises the address
	public DataIO(int address) {
		this.address = address;
	}

	// The native methods
	private native int read0(int address, int size);
	private native void write0(int address, int value, int size);

	// Change address
	public void setAddress(int address) {
		this.address = address;
	}

	public byte readByte() {
		// The cast keeps only the low 8 bits of the native result, so values above 127 come back
		// negative.
		return (byte)read0(address, 1);
	}

	public short readShort() {
		// The cast keeps only the low 16 bits, sign included.
		return (short)read0(address, 2);
	}

	public int readInt() {
		return read0(address, 4);
	}

	public void write(byte toWrite) {
		// The byte widens with sign extension, so 0x80 reaches write0 as -128.
		write0(address, toWrite, 1);
	}

	public void write(short toWrite) {
		// The short widens with sign extension before the native write.
		write0(address, toWrite, 2);
	}

	public void write(int toWrite) {
		write0(address, toWrite, 4);
	}
}
