package com.brivono.fs.trframework;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Timings and packet counts of one device session (SessionData.metrics), for its tracking row.
 * Times are elapsed-realtime milliseconds; a phase that never finished counts as 0.
 */
class SessionMetrics
{
	/** A start/stop stopwatch; getElapsed runs up to now while it is not stopped. */
	static final class Timer
	{
		private long startMs = -1;
		private long stopMs = -1;

		void start()
		{
			this.startMs = SystemClock.elapsedRealtime();
			this.stopMs = -1;
		}

		void stop()
		{
			if (this.startMs >= 0 && this.stopMs < 0) { this.stopMs = SystemClock.elapsedRealtime(); }
		}

		long getElapsed()
		{
			if (this.startMs < 0) { return 0; }
			return (this.stopMs >= 0 ? this.stopMs : SystemClock.elapsedRealtime()) - this.startMs;
		}
	}

	/** From start to stop. */
	final Timer totalTimer = new Timer();
	/** From start until the first connection attempt. */
	final Timer userIntentTimer = new Timer();
	private final Timer activeTimer = new Timer();
	private final Timer connectTimer = new Timer();
	private final Timer phaseTimer = new Timer();
	private long commDuration;

	int connectionAttempts;
	int packetsRejected;
	int statusIndications;
	int missedPacketRequests;
	int packetsResent;
	int packetsSent;
	int rxTotalPackets;

	void start()
	{
		this.totalTimer.start();
		this.userIntentTimer.start();
	}

	void stop()
	{
		this.totalTimer.stop();
		this.userIntentTimer.stop();
		this.activeTimer.stop();
	}

	/**
	 * Drops an unfinished phase, as before a new connection attempt; the counts and the finished
	 * times stay.
	 */
	void reset()
	{
		this.phaseTimer.startMs = -1;
		this.connectTimer.stop();
	}

	void clear()
	{
		this.reset();
	}

	void connectStarted()
	{
		this.connectionAttempts++;
		this.userIntentTimer.stop();
		if (this.activeTimer.startMs < 0) { this.activeTimer.start(); }
		this.connectTimer.start();
	}

	void serviceDiscoveryStarted() { }

	void charSetupStarted() { }

	/** The link is ready: the connection time ends here. */
	void charSetupFinished() { this.connectTimer.stop(); }

	void authStarted() { this.phaseTimer.start(); }

	void authFinished() { this.finishPhase(); }

	void obtainKeyStarted() { this.phaseTimer.start(); }

	void obtainKeyFinished() { this.finishPhase(); }

	void commandStarted() { this.phaseTimer.start(); }

	void commandFinished() { this.finishPhase(); }

	void markTeardown() { this.activeTimer.stop(); }

	/** Adds a finished auth, obtain-key or command phase to the communication time. */
	private void finishPhase()
	{
		if (this.phaseTimer.startMs < 0) { return; }
		this.phaseTimer.stop();
		this.commDuration += this.phaseTimer.getElapsed();
		this.phaseTimer.startMs = -1;
	}

	long getCommDuration() { return this.commDuration; }

	/** From the first connection attempt to the teardown. */
	long getActiveDuration() { return this.activeTimer.getElapsed(); }

	/** From the last connection attempt until its link was ready. */
	long getConnectDuration() { return this.connectTimer.getElapsed(); }

	int getConnectRetryCount() { return Math.max(0, this.connectionAttempts - 1); }

	void logMetrics()
	{
		FrameworkLogger.logDebug(SessionMetrics.class, "logMetrics", String.format(Locale.US,
				"total %d ms, intent %d ms, active %d ms, connect %d ms, comm %d ms, attempts %d, sent %d, resent %d, rejected %d, status indications %d, missed requests %d",
				totalTimer.getElapsed(), userIntentTimer.getElapsed(), getActiveDuration(), getConnectDuration(), commDuration,
				connectionAttempts, packetsSent, packetsResent, packetsRejected, statusIndications, missedPacketRequests));
	}
}
