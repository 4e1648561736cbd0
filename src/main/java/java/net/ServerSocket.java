package java.net;

import java.io.IOException;

/**
 * This class models a TCP server socket.
 */
public class ServerSocket
{
	private InetAddress address;	/* local address */
	private int port;				/* local port */
	private int fd;					/* file descriptor */
	private int backlog;			/* backlog length */
	/**
	 * False until the first accept, which performs the listen.
	 */
	private boolean listenDone;		/* tells us if listenSocket done or not */
	private boolean isClosed;		/* tags if socket closed or not */

	/*
	 * Native methods for TCP servers
	 */
	protected native int createSocket(int type);
	protected native int bindSocket(int fd, byte addy[], int port);
	protected native int acceptSocket(int fd, byte addy[], int port[]);
	protected native int listenSocket(int fd, int backlog);
	protected native int closeSocket(int fd);
	protected native int setSoTimeout(int fd, int ms);
	protected native int getSoTimeout(int fd);

	/**
	 * Package-private: leaves fd at 0 and creates no native socket.
	 */
	ServerSocket() {}

	/**
	 * Creates a server socket on a specified port with a maximum
	 * length for the queue and a certain local address.
	 * @param port The port number of the server socket
	 * @param backlog The maximum queue length for incoming connection
	 * @param bind_addr The InetAddress to use for the server
	 * @exception IOException if an I/O error occurs when creating the socket.
	 */
	public ServerSocket(int port, int backlog, InetAddress bind_addr)
		throws IOException
	{
		int ret;

		// Port 0 is accepted: the bind below then chooses a free port.
		if (port >= 0 && port <= 65535) {
			this.port = port;
		} else {
			throw new IllegalArgumentException(
				"Port value out of range: " + port);
		}

		/* Create socket; 1 selects a stream socket */
		if ((fd = createSocket(1)) < 0) {
			throw new IOException("Can't create socket");
		}

		/* bind address */
		if (bind_addr == null) {
			// A null bind_addr goes to the native bind as null.
			ret = bindSocket(fd, null, port);
		} else {
			ret = bindSocket(fd, bind_addr.getAddress(), port);
		}

		if (ret < 0) {
			// Close the descriptor before throwing so a failed bind does not hold it open.
			closeSocket(fd);
			throw new IOException("Can't bind to address");
		}
		// bindSocket returns the bound port, the chosen one for port 0.
		this.port = ret;

		if (bind_addr != null) {
			address = bind_addr;
		} else {
			// With no bind address, getInetAddress reports the local host's address.
			address = InetAddress.getLocalHost();
		}

		// Zero or negative means the default of 5; ServerSocket(int) relies on this by passing 0.
		if (backlog <= 0) {
			this.backlog = 5;
		} else {
			this.backlog = backlog;
		}
	}


	/**
	 * Creates a server socket on a specified port on an unspecified
	 * local address.
	 * @param port The port number of the server socket
	 * @param backlog The maximum queue length for incoming connection
	 * @exception IOException if an I/O error occurs when creating the socket.
	 */
	public ServerSocket(int port, int backlog)
		throws IOException
	{
		this (port, backlog, null);
	}

	/**
	 * Creates a server socket on a specified port with the default queue
	 * length and an unspecified local address.
	 * @param port The port number of the server socket
	 * @exception IOException if an I/O error occurs when creating the socket.
	 */
	public ServerSocket(int port)
		throws IOException
	{
		this(port, 0 , null);
	}

	/**
	 * Returns the local address of this server socket.
	 * @return The server's address
	 */
	public InetAddress getInetAddress()
	{
		return(address);
	}

	/**
	 * Returns the local port (to which this server is listening).
	 * @return The server's port
	 */
	public int getLocalPort()
	{
		return(port);
	}

	/**
	 * Close this ServerSocket; a second close does nothing.
	 * @exception IOException if an I/O error occurs when closing the socket.
	 */
	public synchronized void close()
		throws IOException
	{
		if (!isClosed) {
			isClosed = true;
			closeSocket(fd);
		}
	}

	/**
	 * Get ServerSocket Timeout
	 * @return timeout
	 * @exception IOException if an I/O error occurs
	 */
	public synchronized int getSoTimeout()
		throws IOException
	{
		int ret;

		if ((ret  = getSoTimeout(fd)) < 0) {
			throw new IOException("Error in getSoTimeout");
		}

		return ret;
	}

	/**
	 * Set ServerSocket timeout
	 * @param ms timeout
	 * @exception SocketException if an I/O error occurs
	 */
	public synchronized void setSoTimeout(int ms)
		throws SocketException
	{
		if (setSoTimeout(fd, ms) < 0) {
			throw new SocketException("Error in setSoTimeout");
		}
	}

	/**
	 * Accept a connection on this socket.  This method blocks until
	 * a connection is made.
	 * @return a new Socket representing the connection
	 * @exception IOException if listening or accepting fails
	 */
	public Socket accept()
		throws IOException
	{
		int fd2;
		byte[] addy = new byte[4] ;
		int[] port = new int[1] ;

		/* listening needed */
		if (listenDone == false) {
			// Listening waits for the first accept and uses the stored backlog; listenDone makes
			// it happen once.
			if (listenSocket(fd, backlog) < 0) {
				throw new IOException("Error listening to socket");
			}
			listenDone = true;
		}

		/* Accept the incoming connection */
		if ((fd2 = acceptSocket(fd, addy, port)) < 0) {
			throw new IOException("Error accepting socket");
		}

		// The new Socket gets the server's address and port as its local side, and the peer
		// address and port from accept.
		Socket sock = new Socket(fd2, this.address, this.port,
								 new InetAddress(addy), port[0]);

		return(sock);
	}

}
