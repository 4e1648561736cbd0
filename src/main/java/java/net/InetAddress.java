package java.net;

/**
 * This class models an Internet address. It does not have a public
 * constructor; instances are built from the resolver methods
 * of this class.
 */
public final class InetAddress
{
	/**
	 * Always four bytes, IPv4 only. getAddress hands out this array itself, so writing to the
	 * result changes this address.
	 */
	private byte[] address = new byte[4];	/* IP raw address */
	private String hostname;				/* host name */

	/* Native methods for InetAddress */
	private native int getHostByName(String host);
	private native String getHostByIp(int ip);
	private native int getMyIP();

	InetAddress(String host)
		throws UnknownHostException
	{
		int ip;
		if (host != null) {
			// The native returns the address packed into an int, or -1 on failure.
			if ((ip = getHostByName(host)) == -1) {
				throw new UnknownHostException("Unknown host");
			}
			hostname = host;
		} else {
			// A null host means the local machine: its IP, and the name looked up from that IP.
			ip = getMyIP();
			hostname = getHostByIp(ip);
		}

		// Unpack the most significant byte first, e.g. 0xC0A80001 gives 192, 168, 0, 1.
		address[0] = (byte) ((ip & 0xff000000)>>24);
		address[1] = (byte) ((ip & 0x00ff0000)>>16);
		address[2] = (byte) ((ip & 0x0000ff00)>>8);
		address[3] = (byte) ip;
    }

	/**
	 * Copies the first four bytes; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	InetAddress(byte[] host) {
		address[0] = host[0];
		address[1] = host[1];
		address[2] = host[2];
		address[3] = host[3];
		hostname = null;
	}

	/**
	 * Create an InetAddress by resolving the provided host name.
	 *
	 * @param host The specified host
	 * @return An IP address for the given host name.
	 */
	public static InetAddress getByName(String host)
		throws UnknownHostException
	{
		return(new InetAddress(host));
	}

	/**
	 * Create an InetAddress based on the provided raw IP address.
	 *
	 * @param host The raw IP address in network byte order.
	 * @return An IP address for the given raw IP address.
	 */
	public static InetAddress getByAddress(byte[] host)
	{
		return(new InetAddress(host));
	}

	/**
	 * Get InetAddress for localhost
	 * @return InetAddress
	 */
	public static InetAddress getLocalHost()
		throws UnknownHostException
	{
		return(new InetAddress((String)null));
	}

	/**
	 * Get the raw IP address of this InetAddress object.
	 *
	 * The result is in network byte order: the highest order
	 * byte of the address is in getAddress()[0].
	 *
	 * @return The raw IP address of this object.
	 */
	public byte[] getAddress() {
		return(address);
	}

	/**
	 * Get InetAddress host name
	 * @return a String containing the hostname
	 */
	public String getHostName()
	{
		return(hostname);
	}

	/**
	 * Get host IP adress in string notation
	 * @return a String containing the formatted IP address
	 */
	public String getHostAddress()
	{
		// & 0xff turns a signed byte into 0..255: (byte)0xC0 is -64 but prints as 192.
		return(
	       new StringBuffer().append(address[0] & 0xff).append(".").
		   append(address[1] & 0xff).append(".").append(address[2] & 0xff).
		   append(".").append(address[3] & 0xff).toString());
	}

	/**
	 * Utility routine to check if the InetAddres is an IP multicast
	 * address.
	 * @return a <code>boolean</code> indicating if the InetAddress is
	 * an IP multicast address
	 */
	public boolean isMulticastAddress()
	{
		return((address[0] & 0xf0) == 0xe0);
	}

	/**
	 * Compares this object against the specified object.
	 * The result is <code>true</code> if and only if the argument is
	 * not <code>null</code> and is an <code>InetAddress</code> object that
	 * has the same <code>address</code> value as this object.
	 *
	 * @param   obj   the object to compare against.
	 * @return  <code>true</code> if the objects are the same;
	 *          <code>false</code> otherwise.
	 */
	public boolean equals(Object obj)
	{
	    // Only the four address bytes count; hostname is ignored, and null fails instanceof.
	    if (!(obj instanceof InetAddress)) {
			return false;
		} else {
			if (address[0] == ((InetAddress)obj).address[0] &&
				address[1] == ((InetAddress)obj).address[1] &&
				address[2] == ((InetAddress)obj).address[2] &&
				address[3] == ((InetAddress)obj).address[3]) {
				return true;
			} else {
				return false;
			}
		}
	}


	/**
	 * Returns a hashcode for this IP address.
	 *
	 * @return  a hash code value for this IP address.
	 */
	public int hashCode() {
	    // The address packed big-endian; equal addresses give equal hashes, matching equals.
	    return ((address[0] & 0xff) << 24)
				| ((address[1] & 0xff) << 16)
				| ((address[2] & 0xff) << 8)
				| (address[3] & 0xff);
	}

	/**
	 * Convert this InetAddress host in a string notation
	 * @return a printable form of InetAddress
	 */
	public String toString()
	{
		String s = getHostAddress();

		if (hostname == null) {
			return(
			  new StringBuffer().append(s).append("/").append(s).toString());
		} else {
			return(new StringBuffer().append(hostname).
					append("/").append(s).toString());
		}
	}

}
