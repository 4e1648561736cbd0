package se.galtavia.system;

/**
 * The two javadocs state different units: setTime takes nanoseconds, while getTime returns
 * seconds.
 */
public class RTC {

	/**
	 * Sets the Real Time Clock in N510
	 * @param time the time to set in nS
	 */
	public native static void setTime(long time);

	/** 
	 * Gets the current Real Time Clock time in N510
	 * @return the read time in S
	 */
	public native static long getTime();
}
