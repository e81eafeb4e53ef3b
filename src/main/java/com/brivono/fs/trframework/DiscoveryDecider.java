/*
 * Decides per received packet: ignore once, ignore forever, or discover.
 */
package com.brivono.fs.trframework;

/* package */ interface DiscoveryDecider {

	enum DiscoveryDecision {
		IgnoreOnce,
		IgnoreForever,
		Discover
	}

	DiscoveryDecision decide(BasePacket ad);
}
