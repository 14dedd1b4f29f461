package com.ca.apm.connection;

import java.util.Date;

/**
 * Implementation of DelayStrategy that supports both exponential retry and a retry-after delay scheme.
 * 
 * In the exponential scheme the delay is doubled on every attempt, randomized by up to +/-20 percent,
 * and capped at the maximum delay. The minimum (initial) delay is defined as initialReconnectDelayInSeconds
 * configuration value. Maximum delay is defined as maxReconnectDelayInSeconds configuration value.
 * 
 * When a retry-after date has been provided, the time remaining until that date is used once as the next delay.
 * 
 * Exception logging is muted once the maximum delay has been reached more than once (exponential scheme), or after
 * more than maxRetryAfterLoggingCount retry-after delays (retry-after scheme). Switching between the two schemes,
 * or resetting the delay after a successful connection, restarts the counting.
 * 
 */
public class ExponentialAndRetryAfterMaxDelayStrategy implements DelayStrategy {
	
	private final int initialReconnectDelayInSeconds;
	private final int maxReconnectDelayInSeconds;	

	private double delayInMillis;
	private final long maxDelayInMillis;
	
	private long muteLoggingCount;
	
	private boolean isRetryAfter;	
	private long retryAfterDelay;
	
	private final int maxRetryAfterLoggingCount;
	
	private boolean retryAfterStrategyUsed;
	
	//Constructor
	public ExponentialAndRetryAfterMaxDelayStrategy(int initialReconnectDelayInSeconds, int maxReconnectDelayInSeconds, int maxRetryAfterLoggingCount) {
		super();
		this.initialReconnectDelayInSeconds = initialReconnectDelayInSeconds;
		this.maxReconnectDelayInSeconds = maxReconnectDelayInSeconds;
		
		this.delayInMillis = this.initialReconnectDelayInSeconds * 1000;
		this.maxDelayInMillis = this.maxReconnectDelayInSeconds * 1000L;
		
		this.muteLoggingCount = 0;
		
		this.isRetryAfter = false;
		this.retryAfterStrategyUsed = false;
		
		this.maxRetryAfterLoggingCount = maxRetryAfterLoggingCount;
	}
	
	
	@Override
	public long getNextDelayInMillis() {
		// Switching between the retry-after and exponential schemes restarts the delay and the
		// mute count.
		if ( retryAfterStrategyUsed != isRetryAfter ) {
			resetDelay();
			retryAfterStrategyUsed = isRetryAfter;
		}

		if ( isRetryAfter ) {
			muteLoggingCount++;
			isRetryAfter = false;
			// A retry-after delay is used once; the next call falls back to the exponential
			// scheme.
			return retryAfterDelay;
		} else {
			// Counted only when the previous delay had already reached the cap.
			if (delayInMillis >= this.maxDelayInMillis) {
				muteLoggingCount++;
			}
			delayInMillis *= 2.0;
			// Randomized by a factor between 0.8 and 1.2: a delay of 1000 ms doubles to 2000, then
			// becomes 1600–2400 ms before the cap is applied.
			delayInMillis = delayInMillis * (1.2 - 0.4 * Math.random());
			delayInMillis = delayInMillis > maxDelayInMillis ? maxDelayInMillis : delayInMillis;
			return (long)delayInMillis;
		}			
	}
	
	@Override
	public void resetDelay() {
		this.delayInMillis = this.initialReconnectDelayInSeconds * 1000;
		this.muteLoggingCount = 0;		
	}

	@Override
	public void retryAfter(Date retryAfter) {
		if ( retryAfter != null ) {	
			// A date already in the past leaves isRetryAfter false, so exponential backoff
			// continues.
			this.retryAfterDelay = retryAfter.getTime() - System.currentTimeMillis();			
			this.isRetryAfter = this.retryAfterDelay > 0;
		}
	}
	
	@Override
	public boolean muteExceptionLoggingStart() {
		// Equality makes this true on one count only, while exceptionLoggingMuted() holds for
		// every count after it.
		return muteLoggingCount == (retryAfterStrategyUsed == true ? maxRetryAfterLoggingCount : 1);
	}
	
	@Override
	public boolean exceptionLoggingMuted() {
		return muteLoggingCount > (retryAfterStrategyUsed == true ? maxRetryAfterLoggingCount : 1);
	}

}
