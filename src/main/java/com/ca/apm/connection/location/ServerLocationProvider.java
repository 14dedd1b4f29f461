package com.ca.apm.connection.location;

/**
 * Simple interface providing location from which to attempt connecting to an agent.
 * 
 *
 */
public interface ServerLocationProvider<T> {
	
	/**
	 * SingleLocationProvider returns the same value here and from getCurrentLocation().
	 */
	T getNextLocation();
	
	T getCurrentLocation();

}
