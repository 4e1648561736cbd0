package java.net;

import java.io.IOException;

/**
 * This class represents a connectionless (UDP) socket.
 * There are no
 * guarantees about reliable delivery or sequential arrival of packets
 * with this kind of socket.
 */
public class DatagramSocket
{
	private int port;						/* local port number */
	private InetAddress address;			/* local IP address */
	private int remotePort;					/* remote port number */
	private InetAddress remoteAddress;		/* remote IP address */
	private boolean isConnected = false;	/* tags if socket connected or not */
	private boolean isClosed = false;		/* tags if socket closed or not */
	/**
	 * Package-private so MulticastSocket can pass it to its own natives; the natives report
	 * failure with a negative value.
	 */
	int sfd;								/* socket file descriptor */

	/**
	 * Creates a datagram socket on the given port and on the given
	 * local address, to receive packets.
	 * @param port The port number of the desired socket
	 * @param address The local InetAddress of the desired socket
	 * @exception SocketException if an I/O error occurs when creating the socket.
	 */
	public DatagramSocket(int port, InetAddress address)
		throws SocketException
	{
		int ret;
		this.address = address;

		// Port 0 asks the bind to choose a free port; the chosen one is stored below.
		if (port >= 0 && port < 65536) {
			this.port = port;
		} else {
			throw new IllegalArgumentException(
			  "port is out of range: " + port);
		}

		/* 2 selects a datagram socket */
		if ((sfd = createSocket(2)) < 0) {
			throw new SocketException("Can't create socket");
		}
		// bindSocket returns the bound port, or a negative value on failure. A null address throws
		// NullPointerException here.
		if ((ret = bindSocket(sfd, this.address.getAddress(), port)) < 0) {
			closeSocket(sfd);
			throw new SocketException("Can't bind socket");
		}
		// The returned port is kept only for port 0; otherwise the requested port stays.
		if (port == 0) {
			this.port = ret;
		}
	}

	/**
	 * Creates a datagram socket on the given port and to receive packets
	 * from every address.
	 * @param port The port number of the desired socket
	 * @exception SocketException if an I/O error occurs when creating the socket.
	 */
	public DatagramSocket(int port)
		throws SocketException
	{
		int ret;

		try {
			address = InetAddress.getByName("0.0.0.0");
		}
		catch (UnknownHostException e) {
		}

		if (port >= 0 && port < 65536) {
			this.port = port;
		} else {
			throw new IllegalArgumentException(
			  "port is out of range: " + port);
		}

		/* 2 selects a datagram socket */
		if ((sfd = createSocket(2)) < 0) {
			throw new SocketException("Can't create socket");
		}
		if ((ret = bindSocket(sfd, address.getAddress(), port)) < 0) {
			closeSocket(sfd);
			throw new SocketException("Can't bind socket");
		}
		if (port == 0) {
			this.port = ret;
		}
	}

	/**
	 * Creates a datagram socket, to receive packets
	 * from every address on a randomly chosen port.
	 * @exception SocketException if an I/O error occurs when creating the socket.
	 */
	public DatagramSocket()
		throws SocketException
	{
		this(0);
	}

	/*
	 * Native methods for datagram sockets
	 */
	private native int createSocket(int type);
	private native int bindSocket(int sfd, byte addy[], int port);
	private native int connectSocket(int sfd, byte addy[], int port);
	private native int closeSocket(int sfd);
	private native int readSocket(int sfd, byte data[], int len, int offset);
	private native int recvFrom(int sfd, byte data[], int offset, int len,
									byte addy[], int port[]);
	private native int writeSocket(int sfd, byte data[], int offset, int len);
	private native void flush(int sfd);
	private native int infoSocket(int sfd, byte addy[], int port[]);
	private native int sendTo(int sfd, byte data[], int offset, int len,
									byte addy[], int port	);
	private native int getSendBufferSize(int sfd);
	private native int getReceiveBufferSize(int sfd);
	private native int getSoTimeout(int sfd);
	private native int setSendBufferSize(int sfd, int size);
	private native int setReceiveBufferSize(int sfd, int size);
	private native int setSoTimeout(int sfd, int timeout);

	/**
	 * Closes this DatagramSocket.
	 */
	public void close()
	{
		// A second close does nothing, so close may be called more than once.
		if (!isClosed) {
			closeSocket(sfd);
			isClosed = true;
		}
	}

