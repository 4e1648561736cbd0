package java.net;

/**
 * Represents a datagram packet, used to send and receive 
 * packets over connectionless protocols.
 */
public final class DatagramPacket
{
	/**
	 * Invariant after construction: data is never null and 0 <= length <= data.length; offset is
	 * stored as given.
	 */
	private byte[] data;				/* packet data */
	private InetAddress address;		/* packet remote address */
	private int offset;					/* packet data offset */
	private int length;					/* packet length */
	private int port;					/* packet remote port */

	/**
	 * Creates a datagram packet for receiving packets.
	 * @param data Storage for incoming datagram
	 * @param length The size of the packet to receive
	 */
	public DatagramPacket(byte[] data, int length)
	{
		// Receive packets start with no address and port 0; receive fills both with the sender's.
		this(data, 0, length, null, 0);
	}

	/**
	 * Creates a datagram packet for sending packets.
	 * @param data The data packet
	 * @param length The size of the packet
	 * @param address The address of the host to send the packet to
	 * @param port The port to send the packet to
	 */
	public DatagramPacket(byte[] data, int length, InetAddress address,
						  int port)
	{
		this(data, 0, length, address, port);
	}

	/**
	 * Creates a datagram packet for receiving packets.
	 * @param data Storage for incoming datagram
	 * @param offset Offset in this byte array to copy the packet
	 * @param length The size of the packet to receive
	 */
	public DatagramPacket(byte[] data, int offset, int length)
	{
		this(data, offset, length, null, 0);
	}

	/**
	 * Creates a datagram packet for sending packets.
	 * @param data The data packet
	 * @param offset Offset in this byte array to copy the packet
	 * @param length The size of the packet
	 * @param address The address of the host to send the packet to
	 * @param port The port to send the packet to
	 */
	public DatagramPacket(byte[] data, int offset, int length,
						  InetAddress address, int port)
	{
		// Throws NullPointerException for a null buffer and IllegalArgumentException for a length
		// outside 0..data.length; offset is not checked.
		setData(data, offset, length);
		this.address = address;
		this.port = port;
	}

	/**
	 * Get the address of the destination host (if this packet is to be sent)
	 * or the address of the sender (if the packet was received).
	 * @return An InetAddress object identifying the address
	 */
	public InetAddress getAddress()
	{
		return(address);
	}

	/**
	 * Get the byte buffer containing the packet data.
	 * @return The raw byte data of this packet
	 */
	public synchronized byte[] getData()
	{
		return(data);
	}

	/**
	 * Get the length of the data to send or that has been received.
	 * @return length of the data
	 */
	public synchronized int getLength()
	{
		return(length);
	}

	/**
	 * Get the offset of the data to send or that has been received.
	 * @return offset of the data
	 */
	public synchronized int getOffset()
	{
		return(offset);
	}

	/**
	 * Get the port number of the remote host to which the packet will
	 * be sent or the port number of the host from which the packet
	 * was received.
	 * @return The port number
	 */
	public synchronized int getPort()
	{
		return(port);
	}

	/**
	 * Set the IP address of the machine to which this datagram is being
	 * sent.
	 * @param address The InetAddress of the destination host
	 */
	public synchronized void setAddress(InetAddress address)
	{
		this.address = address;
	}

	/**
	 * Set the data buffer for this packet. The length is reduced to the
	 * buffer size if it is larger.
	 * @param data The data buffer for the packet
	 */
	public synchronized void setData(byte[] data)
	{
		if (data == null) throw new NullPointerException("null packet");
		// setLength here checks against the old buffer, which still passes: the new size is below
		// the current length, which already fits the old buffer. Example: length 100 with a new
		// 64-byte buffer gives length 64.
		if (length > data.length) setLength(data.length);
		this.data = data;
	}


	/**
	 * Set the data buffer for this. This sets the data, length and
	 * offset of the packet.
	 * @param data The data buffer for the packet
	 * @param offset The packet data offset
	 * @param length The packet data length
	 * @exception NullPointerException if <code>data</code> is null.
	 */
	public synchronized void setData(byte[] data, int offset, int length)
		throws NullPointerException
	{
		if (data == null) throw new NullPointerException("null packet");
		// Checked before anything is replaced, so a bad length leaves the packet as it was.
		if (length < 0 || length > data.length) {
			throw new IllegalArgumentException("Bad length: " + length);
		}
		this.data = data;
		this.offset = offset;
		setLength(length);
	}

	/**
	 * Set the length of the packet which will be sent or received.
	 * @param length The length of the packet
	 */
	public synchronized void setLength(int length)
		throws IllegalArgumentException
	{
		// Also reached from receive with the byte count read, so an oversized count throws here.
		if (length < 0 || length > data.length) {
			throw new IllegalArgumentException(
			  "Bad length: " + length);
		}
		this.length = length;
	}

	/**
	 * Set the port to send the packet to.
	 * @param port The port number
	 */
	public synchronized void setPort(int port)
	{
		// 0 is accepted here, though an unconnected DatagramSocket.send refuses port 0.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException(
				"Port number out of range: " + port);
		}
		this.port = port;
	}

}
