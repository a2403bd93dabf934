/*
 * Uploads the app's current VPN log as a multipart POST to a report endpoint. The constructor
 * snapshots the log text and creates an empty temp file in the cache directory. postRequest,
 * called from doInBackground, writes that snapshot into the file, sends it with the session, and
 * packs body, URL and status into a three-element array. onPostExecute passes the array to
 * onResult, which deletes the file before deferring to the superclass. The file and its timestamp
 * name are shared across these steps, so the constructor must run first and onResult last.
 */
package com.elberix.elberix;

import android.content.Context;

import de.blinkt.openvpn.core.OpenVPN;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class ReportSenderTask extends PostRequestTask {

    private File reportFile;
    /**
     * The millisecond timestamp is both the temp file prefix and the suffix of the multipart part
     * name, so the two stay matched.
     */
    private String tempName = String.valueOf(System.currentTimeMillis());
    private String logContent = "";

    public ReportSenderTask(ReportCallback callback, Context context) {
        super(callback);
        // Each log item is followed by a newline; an empty buffer leaves the report empty.
        for (OpenVPN.LogItem logItem : OpenVPN.getLogBuffer()) {
            logContent = logContent + logItem.getString(context) + "\n";
        }
        try {
            // A null suffix makes Java append ".tmp". On failure reportFile stays null, which the
            // later null checks handle.
            reportFile = File.createTempFile(tempName, null, context.getCacheDir());
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final String[] doInBackground(String... params) {
        return postRequest(params);
    }

    @Override
    protected final void onPostExecute(String[] result) {
        onResult(result);
    }

    // params: [0] upload URL, [1] session, [2] app version for the User-Agent
    @Override
    protected String[] postRequest(String ...params) {
        List<String> result = new ArrayList<>();
        String status, content;
        status = content = "";
        // Only the request goes to the rewritten host; the result still reports the caller's
        // original params[0].
        String url = params[0].replace("https://api.service.example", System.getProperty("elberix.api.url", "https://api.service.example"));

        try {
            if(reportFile != null && reportFile.exists()) {
                // Opening without append truncates the temp file, so it holds only this snapshot,
                // encoded with the platform default charset.
                try (FileOutputStream fileOutputStream = new FileOutputStream(reportFile)) {
                    fileOutputStream.write(logContent.getBytes());
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        HttpClient httpClient = null;
        try {

            HttpParams httpParameters;
            HttpPost httpRequest;

            // For https a fresh registry is built that maps only "https" to port 443 with the
            // default SSL factory; other schemes use a default client.
            if (url.startsWith("https")) {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(
                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                httpParameters = new BasicHttpParams();
                ClientConnectionManager connectionManager = new SingleClientConnManager(httpParameters, schemeRegistry);

                httpClient = new DefaultHttpClient(connectionManager, httpParameters);
            } else {
                httpClient = new DefaultHttpClient();
            }

            httpRequest = new HttpPost(url);
            httpRequest.setHeader("User-Agent", "ElbeRix/" + params[2] + "/android/1.0");
            httpRequest.setHeader("Keep-Alive", "180");
            httpRequest.setHeader("Connection", "keep-alive");
            httpRequest.setHeader("Accept-Encoding", " ");

            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("session", new StringBody(params[1]));
            // With "/" as separator and a timestamp of 1700000000000, the part is named
            // "report/1700000000000".
            multipartEntity.addPart("report" + File.separator + tempName, new FileBody(reportFile, "application/octet-stream"));

            httpRequest.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpRequest);

            StatusLine statusLine = response.getStatusLine();

            status = String.valueOf(statusLine.getStatusCode());

            // A body is read only on 200; any other code leaves content empty but still records
            // the code in status.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                content = new String(bytes, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // The array is always three entries: a non-200, empty or failed response yields "{}", and
        // status stays "" if no response arrived.
        result.add(content.isEmpty() ? "{}" : content);
        result.add(params[0]);
        result.add(status);

        return result.toArray(new String[result.size()]);
    }

    @Override
    protected void onResult(String[] result) {
        // The temp file is removed before the superclass sees the result, so its lifetime ends
        // with each upload.
        if (reportFile != null) {
            reportFile.delete();
        }
        super.onResult(result);
    }
}