	/**
	 * Connects the socket to a remote address for this socket. When a
	 * socket is connected to a remote address, packets may only be
	 * sent to or received from that address.
	 * @param address The remote InetAddress to connect to
	 * @param port The remote port number
	 * @exception SocketException if the socket can't be recreated or bound.
	 */
	public synchronized void connect(InetAddress address, int port)
		throws IOException
	{
		// Connecting a closed socket returns quietly instead of throwing.
		if (isClosed) {
			return;
		}
		if (address == null) {
			throw new IllegalArgumentException("null address");
		}
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException(
			  "Bad port number: " + port);
		}
		// A socket already connected is replaced: the old descriptor is closed, and a new one is
		// created and bound to the same local address and port before connecting to the new peer.
		// Until that connect succeeds the socket has no peer.
		if (isConnected == true) {
			closeSocket(sfd);
			isConnected = false;
			remotePort = -1;
			remoteAddress = null;
			/* 2 selects a datagram socket */
			if ((sfd = createSocket(2)) < 0) {
				throw new SocketException("Can't create socket");
			}
			if (bindSocket(sfd, this.address.getAddress(), this.port) < 0) {
				close();
				throw new SocketException("Can't bind socket");
			}
		}

		// Failure here surfaces as IllegalArgumentException, not SocketException.
		if (connectSocket(sfd, address.getAddress(), port) < 0) {
			throw new IllegalArgumentException(
				"Can't connect to remote host");
		}

