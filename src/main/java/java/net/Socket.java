package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class models a TCP client socket.
 */
public class Socket
{
	private InetAddress localAddress;	/* local address */
	private int localPort;				/* local port */
	private InetAddress address;		/* remote address */
	private int port;					/* remote port */
	/**
	 * Comes from createSocket, or from ServerSocket.accept through the package constructor.
	 * close() releases it.
	 */
	private int fd;						/* file descriptor */
	private boolean isClosed;			/* tags if socket closed or not */

	/*
	 * Native methods for TCP clients
	 */
	private native int createSocket(int type);
	private native int connectSocket(int fd, byte addy[], int port);
	private native int readSocket(int fd, byte data[], int offset, int len);
	private native int writeSocket(int fd, byte data[], int offset, int len);
	private native int availableSocket(int fd);
	private native int closeSocket(int fd);

	/**
	 * Package-private: wraps a descriptor that ServerSocket.accept got.
	 */
	Socket(int fd, InetAddress localAddress, int localPort,
		   InetAddress address, int port)
	{
		this.fd = fd;
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.address = address;
		this.port = port;
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * on the named host.
	 * @param host The host name
	 * @param port The port number
	 * @exception IOException if the host is unknown or the socket can't connect.
	 */
	public Socket(String host, int port)
		throws IOException
	{
		// The port is checked before the lookup and the native calls, so a bad port leaves no
		// descriptor to release.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException(
				"Port value out of range: " + port);
		}
		address = InetAddress.getByName(host);
		this.port = port;

		/* Create socket; 1 selects a stream socket */
		if ((fd = createSocket(1)) < 0) {
			throw new IOException("Can't create socket");
		}
		// connectSocket returns the local port, or a negative value on failure.
		if ((localPort = connectSocket(fd, address.getAddress(), port)) < 0) {
			// The caller gets no Socket when the constructor throws, so the descriptor has to be
			// released here.
			closeSocket(fd);
			throw new IOException("Can't connect to " + host + ":" + port);
		}
	}

	/**
	 * Returns an input stream for reading bytes from this socket.
	 * @return an input stream
	 */
	public InputStream getInputStream()
	{
		return new InputStream() {
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				// The mask maps the byte to 0..255, so a byte of 0xff is never taken for -1, the
				// end of the stream.
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				// A zero-length read returns 0 right away without reaching readSocket, as
				// InputStream.read requires.
				if (len == 0) {
					return 0;
				}
				// -1 is the end of the stream; anything below is an error or a read timeout.
				int ret = readSocket(fd, b, off, len);
				if (ret < -1) {
					throw new IOException("Error reading socket");
				}
				return ret;
			}

			public int available() throws IOException
			{
				int ret;
				if ((ret = availableSocket(fd)) < 0) {
					throw new IOException("Error in available");
				}
				return ret;
			}

			public void close() throws IOException
			{
				// Closing either stream closes the whole socket, and the other stream stops
				// working with it.
				Socket.this.close();
			}
		};
	}

	/**
	 * Returns an output stream for writing bytes to this socket.
	 * @return an output stream
	 */
	public OutputStream getOutputStream()
	{
		return new OutputStream() {
			public void write(int b) throws IOException
			{
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				if (writeSocket(fd, b, off, len) < 0) {
					throw new IOException("Error writing socket");
				}
			}

			public void close() throws IOException
			{
				Socket.this.close();
			}
		};
	}

	/**
	 * Closes this socket; a second close does nothing.
	 * @exception IOException if an I/O error occurs when closing the socket.
	 */
	public synchronized void close()
		throws IOException
	{
		if (!isClosed) {
			// The flag is set before closeSocket, so a second close never reaches the native call,
			// even if the first call failed.
			isClosed = true;
			closeSocket(fd);
		}
	}

}
