/*
 * Builds the body of a URL-encoded form by chained add calls, in the form that
 * OPALSDocument.getDocument posts.
 */
package com.soldano.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
	OPALSForm: the fields of an HTML form, posted as name=value&... (URL-encoded, UTF-8).
*/
public class OPALSForm {

	private StringBuilder form = new StringBuilder();

	public static OPALSForm opalsform () {
		return new OPALSForm();
	}

	public OPALSForm add (String name, Object value) {
		try {
			// The separator goes before every pair except the first, so add("q", 1).add("rows", 2)
			// gives q=1&rows=2.
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return this;
	}

	public String form () {
		return form.toString();
	}
}
