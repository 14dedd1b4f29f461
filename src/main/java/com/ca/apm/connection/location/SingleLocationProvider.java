package com.ca.apm.connection.location;

/**
 * Location provider backed by a single location
 *
 */
public class SingleLocationProvider<T> implements ServerLocationProvider<T> {

	private final T singleLocation; 
	
	/**
	 * @param singleLocation the location always returned by this provider
	 */
	public SingleLocationProvider(T singleLocation) {
		super();
		// Stored without a null check; both getters return exactly this reference.
		this.singleLocation = singleLocation;
	}

	@Override
	public T getNextLocation() {
		return singleLocation;
	}

	@Override
	public T getCurrentLocation() {
		return singleLocation;
	}

}
