/*
 * Plain JUnit tests of PS_Counter: a counter built for n jobs fires its listener once, after the
 * nth dec, with true only if every dec reported true. A counter for zero jobs fires true in its
 * constructor.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PS_CounterTest {

	private final List<Boolean> fired = new ArrayList<>();
	/**
	 * Each firing appends its result, so the list shows both how many times the counter fired and
	 * with what result.
	 */
	private final PS_Counter.CounterListener listener = fired::add;

	@Test
	public void firesOnceAfterTheLastJobAndOnlySucceedsIfAllDid() {
		PS_Counter counter = new PS_Counter(3, listener);
		counter.dec(true);
		// One false among the three jobs makes the final result false, and nothing fires before
		// the third dec.
		counter.dec(false);
		assertEquals(0, fired.size());
		counter.dec(true);
		assertEquals(List.of(false), fired);

		// Two jobs with one dec do not fire, so only the one-job counter adds true.
		new PS_Counter(2, listener).dec(true);
		PS_Counter ok = new PS_Counter(1, listener);
		ok.dec(true);
		assertEquals(List.of(false, true), fired);
	}

	@Test
	public void zeroJobsFireAtOnceAsSuccess() {
		// With zero jobs the counter fires in its constructor, with no dec called.
		new PS_Counter(0, listener);
		assertEquals(List.of(true), fired);
	}
}
