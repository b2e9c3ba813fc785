package com.pelvevia.android.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the query string of a URL.
 */
public class CRequest
{
	/**
	 * The parameters after "?" as a map with lower-case keys; a key without "=" maps to "".
	 * A URL without a query gives an empty map.
	 */
	public static Map<String, String> URLRequest(String url)
	{
		Map<String, String> mapRequest = new HashMap<String, String>();
		if (url == null)
			return mapRequest;
		int start = url.indexOf('?');
		if (start < 0)
			return mapRequest;
		String query = url.substring(start + 1);
		// Cut off the "#" fragment so it does not stick to the last value. For example, "?a=1#x"
		// gives a = "1".
		int hash = query.indexOf('#');
		if (hash >= 0)
			query = query.substring(0, hash);
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			// A pair with no name, such as "=x", is dropped. Values are not URL-decoded, and a
			// repeated key keeps its last value.
			if (eq > 0)
				mapRequest.put(pair.substring(0, eq).toLowerCase(), pair.substring(eq + 1));
			else if (pair.length() > 0 && eq < 0)
				mapRequest.put(pair.toLowerCase(), "");
		}
		return mapRequest;
	}
}
