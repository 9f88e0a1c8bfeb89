/*
 * Holds one interface's name, up flag, received and sent byte counts and sampling time; every
 * field is final and set once by the constructor.
 */
package org.telbelor.greenpower;

/**
 * Traffic counters of one network interface, as TrafficMonitor sampled them.
 */
final class InterfaceSnapshot {

	private final String name;
	private final boolean up;
	private final long rxBytes;
	private final long txBytes;
	private final long timestamp;

	InterfaceSnapshot(String name, boolean up, long rxBytes, long txBytes, long timestamp) {
		this.name = name;
		this.up = up;
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
		this.timestamp = timestamp;
	}

	final String getName() { return name; }

	final boolean wasUp() { return up; }

	final long getRxBytes() { return rxBytes; }

	final long getTxBytes() { return txBytes; }

	final long getTimestamp() { return timestamp; }
}
