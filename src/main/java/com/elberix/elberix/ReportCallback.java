/*
 * Contract for receiving a report upload's parsed JSON, URL and status.
 */
package com.elberix.elberix;

import org.json.JSONObject;

public interface ReportCallback {
    void onReportResult(JSONObject result, String url, String status);
}
