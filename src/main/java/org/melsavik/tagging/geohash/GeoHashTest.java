package org.melsavik.tagging.geohash;

import ch.hsr.geohash.GeoHash;

public class GeoHashTest {

	public GeoHashTest() {
		super();
	}

	/**
	 * The number of the 5-character geohash cell (about 5 km across) that holds the point: its 25
	 * bits read as an int, so posts in the same cell share a number.
	 */
	public int getGeoHashNumber(double lat, double lon) {
		// Five characters of 5 bits each give 25 bits, at most 33554431, so the cast to int loses
		// nothing.
		return (int) GeoHash.withCharacterPrecision(lat, lon, 5).ord();
	}

}
