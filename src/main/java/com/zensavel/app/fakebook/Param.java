/*
 * Plain holder for a URI, message text and a date-time split into fields.
 */
package com.zensavel.app.fakebook;

import android.net.Uri;

class Param {
	Uri uri;
	String message;
	Integer year;
	Integer month;
	Integer day;
	Integer hour;
	Integer minute;
}
