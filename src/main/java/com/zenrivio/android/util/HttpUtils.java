package com.zenrivio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form posts to the app's web services.
 */
public class HttpUtils {

	/**
	 * System property naming a base URL, e.g. http://127.0.0.1:8080, that takes the place of every
	 * request's scheme and host. Unset, requests go to the URLs as written.
	 */
	public static final String SERVER_PROPERTY = "familyprotection.server";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Posts the parameters as a form to the url.
	 * @param separator written after each line of the answer; a newline where null
	 * @return the answer
	 */
	public static String postForm(Context context, String url, Map params, String separator) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Object key : params.keySet()) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode((String) key, "UTF-8")).append('=')
				.append(URLEncoder.encode(StringUtils.nullToEmpty((String) params.get(key)), "UTF-8"));
		}

		String server = System.getProperty(SERVER_PROPERTY);
		URL target = new URL(url);
		if (!StringUtils.isNullOrEmpty(server)) {
			target = new URL(server + target.getFile());
		}

		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			StringBuilder answer = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				answer.append(line).append(separator == null ? "\n" : separator);
			}
			reader.close();
			return answer.toString();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts the form and saves the answer to the app's private file of that name.
	 */
	public static void writeFormToFile(Context context, String url, Map params, String filespec, String separator) throws IOException {
		String answer = postForm(context, url, params, separator);
		OutputStream out = context.openFileOutput(filespec, Context.MODE_PRIVATE);
		try {
			out.write(answer.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
