/*
 * Holds the server address constants the app shares; fragments build their request URLs by adding
 * c and a query parameters to NETURL.
 */
package com.quarevan.cheshishangcheng.application;

public class PathConfig {
	public static final String SERVER_BASE = "http://203.0.113.10/";
    public static final String  SERVER_URL = SERVER_BASE+"webSer/TicketOLWS.asmx";
	/**
	 * Not final and has no initializer, so it stays null until some caller assigns it.
	 */
	public static  String CITY_SPELL;
	
	public static final String NETURL ="http://"+"www.carshop.example"+"/?m=app";
	public static final String TESTURL ="http://www.carshop.example";
	public static final String CASEURL ="http://www.carshop.example/?m=app&c=dakaxiu&a=dk_content&id=";

	public static final String HTTPURL ="http://www.carshop.example";
	
	
}
