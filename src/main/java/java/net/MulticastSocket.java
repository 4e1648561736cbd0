package java.net;

import java.io.IOException;

/**
 * The multicast datagram socket class is useful for sending
 * and receiving IP multicast packets.
 * A very simple example of it would be
 * <blockquote>
 * <pre>
 * MulticastSocket s = new MulticastSocket(6789);
 * s.setTimeToLive(1);
 * s.joinGroup(InetAddress.getByName("229.9.1.255"));
 * DatagramPacket hi = new DatagramPacket(msg,
 *   msg.length,
 *   InetAddress.getByName("228.5.6.7"), 6789);
 * s.send(hi);
 * // get reply
 * byte[] buf = new byte[1000];
 * DatagramPacket recv = new DatagramPacket(buf, buf.length);
 * s.receive(recv);
 * </pre>
 * </blockquote>
 */
public class MulticastSocket extends DatagramSocket
{

/**
 * Create a multicast socket.
 * @exception IOException if I/O error occurs
 */
public MulticastSocket()
	throws IOException
{
	super();
}

/**
 * Create a multicast socket and bind it to a specific port.
 * @param port port to use
 * @exception IOException if I/O error occurs
 */
public MulticastSocket(int port)
	throws IOException
{
	super(port);
}

/* Native multicast methods */
private native int joinGroup(int sfd, int ip);
private native int leaveGroup(int sfd, int ip);
private native int getTTL(int sfd);
private native int setTTL(int sfd, int ttl);
private native int getInterface(int sfd);
private native int setInterface(int sfd, int intf);

/**
 * Get the address of the default outgoing interface.
 * @exception SocketException if I/O error occurs.
 */
public synchronized InetAddress getInterface()
	throws SocketException
{
	byte[] addy = new byte[4];
	int ret;
	// -1 signals failure; any other value is the packed interface address.
	if ((ret = getInterface(sfd)) == -1) {
		throw new SocketException("Error getting interface in " +
									"MulticastSocket");
	}
	// Unpack as in InetAddress, e.g. 0xE0000001 gives 224, 0, 0, 1.
	addy[0] = (byte) ((ret >> 24)&0xff);
	addy[1] = (byte) ((ret >> 16)&0xff);
	addy[2] = (byte) ((ret >> 8)&0xff);
	addy[3] = (byte) (ret & 0xff);

	return(new InetAddress(addy));
}

/**
 * Get the default time-to-live for multicast packets sent out
 * on the socket.
 * @return TTL for socket
 */
public int getTimeToLive()
	throws IOException
{
	int ret;
	if ((ret = getTTL(sfd)) < 0) {
		throw new IOException("Error getting TTL in MulticastSocket");
	}

	return(ret);
}

/**
 * Join a multicast address.
 * @param mcastaddr The multicast address to join
 * @exception IOException if I/O error occurs.
 */
public void joinGroup(InetAddress mcastaddr)
	throws IOException
{
	// Checked before the native call; a null address throws NullPointerException.
	if (mcastaddr.isMulticastAddress() == false) {
		throw new IOException("Not a multicast address");
	}

	int ip = 0;
	byte[] addy = mcastaddr.getAddress();
	ip += (addy[0]&0xFF)<<24;
	ip += (addy[1]&0xFF)<<16;
	ip += (addy[2]&0xFF)<<8;
	ip += (addy[3]&0xFF);

	if (joinGroup(sfd, ip) < 0) {
		throw new IOException("Error joining group in MulticastSocket");
	}

	return;
}

/**
 * Leave a multicast group.
 * @param mcastaddr The multicast address to leave
 * @exception IOException if I/O error occurs.
 */
public void leaveGroup(InetAddress mcastaddr)
	throws IOException
{
	if (mcastaddr.isMulticastAddress() == false) {
		throw new IOException("Not a multicast address");
	}

	int ip = 0;
	byte[] addy = mcastaddr.getAddress();
	// Same packing as joinGroup.
	ip += (addy[0]&0xFF)<<24;
	ip += (addy[1]&0xFF)<<16;
	ip += (addy[2]&0xFF)<<8;
	ip += (addy[3]&0xFF);

	if (leaveGroup(sfd, ip) < 0) {
		throw new IOException("Error leaving group in MulticastSocket");
	}

	return;
}

/**
 * Send a packet with a given time-to-live on this socket.
 * @param p The multicast packet to send
 * @param ttl The time-to-live to use
 * @exception IOException if I/O error occurs.
 */
public synchronized void send(DatagramPacket p, byte ttl)
	throws IOException
{
	int oldTtl;

	// The old TTL is saved, the given one is set for this one packet, then the old one is
	// restored, also when the send fails. Holding the socket lock keeps the synchronized TTL
	// methods out until the restore.
	if ((oldTtl = getTTL(sfd)) < 0 || setTTL(sfd, ttl) < 0) {
		throw new IOException("Error setting TTL in MulticastSocket");
	}
	try {
		synchronized(p) {
			send(p);
		}
	} finally {
		setTTL(sfd, oldTtl);
	}

	return;
}

/**
 * Set the default outgoing interface for multicast packets.
 * @param inf The InetAddress to use
 * @exception SocketException if I/O error occurs.
 */
public synchronized void setInterface(InetAddress inf)
	throws SocketException
{
	int ip = 0;
	byte[] addy = inf.getAddress();
	ip += (addy[0]&0xFF)<<24;
	ip += (addy[1]&0xFF)<<16;
	ip += (addy[2]&0xFF)<<8;
	ip += (addy[3]&0xFF);

	if (setInterface(sfd, ip) < 0) {
		throw new SocketException("Error setting interface in " +
									"MulticastSocket");
	}

	return;
}

/**
 * Set the default time-to-live for multicast packets sent out
 * on this socket.
 * @param ttl The time-to-live value
 * @exception IOException if I/O error occurs.
 */
public synchronized void setTimeToLive(int ttl)
	throws IOException
{
	if (setTTL(sfd, ttl) < 0) {
		throw new IOException("Error setting TTL in MulticastSocket");
	}

	return;
}

/**
 * Get the default time-to-live for multicast packets sent out
 * on the socket.
 * @return TTL for socket
 * @exception IOException if I/O error occurs.
 */
public synchronized int getTTL()
	throws IOException
{
	// Same as getTimeToLive; setTTL below likewise forwards to setTimeToLive.
	return getTimeToLive();
}

/**
 * Set the TTL (Time-to-live) option for multicast packets sent on this socket.
 * @param ttl The time-to-live
 * @exception IOException if I/O error occurs.
 */
public void setTTL(int ttl)
	throws IOException
{
	setTimeToLive(ttl);
}

}
