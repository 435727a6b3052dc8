/*
 * Hands out increasing int request codes from a process-wide counter seeded with the clock in
 * seconds.
 */
package com.mivorio.dev542547.app943782;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents outlive the process, so the counter starts at
 * the clock's seconds and codes do not repeat after a restart.
 */
public class IdGenerator {

	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int nextId() {
		// getAndIncrement is atomic, so concurrent callers never receive the same code within one
		// process.
		return next.getAndIncrement();
	}
}
