/*
 * Converts degrees to radians once at construction, then computes the great-circle distance in
 * kilometres between two points.
 */
package com.dalvomex.util;

public class LatLng {
	double radian_lat;
	double radian_lng;
	
	public LatLng(double lat,double lng)
	{
		radian_lat = lat * Math.PI / 180;
		radian_lng = lng * Math.PI / 180;
	}
	
	/**
	 * 两点间的球面距离（haversine公式），单位为公里
	 */
	public static double getDistance(LatLng oLatLng1,LatLng oLatLng2)
	{
		double latDiff = oLatLng2.radian_lat - oLatLng1.radian_lat;
	    double lngDiff = oLatLng2.radian_lng - oLatLng1.radian_lng;
	    double a = Math.sin(latDiff/2) * Math.sin(latDiff/2) +
	               Math.cos(oLatLng1.radian_lat) * Math.cos(oLatLng2.radian_lat) *
	               Math.sin(lngDiff/2) * Math.sin(lngDiff/2);
	    // c is the central angle in radians; e.g. points 1 degree of longitude apart on the
	    // equator give c ≈ 0.01745, about 111.2 km.
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double res = 6371 * c; // 地球半径6371公里
	    return res;
	}
}