		remoteAddress = address;
		remotePort = port;
		isConnected = true;
	}

	/**
	 * Disconnects the socket.
	 */
	public synchronized void disconnect()
	{
		// A closed socket has no descriptor left to replace.
		if (isClosed) {
			return;
		}
		closeSocket(sfd);
		// A new descriptor bound to the same local address and port sends to and receives from
		// any address again, as before connect. After disconnect, getPort reports -1 and
		// getInetAddress reports null.
		if ((sfd = createSocket(2)) >= 0) {
			bindSocket(sfd, this.address.getAddress(), this.port);
		}
		isConnected = false;
		remotePort = -1;
		remoteAddress = null;
	}

	/**
	 * Returns the internet address or hostname to which this
	 * socket is connected. If the socket is not connected, it returns null.
	 * @return An InetAddress object (remote address)
	 */
	public InetAddress getInetAddress()
	{
		return (remoteAddress);
	}

	/**
	 * Returns the local address to which the socket is bound.
	 * @return An InetAddress object (local address)
	 */
	public InetAddress getLocalAddress()
	{
		return(address);
	}

	/**
	 * Returns the local port to which this socket is bound.
	 * @return The local port number
	 */
	public int getLocalPort()
	{
		return(port);
	}

	/**
	 * Returns the port to which this socket is connected.
	 * @return The connected port number
	 */
	public int getPort()
	{
		return(remotePort);
	}

	/**
	 * Returns the setting for SO_RCVBUF.
	 * @return The setting for SO_RCVBUF.
	 * @exception SocketException if an I/O error occurs.
	 */
	public int getReceiveBufferSize()
		throws SocketException
	{
		int ret;
		// Negative native results signal failure, so valid sizes are always zero or more.
		if ((ret = getReceiveBufferSize(sfd)) < 0) {
			throw new SocketException("Error in getReceiveBufferSize");
		}
		return ret;
	}

	/**
	 * Returns the setting for SO_SNDBUF.
	 * @return The setting for SO_SNDBUF.
	 * @exception SocketException if an I/O error occurs.
	 */
	public int getSendBufferSize()
		throws SocketException
	{
		int ret;
		if ((ret = getSendBufferSize(sfd)) < 0) {
			throw new SocketException("Error in getSendBufferSize");
		}
		return ret;
	}

	/**
	 * Returns the setting for SO_TIMEOUT.
	 * @return The setting for SO_TIMEOUT.
	 * @exception SocketException if an I/O error occurs.
	 */
	public int getSoTimeout()
		throws SocketException
	{
		int ret;
		if ((ret = getSoTimeout(sfd)) < 0) {
			throw new SocketException("Error in getSoTimeout");
		}
		return ret;
	}

	/**
	 * Receive a datagram packet from this socket. When this method
	 * returns, the DatagramPacket's buffer is filled with the data
	 * received. The datagram packet also contains the sender's IP
	 * address, and the port number on the sender's machine. This method
	 * blocks until a datagram is received. The length field of the
	 * datagram packet object contains the length of the received
	 * message.
	 * @param packet The packet to receive
	 * @exception IOException if an I/O error occurs.
	 */
	public synchronized void receive(DatagramPacket packet)
		throws IOException
	{
		// Holding the packet lock keeps other threads from swapping its buffer, offset or length
		// between reading them and storing the result; the socket lock serializes receives.
		synchronized(packet) {

			byte[] data = packet.getData();
			// IPv4 only: the native fills four address bytes and writes the sender port into
			// port[0].
			byte[] addy = new byte[4];
			int ret;
			int[] port = new int[1];

			// The room after the offset is passed, not the packet length, so a length shrunk by
			// an earlier receive does not limit the next one.
			if ((ret = recvFrom(sfd, data, packet.getOffset(),
								 data.length - packet.getOffset(), addy, port)) < 0 ) {
				throw new IOException("Error receiving datagram packet");
			}

			// The byte count read becomes the packet length, e.g. a 12-byte datagram into a
			// 1000-byte buffer leaves length 12.
			packet.setLength(ret);
			// The sender address carries no hostname; setPort rejects ports outside 0..65535.
			packet.setAddress(new InetAddress(addy));
			packet.setPort(port[0]);
		}

		return;
	}

	/**
	 * Sends a datagram packet from this socket. The DatagramPacket
	 * includes information indicating the data to be sent, its length,
	 * the IP address of the remote host, and the port number on the
	 * remote host.
	 * @param packet The DatagramPacket to be sent
	 * @exception IOException if an I/O error occurs.
	 */
	public void send(DatagramPacket packet)
		throws IOException
	{
		synchronized(packet) {
			if (isConnected == true) {
				// A connected socket sends only to its peer: the port is compared first, then all
				// four address bytes must match. A packet with no address throws
				// NullPointerException below.
				if (packet.getPort() != remotePort) {
					throw new IllegalArgumentException(
					  "Packet address and connect address differs");
				}

				byte[] p1 = packet.getAddress().getAddress();
				byte[] p2 = remoteAddress.getAddress();

				if (!(p1[0]==p2[0] && p1[1]==p2[1] &&
					  p1[2]==p2[2] && p1[3]==p2[3])) {
					throw new IllegalArgumentException(
					  "Packet address and connect address differs");
				}

				// No destination is passed, because the connected descriptor already has one.
				if (writeSocket(sfd, packet.getData(), packet.getOffset(),
						packet.getLength()) < 0) {
					throw new IOException(
					  "Can't send data to host: " +
					  packet.getAddress().getHostAddress());
				}
			}

			/* connection less packet */
			else {
				if (packet.getAddress() == null) {
					throw new IOException("Bad address");
				}

				// Port 0, the default from the receive constructors, is refused for unconnected
				// sends.
				if (packet.getPort() == 0) {
					throw new IOException("Bad port");
				}

				if (sendTo(sfd, packet.getData(), packet.getOffset(),
						packet.getLength(), packet.getAddress().getAddress(),
						packet.getPort()) < 0) {
					throw new IOException(
					  "Can't send data to host: " +
					  packet.getAddress().getHostAddress());
				}
			}
		}

		return;
	}

	/**
	 * Sets the SO_RCVBUF option to the specified value for this
	 * DatagramSocket. The SO_RCVBUF option is used by the network
	 * implementation as a hint to size the underlying network I/O
	 * buffers. The SO_RCVBUF setting may also be used by the network
	 * implementation to determine the maximum size of the packet
	 * that can be received on this socket.<P>
	 * As SO_RCVBUF is only a hint, applications that want to verify
	 * what size the buffers were set to should call getReceiveBufferSize()
	 * @param size The size to which to set the receive buffer size.
	 * @exception SocketException if an I/O error occurs.
	 */
	public void setReceiveBufferSize(int size)
		throws SocketException
	{
		// The size goes to the native unchecked; only a negative result is an error.
		if (setReceiveBufferSize(sfd, size) < 0) {
			throw new SocketException("Error in setReceiveBufferSize");
		}
	}

	/**
	 * Sets the SO_SNDBUF option to the specified value for this
	 * DatagramSocket. The SO_SNDBUF option is used by the network
	 * implementation as a hint to size the underlying network I/O
	 * buffers.
	 * <P>
	 * As SO_SNDBUF is only a hint, applications that want to verify
	 * what size the buffers were set to should call getSendBufferSize().
	 * @param size The size to which to set the send buffer size.
	 * @exception SocketException if an I/O error occurs.
	 */
	public void setSendBufferSize(int size)
		throws SocketException
	{
		if (setSendBufferSize(sfd, size) < 0) {
			throw new SocketException("Error in setSendBufferSize");
		}
	}

	/**
	 * Sets the SO_TIMEOUT option to the specified value for this
	 * DatagramSocket. <P>
	 * SO_TIMEOUT is the timeout (in milliseconds)
	 * for methods that block for communication with the entity
	 * at the socket.
	 * @param ms The number of milliseconds to set the value to
	 * @exception SocketException if an I/O error occurs.
	 */
	public void setSoTimeout(int ms)
		throws SocketException
	{
		if (setSoTimeout(sfd, ms) < 0) {
			throw new SocketException("Error in setSotimeout");
		}
	}

}
