/*
 * Holds the server endpoint addresses: two root addresses, plus paths built from them by string
 * concatenation.
 */
package com.dalrivik.aizheked;

public class Api {
	public static String baseUrl="http://web.example";
	public static String url="http://api.example";
	
	/**
	 * These finals are computed once, from the value of url at class initialization, so assigning
	 * url or baseUrl later does not change them.
	 */
	public static final String signup =url+"/1/signup.json";
	public static final String signin=url+"/1/signin.json";

	public static final String upload=url+"/1/coupon_drafts.json";
	
	public static final String ranking=url+"/1/users/ranking.json";
	public static final String webRanking=baseUrl+"/uploaders/ranking";
	
	public static final String searchUrl=url+"/1/businesses/search.json";
	
	
	public static final String loginSina=url+"/1/signin_with_tsina.json";
}
