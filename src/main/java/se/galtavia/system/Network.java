package se.galtavia.system;

import java.io.IOException;

/**
 * Static native network settings plus pure Java helpers that convert between 4-byte IP arrays,
 * 6-byte MAC arrays and their text forms.
 */
public class Network {
	/**
	 * Sets the TCP timeout
	 */
	public native static void setTcpTimeout(int value);

	/** Gets the current TCP timeout */
	public native static int getTcpTimeout();

	/** Gets the current DNS resolver time out */
	public native static int getDNSTimeout();

	/** Sets the DNS resolver time out */
	public native static void setDNSTimeout(int value);

	/**
	 * Gets the max segment size on received tcp packages
     */   
	public native static int getTcpMss();

	/**
	 * Sets the max segment size on received tcp packages
     */   
	public native static void setTcpMss(int tcps) throws IOException;

	/** 
     * Returns true if DHCP is enabled 
	 */
	public native static boolean getDhcpMode();

	/**
	 * Enable/disable DHCP.
	 * @param enable If true, DHCP will be enabled on next startup. If false,
	 *  a lease (if any) will be released so that the network card may eventually
	 *  be powered down, and DHCP will be disabled on next startup.
	 *  This method does not change anything immediately (so IP address, etc.
	 *  are still valid). It activates the new settings after a startNetwork().
     */
	public native static void setDhcpMode(boolean enable) throws IOException;

	/**
	 * Sets the IP address.
	 * This will force STPM to use a static ip address.
	 * @param addr 4 bytes
	 */
	public native static void setIPAddress(byte[] addr) throws IOException;

	/**
	 * Sets the gateway IP address.
	 * @param ip 4 bytes
	 */
	public native static void setGatewayIP(byte[] ip) throws IOException;

	/**
	 * Sets the Subnet mask.
	 * @param mask 4 bytes
	 */
	public native static void setSubnetMask(byte[] mask) throws IOException;

	/**
	 * Sets the primary DNS Server IP address.
	 * @param dns1 4 bytes
	 */
	public native static void setPrimaryDNS(byte[] dns1) throws IOException;

	/** 
	 * Sets the secondary DNS Server IP address.
	 * @param dns2 4 bytes
	 */
	public native static void setSecondaryDNS(byte[] dns2) throws IOException;

	/**
	 * Sets the hostname for the system
	 */
	public native static void setHostname(String hostname) throws IOException;

	/**
	 * Sets the remote mail host for the system
	 */
	public native static void setMailHost(byte[] addr) throws IOException;

	/**
	 * Fetches the IP address.
	 */
	public native static byte[] getIPAddress() throws IOException;
	
	/**
	 * Fetches the gateway IP address.
	 */
	public native static byte[] getGatewayIP() throws IOException;
	
	/**
	 * Fetches the Subnet mask.
	 */
	public native static byte[] getSubnetMask() throws IOException;
	
	/**
	 * Fetches the primary DNS Server IP address.
	 */
	public native static byte[] getPrimaryDNS() throws IOException;
	
	/**
	 * Fetches the secondary DNS Server IP address.
	 */
	public native static byte[] getSecondaryDNS() throws IOException;
	
	/**
	 * Fetches the hostname of the system
	 */
	public native static String getHostname() throws IOException;
	
	/**
	 * Fetches the remote mail host of the system
	 */
	public native static byte[] getMailHost() throws IOException;
	
	/**
	 * Fetches the Ethernet physical address.
	 * @return 6 bytes.
	 */
	public native static byte[] getEthernetAddress() throws IOException;
	
	/**
	 * Write the new ip configruation
	 */
	public native static void commit() throws IOException;

	/**
	 * Set SO_TIMEOUT for sockets.
	 * This does not change the timeouts for already opened sockets,
	 * only for those that are created after the call to this function.
	 * This is (currently) only accepted by the connector.open method 
	 * as parameter delimited by a ';' (e.g &quot;socket://192.168.0.1:666;SO_TIMEOUT=2000&quot;).
	 * @param SO_TIMEOUT in milliseconds or -1 (default) for no timeout
	 */
	public native static void setCldcSoTimeout(int SO_TIMEOUT);

	/**
	 * Gets SO_TIMEOUT for sockets.
     */   
	public native static int getCldcSoTimeout();
	
	/**
	 * Translates a IP numbers from string format into byte format
	 */
	public static byte[] stringToByteIP(String ip) {
		// Filled one octet at a time; any early return below yields null rather than a partly
		// filled array.
		byte[] addr = new byte[4];
		try {
			int dot,old;
			dot = ip.indexOf('.');
			// With no dot the string cannot hold four parts, so null is returned before any
			// parsing.
			if (dot == -1) {
				// Malformed IP address. There must be at least 3 dots.
				return null;
			}
			// Short.parseShort accepts up to 32767 and the byte cast keeps the low 8 bits, so
			// "256" becomes 0 and "300" becomes 44 instead of being rejected.
			addr[0] = (byte)Short.parseShort(ip.substring(0,dot));
			// Advances past the dot so the next search and substring begin at the following octet.
			old = ++dot;
			dot = ip.indexOf('.',old);
			if (dot == -1) {
				// Malformed IP address. There must be at least 3 dots.
				return null;
			}
			addr[1] = (byte)Short.parseShort(ip.substring(old,dot));
			old = ++dot;
			dot = ip.indexOf('.',old);
			if (dot == -1) {
				// Malformed IP address. There must be at least 3 dots.
				return null;
			}
			addr[2] = (byte)Short.parseShort(ip.substring(old,dot));
			old = ++dot;
			// The last octet takes the rest of the string, so "1.2.3.4.5" gives "4.5", which fails
			// to parse and returns null.
			addr[3] = (byte)Short.parseShort(ip.substring(old));
		} catch(NumberFormatException nfe) {
			// Invalid IP address string
			return null;
		}
	
		return addr;
	}
	
	/**
	 * Translates a IP numbers from byte format into string format
	 */
	public static String byteToStringIP(byte[] addr) {
		// Masking with 0xff prints each byte as 0 to 255, so (byte)-64 prints as 192; the array
		// must hold at least four entries.
		return new StringBuffer()
			.append(addr[0] & 0xff).append(".")
			.append(addr[1] & 0xff).append(".")
			.append(addr[2] & 0xff).append(".")
			.append(addr[3] & 0xff)
			.toString();
	}
	
	/**
	 * Translates a MAC address from byte format into string format
	 */
	public static String byteToStringMAC(byte[] addr) {
		// toHexString does not zero-pad, so byte 0x0A prints as "a", not "0a", and the parts vary
		// in length; needs at least six bytes.
		return new StringBuffer()
			.append(Integer.toHexString(addr[0] & 0xff)).append(":")
			.append(Integer.toHexString(addr[1] & 0xff)).append(":")
			.append(Integer.toHexString(addr[2] & 0xff)).append(":")
			.append(Integer.toHexString(addr[3] & 0xff)).append(":")
			.append(Integer.toHexString(addr[4] & 0xff)).append(":")
			.append(Integer.toHexString(addr[5] & 0xff))
			.toString();
	}
}
