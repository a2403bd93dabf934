/*
 * Sends a form-encoded POST off the UI thread and delivers the reply to a ReportCallback on the UI
 * thread. postRequest returns three strings: the response body, the URL as passed and the status
 * code. onResult parses the body into a JSONObject for the callback. A failed request yields "{}"
 * and an empty status.
 */
package com.elberix.elberix;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestTask extends AsyncTask<String, String, String[]> {

	private ReportCallback listener = null;

	public PostRequestTask(ReportCallback listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... args) {
		return postRequest(args);
	}

	@Override
	protected void onPostExecute(String[] result) {
		onResult(result);
	}

	/**
	 * Needs at least three arguments: the URL, the already form-encoded body and the value placed
	 * in the User-Agent. Every exception is caught, so the result array is always built.
	 */
	protected String[] postRequest(String... args) {
		List<String> list = new ArrayList<String>();
		HttpClient httpclient = null;
		String responseStr = ""; 
		String statusStr = ""; 
		// The request goes to args[0] with its base replaced by the elberix.api.url system
		// property when that is set, but result[1] still carries args[0] exactly as given.
		String url = args[0].replace("https://api.service.example", System.getProperty("elberix.api.url", "https://api.service.example"));

		try {
			// An https URL gets its own scheme registry with the default SSL socket factory on
			// port 443 and a single-connection manager. Any other URL uses a default client.
			if(url.startsWith("https")) {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				BasicHttpParams params = new BasicHttpParams();
	
				SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
	
				httpclient = new DefaultHttpClient(mgr, params);				
			} else {
				httpclient = new DefaultHttpClient(); 
			}
			
			HttpPost httpost = new HttpPost(url);
			
			httpost.setHeader("User-Agent", "ElbeRix/" + args[2] + "/android/1.0");
			httpost.setHeader("Keep-Alive", "180");
			httpost.setHeader("Connection", "keep-alive");
			httpost.setHeader("Accept-Encoding", " ");
			httpost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			// The body goes out unchanged, as UTF-8 bytes.
			httpost.setEntity(new ByteArrayEntity(args[1].getBytes("UTF8")));			
			
			HttpResponse response = httpclient.execute(httpost); 
			
			final StatusLine statusLine = response.getStatusLine();

			statusStr = String.valueOf(statusLine.getStatusCode()); 
			// Only a 200 reply keeps its body. For example, a 404 gives an empty body, which
			// becomes "{}" below, while statusStr still reads "404".
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				byte[] bytes = EntityUtils.toByteArray(response.getEntity());
				responseStr = new String(bytes, "UTF-8");
			} else {
				responseStr = "";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		// An empty body is replaced by "{}" so that onResult always has JSON text to parse.
		list.add(responseStr.isEmpty() ? "{}" : responseStr); 
		list.add(args[0]);
		list.add(statusStr); 

		return list.toArray(new String[list.size()]);
	}

	protected void onResult(String[] result) {
		try {
			// Runs on the UI thread. If result[0] is not valid JSON, the callback gets "{}".
			listener.onReportResult(new JSONObject(result[0]), result[1], result[2]);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReportResult(new JSONObject(), result[1], result[2]);
		}
	}

}
