/*
 * Builds 12-byte ids from three parts: the current second, five random bytes drawn once per
 * process in the static block, and a shared counter that starts at a random value. toString
 * renders the bytes as lowercase hex.
 */
package com.raldetix.client.android.yiyouhui.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unique id: 12 bytes as 24 hex characters, made of the time in seconds (4 bytes), a random
 * value fixed per process (5 bytes) and a counter (3 bytes), so ids sort by creation time.
 */
public class ObjectId {

	private static final byte[] PROCESS_RANDOM = new byte[5];
	private static final AtomicInteger COUNTER;

	static {
		SecureRandom random = new SecureRandom();
		random.nextBytes(PROCESS_RANDOM);
		COUNTER = new AtomicInteger(random.nextInt());
	}

	private final byte[] bytes = new byte[12];

	public ObjectId() {
		int time = (int) (System.currentTimeMillis() / 1000);
		int count = COUNTER.getAndIncrement();
		bytes[0] = (byte) (time >> 24);
		bytes[1] = (byte) (time >> 16);
		bytes[2] = (byte) (time >> 8);
		bytes[3] = (byte) time;
		System.arraycopy(PROCESS_RANDOM, 0, bytes, 4, 5);
		// Only the low 24 bits of the counter are kept, so count 0x01ABCDEF stores the bytes AB CD
		// EF.
		bytes[9] = (byte) (count >> 16);
		bytes[10] = (byte) (count >> 8);
		bytes[11] = (byte) count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(24);
		for (byte b : bytes) {
			// Masking after the shift turns signed bytes into nibbles: byte -1 gives 15 twice and
			// is written "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
