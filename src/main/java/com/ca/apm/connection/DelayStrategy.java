package com.ca.apm.connection;

import java.util.Date;

/**
 * Interface for a strategy used by ConnectionLooper to calculate subsequent delays based on either the failure/success
 * of connection, or parameters provided by the remote agent.
 * 
 *
 */
public interface DelayStrategy {
			
	/**
	 * Provides the next delay for any subsequent connection attempt. 
	 * 
	 * @return delay
	 */
	long getNextDelayInMillis();
	
	/**
	 * Used to reset the delay to initial value
	 */
	void resetDelay();
	
	
	/**
	 * Provides the next delay based on server-provided expire date
	 * 
	 * @param retryAfter
	 * 		expiry date
	 */
	void retryAfter(Date retryAfter);
	
	/**
	 * True if logging should start being suppressed, with the exception message logged instead.
	 *  
	 * @return true or false
	 */
	boolean muteExceptionLoggingStart();
	
	/**
	 * True if logging is now completely suppressed.
	 * 
	 * @return true or false
	 */
	boolean exceptionLoggingMuted();
	
}
