package se.galtavia.system;

import java.io.IOException;

/**
 * Static native bridge to the shell: command execution, environment, memory figures, users and
 * groups, processes, time zone and restarts.
 */
public class Ish {

	/**
	 * Executes a command and returns its result
	 * 
	 * @param command
	 * @return the exit status given by the command
	 */
	public static native int execute(String command) throws IOException;

	/**
	 * Sets/Resets an environment variable
	 * 
	 * @param name
	 * @param value
	 */
	public static native void setEnv(String name, String value);

	/**
	 * Gets the value of an environment variable
	 * 
	 * @param name
	 * @return value of the environment variable
	 */
	public static native String getEnv(String name);

	/**
	 * Returns the number of free bytes in flash memory.
	 */
	public static native long getFreeFlash();

	/**
	 * Returns the number of free bytes in RAM.
	 */
	public static native long getFreeRAM();

	/**
	 * Returns the total number of bytes in RAM.
	 */
	public static native long getRAMSize();

	/**
	 * Returns the total number of bytes in flash.
	 */
	public static native long getFlashSize();

	/**
	 * Gets the time (in milliseconds) since the last reset
	 */
	public static native long upTimeMillis();

	/**
	 * Restart the system.
	 */
	public static native void reboot(int flags) throws IOException;

	/**
	 * Halt the system.
	 */
	public static native void shutdown(int flags) throws IOException;

	/**
	 * Get the current (effective) user identifier.
	 */
	public static native int getUID();

	/**
	 * Get the current (effective) group identifier.
	 */
	public static native int getGID();

	/**
	 * Get the real user identifier.
	 */
	public static native int getRUID();

	/**
	 * Get the real group identifier.
	 */
	public static native int getRGID();

	/**
	 * Gets a value indicating whether the supplied UID is root
	 */
	public static native boolean isRoot(int UID);

	/**
	 * Gets the UID of the supplied user
	 */
	public static native int getUIDByUser(String username);

	/**
	 * Gets the Username of the supplied UID
	 */
	public static native String getUserByUID(int UID);

	/**
	 * Gets the GID of the supplied group
	 */
	public static native int getGIDByGroup(String groupname);

	/**
	 * Gets the Groupname of the supplied GID
	 */
	public static native String getGroupByGID(int GID);

	/**
	 * Get the version number of ISH
	 */
	public static native String getVersion();

	/**
	 * Log in as a new user
	 */
	public static native void login(String username, String password)
			throws IOException;

	/**
	 * Log out and become login user (UID=266, GID=0)
	 */
	public static native void logout();

	/**
	 * Returns the serial number
	 */
	public static native int getSerialNumber() throws IOException;

	/**
	 * Returns a thread from it's pid
	 */
	public static native Thread getThreadFromPid(int pid);

	/**
	 * Retrieve a reference to all running processes
	 */
	public static native int[] getProcesses();

	/**
	 * Change timezone.
	 */
	public static native void setTimezone(String zone);

	/**
	 * Retrieve the current timezone.
	 */
	public static native String getTimezone();

	/**
	 * Restart the JVM with a new class
	 */
	public static native void restartJVM(String classname);

}
