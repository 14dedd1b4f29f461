/*
 * These tests check the delay strategy's three behaviours. Delays grow from a base by a factor
 * between 1.6 and 2.4 per call, up to a cap given in seconds. A future retry-after date replaces
 * one delay. Exception logging is muted after a per-scheme count of delays.
 */
package com.ca.apm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class ExponentialAndRetryAfterMaxDelayStrategyTest {
	
	private static void assertBetween(long min, long max, long actual) {
		// Both bounds are inclusive.
		assertTrue(actual + " not in [" + min + ", " + max + "]", actual >= min && actual <= max);
	}
	
	@Test
	public void exponentialDelayDoublesWithJitterUpToTheCap() {
		ExponentialAndRetryAfterMaxDelayStrategy strategy = new ExponentialAndRetryAfterMaxDelayStrategy(1, 10, 3);
		long previous = 1000;
		for (int i = 0; i < 10; i++) {
			long delay = strategy.getNextDelayInMillis();
			// The first call from 1000 must fall in [1600, 2401], where the +1 absorbs rounding.
			// Since 1000 × 1.6^5 is about 10486, the cap of 10000 is reached by the fifth call at
			// the latest.
			assertBetween(Math.min((long) (previous * 1.6), 10000), Math.min((long) (previous * 2.4) + 1, 10000), delay);
			previous = delay;
		}
		assertEquals(10000, previous);
		
		strategy.resetDelay();
		// After a reset, the next delay is again the first step from 1000.
		assertBetween(1600, 2400, strategy.getNextDelayInMillis());
	}
	
	@Test
	public void futureRetryAfterIsUsedOnce() {
		ExponentialAndRetryAfterMaxDelayStrategy strategy = new ExponentialAndRetryAfterMaxDelayStrategy(1, 30, 3);
		strategy.retryAfter(new Date(System.currentTimeMillis() + 5000));
		assertBetween(4000, 5000, strategy.getNextDelayInMillis());
		// The retry-after delay did not advance the exponential scheme, so this is still its first
		// step.
		assertBetween(1600, 2400, strategy.getNextDelayInMillis());
		
		// A past or null date leaves the exponential scheme going.
		strategy.retryAfter(new Date(System.currentTimeMillis() - 5000));
		strategy.retryAfter(null);
		// Both dates are ignored here, so the delay is the second step: 1600 × 1.6 = 2560 up to
		// 2400 × 2.4 = 5760.
		assertBetween(2560, 5760, strategy.getNextDelayInMillis());
	}
	
	@Test
	public void loggingIsMutedAfterTheCountOfEachScheme() {
		ExponentialAndRetryAfterMaxDelayStrategy strategy = new ExponentialAndRetryAfterMaxDelayStrategy(0, 0, 2);
		assertFalse(strategy.muteExceptionLoggingStart() || strategy.exceptionLoggingMuted());
		strategy.getNextDelayInMillis();
		// With a count of 2, the first delay marks the start of muting and the second one is
		// muted.
		assertTrue(strategy.muteExceptionLoggingStart());
		assertFalse(strategy.exceptionLoggingMuted());
		strategy.getNextDelayInMillis();
		assertFalse(strategy.muteExceptionLoggingStart());
		assertTrue(strategy.exceptionLoggingMuted());
		
		// Switching to retry-after restarts the count, which then runs to maxRetryAfterLoggingCount.
		for (int count = 1; count <= 3; count++) {
			strategy.retryAfter(new Date(System.currentTimeMillis() + 5000));
			strategy.getNextDelayInMillis();
			// The first retry-after delay sets neither flag, the second marks the start of muting,
			// and the third is muted.
			assertEquals(count == 2, strategy.muteExceptionLoggingStart());
			assertEquals(count > 2, strategy.exceptionLoggingMuted());
		}
	}
}
