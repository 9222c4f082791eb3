/*
 * Holds one server's location, group, on/off state and measured speed, ping, reach rate and score.
 * A copy constructor duplicates every field. The nested comparators cast their arguments to
 * ShadowSocksServer and order lists by one metric each. The update methods write a metric into a
 * TextView only when it is not a negative placeholder.
 */
package com.calletro.ocvpnaio;

import android.widget.TextView;

import java.util.Comparator;

public class ShadowSocksServer {
	String address;
	String country;
	String city;
	String hostName;
	int serverGroup;
	String displayName;
	// indicating if the server is on or off
	boolean on = false;
	// vpn speed
	int speed;

	int ping;
	float reachRatePercentage;

	int nodeScore;

	String groupId;

	public static final int SERVER_GROUP_FREE = 0;
	public static final int SERVER_GROUP_VIP = 1;
	public static final int SERVER_GROUP_VIP_SPECIAL = 2;

	public ShadowSocksServer() {
	}

	/**
	 * Copies every field one by one; the String fields share the same objects as orig.
	 */
	public ShadowSocksServer(ShadowSocksServer orig) {
		this.address = orig.address;
		this.country = orig.country;
		this.city = orig.city;
		this.hostName = orig.hostName;
		this.serverGroup = orig.serverGroup;
		this.displayName = orig.displayName;
		this.on = orig.on;
		this.speed = orig.speed;
		this.ping = orig.ping;
		this.reachRatePercentage = orig.reachRatePercentage;
		this.nodeScore = orig.nodeScore;
		this.groupId = orig.groupId;
	}

	public ShadowSocksServer(String address, String country, String city, String hostName, int serverGroup,
			String displayName, boolean on, int speed, int ping, float reachRatePercentage, int nodeScore,
			String groupId) {
		this.address = address;
		this.country = country;
		this.city = city;
		this.hostName = hostName;
		this.serverGroup = serverGroup;
		this.displayName = displayName;
		this.on = on;
		this.speed = speed;
		this.ping = ping;
		this.reachRatePercentage = reachRatePercentage;
		this.nodeScore = nodeScore;
		this.groupId = groupId;
	}

	public boolean isCn() {
		// A null country counts as not CN, and a value such as " CN " matches after lowercasing
		// and trimming.
		return this.country != null && this.country.toLowerCase().trim().equals("cn");
	}

	public static class NodeScoreComparator implements Comparator {
		public NodeScoreComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// Sorts by descending score: for scores 50 and 80 it returns 30, so 80 comes first.
			return o2.nodeScore - o1.nodeScore;
		}
	}

	public static class ReachRateComparator implements Comparator {
		public ReachRateComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// Each rate is truncated to a whole percent, so 99.6 and 99.2 tie and the order falls
			// back to ping; rates in different whole percents never tie.
			int reachRateDelta = (int) o2.reachRatePercentage - (int) o1.reachRatePercentage;
			if (reachRateDelta == 0) {
				// Equal whole-percent rates put the lower ping first.
				return o1.ping - o2.ping;
			}

			return reachRateDelta;
		}
	}

	public static class CountryComparator implements Comparator {
		boolean ascending = true;

		public CountryComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// The arguments are reversed, so ascending true orders Z before A and false orders A
			// to Z. A null country throws NullPointerException.
			int ret = o2.country.compareToIgnoreCase(o1.country);
			return this.ascending ? ret : -1 * ret;
		}
	}

	public static class GroupComparator implements Comparator {
		boolean ascending = true;

		public GroupComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// With ascending true a higher group sorts first, for example group 2 before group 0.
			int ret = o2.serverGroup - o1.serverGroup;
			return this.ascending ? ret : -1 * ret;
		}
	}

	@Override
	public String toString() {
		return "ShadowSocksServer [address=" + address + ", country=" + country + ", city=" + city + ", hostName="
				+ hostName + ", groupId=" + groupId + "]";
	}

	public static class SpeedComparator implements Comparator {
		public SpeedComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// Sorts by descending speed, with the fastest server first.
			return o2.speed - o1.speed;
		}
	}

	public static class PingComparator implements Comparator {
		public PingComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareServers((ShadowSocksServer) o1, (ShadowSocksServer) o2);
		}

		public int compareServers(ShadowSocksServer o1, ShadowSocksServer o2) {
			// Sorts by ascending ping, with the lowest latency first.
			return o1.ping - o2.ping;
		}
	}

	public void updateSpeedDisplay(TextView view) {
		// A negative speed such as -1 leaves the view's current text unchanged.
		if (this.speed > -1) {
			view.setText(this.speed + " KB/s");
		}
	}

	public void updatePingDisplay(TextView view) {
		if (this.ping > -1) {
			view.setText(this.ping + " ms");
		}
	}

	public void updateStableDisplay(TextView view) {
		if (this.reachRatePercentage > -1) {
			// Shows one decimal place, for example 97.25 becomes "97.3 %", using the default
			// locale's decimal separator.
			view.setText(String.format("%.1f", this.reachRatePercentage) + " %");
		}
	}
}
