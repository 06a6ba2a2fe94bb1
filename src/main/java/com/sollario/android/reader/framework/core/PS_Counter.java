package com.sollario.android.reader.framework.core;

/**
 * Counts outstanding jobs down and fires its listener once, when the last one has reported.
 * Success is reported only if every job succeeded; a count of zero fires at once.
 */
public class PS_Counter {

	private int count;
	private boolean success = true;
	private CounterListener listener;

	public PS_Counter(int count, CounterListener listener) {
		this.count = count;
		this.listener = listener;
		// The listener then runs inside the constructor, on the constructing thread.
		if (count <= 0) {
			fire();
		}
	}

	public synchronized void dec(boolean success) {
		// Once one job fails, the result stays false.
		this.success &= success;
		count--;
		// The listener fires only on reaching exactly zero. Extra calls drive the count negative
		// and never fire again.
		if (count == 0) {
			fire();
		}
	}

	private void fire() {
		listener.finished(success);
	}

	public interface CounterListener {
		void finished(boolean success);
	}
}
