package com.soldano.tools;

import java.text.SimpleDateFormat;

/**
	Date: the current time in the forms the daemon writes
*/
public class Date {

/** -----------------------------------------
	Now as yyyy-MM-dd HH:mm:ss, e.g. 2014-02-05 11:10:00.
	@rtype: string
-------------------------------------------- */
	public static String std_datetime () {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

/** -----------------------------------------
	Now in the MARC 005 form yyyyMMddHHmmss.0, e.g. 20140205111000.0.
	@rtype: string
-------------------------------------------- */
	public static String f005 () {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".0";
	}
}
