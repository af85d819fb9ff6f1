/*
 * Sends a byte payload by HTTP POST to a scan service and turns the JSON reply into per-package
 * results. lookupPackages posts through postRequest, then, on message id msg_200, matches each
 * result's md5 against the caller's installed packages to build CloudScanResult objects. Any other
 * message id goes to checkErrorMessage, which maps it to a checked exception. postData returns the
 * raw reply, parseResults separately reduces each app's pem entries to one LegitState, and
 * encodeParams builds a form-encoded string. Both posting methods share the two timeouts fixed at
 * construction.
 */
package com.cloud.scan;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class performs the network operations to contact the cloud scan server.
 * 
 */
public class CloudScanClient {

	/**
	 * Millisecond timeouts handed to HttpURLConnection on every request made by this instance.
	 */
	int connectTimeout;
	int readTimeout;

	public CloudScanClient(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Returns null when postRequest yields null (HTTP status other than 200, or empty body),
	 * otherwise a list that may be shorter than the results array, since entries whose md5 matches
	 * no package are logged and skipped.
	 */
	final List<com.cloud.scan.model.CloudScanResult> lookupPackages(String serviceUrl,
			byte[] jsonData, List<com.cloud.scan.model.InstalledPackage> packages)
			throws IOException, JSONException, UnauthorizedException,
			InvalidResponseException,QuotaExceededException, ScanPendingException {

		String response = postRequest(serviceUrl, jsonData, connectTimeout,
				readTimeout);
		List<com.cloud.scan.model.CloudScanResult> scanResult = null;
		if (response != null) {
			scanResult = new ArrayList<com.cloud.scan.model.CloudScanResult>();
			JSONObject jsonObj = new JSONObject(response);

			String msgid = jsonObj.getString("msgid");
			String success = jsonObj.optString("success");
			String message = jsonObj.optString("message");

			if (msgid == null) {
				throw new InvalidResponseException();
			}

			// The message id is compared case-insensitively, so MSG_200 also counts as success.
			if (msgid.equalsIgnoreCase("msg_200")) {
				
				JSONArray arrayResults = jsonObj.optJSONArray("results");
				for (int i = 0; i < arrayResults.length(); i++) {
					JSONObject jsonInner = arrayResults.getJSONObject(i);
					// get md5
					String md5 = jsonInner.getString("md5");
					// get package
					com.cloud.scan.model.InstalledPackage pkg = findByMd5(md5, packages);
					if (pkg != null) {
						// A JSON null score becomes -1, and intValue truncates any fraction, so
						// 87.6 is stored as 87.
						Double score = jsonInner.isNull("score") ? Double
								.valueOf(-1) : jsonInner.getDouble("score");
						com.cloud.scan.model.CloudScanResult result = new com.cloud.scan.model.CloudScanResult(
								pkg.getPkgName(), pkg.getMd5());
						result.setApkPath(pkg.getPkgPath());
						result.setSizeInBytes(pkg.getPkgSize());
						result.setSystemApp(pkg.isSystemApp());
						result.setCertList(pkg.getCertList());
						
						result.setScore(score.intValue());
						result.setCategory(jsonInner.optString("category"));
						result.setVirusNameInCloud(jsonInner.optString("virus_name"));
						result.setAppType(jsonInner.optInt("apptype"));

						List<String> sumList = new ArrayList<String>();
						// isNull is also true for an absent key, so a missing or null summary
						// gives an empty array, never null; each element is stored via toString.
						if (!jsonInner.isNull("summary")) {
							JSONArray sumArr = jsonInner.getJSONArray("summary");
							if (sumArr != null) {
								for (int j = 0; j < sumArr.length(); j++) {
									sumList.add(sumArr.get(j).toString());
								}
							}
						}
						result.setSummary(sumList.toArray(new String[sumList.size()]));
						
						// Same handling as summary: missing or null paymentrisk yields an empty
						// array.
						List<String> payRiskstrList = new ArrayList<String>();
						if (!jsonInner.isNull("paymentrisk")) {
							JSONArray paymentriskArr = jsonInner
									.optJSONArray("paymentrisk");
							if (paymentriskArr != null) {
								for (int j = 0; j < paymentriskArr.length(); j++) {
									payRiskstrList
											.add(paymentriskArr.get(j).toString());
								}
							}
						}
						
						result.setPaymentRisk(payRiskstrList.toArray(new String[payRiskstrList.size()]));
						scanResult.add(result);
					} else {
						Log.e("TL", "package name not found by md5 ="
								+ md5);
					}
				}
			} else {
				// checkErrorMessage always throws, so a non-success message id never returns a
				// list.
				checkErrorMessage(msgid);
			}
		}
		return scanResult;
	}
	
	/**
	 * Returns the body only for HTTP 200; other statuses and an empty body give null. Each read
	 * line gets a trailing newline, and the stream is decoded with the platform default charset.
	 */
	private static String postRequest(String requestUrl,
			byte[] entityBytes, int connectTimeout, int readTimeout)
			throws IOException {
		String response = null;
		URL url = new URL(requestUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// set request properties
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		conn.setRequestProperty("Accept", "application/json");
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		// The body must be fully written before getResponseCode, which sends the request and waits
		// for the reply.
		OutputStream os = conn.getOutputStream();
		os.write(entityBytes);
		os.flush();
		os.close();
		int responseCode = conn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			InputStream respStream = conn.getInputStream();
			StringBuffer sb = new StringBuffer();

			if (respStream != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(respStream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				if (sb.length() == 0) {
					return null;
				}
				response = sb.toString();
			}
		}
		return response;
	}

	/**
	 * Always throws: msg_401 or msg_403 means unauthorized, msg_402 quota exceeded, msg_201 or
	 * msg_202 scan pending, anything else, including an empty string, an invalid response.
	 */
	static void checkErrorMessage(String msgid)
			throws UnauthorizedException, QuotaExceededException,
			ScanPendingException, InvalidResponseException {

		if (msgid.equalsIgnoreCase("msg_403")
				|| 
				(msgid.equalsIgnoreCase("msg_401"))) {
			throw new UnauthorizedException();
		} else if (msgid.equalsIgnoreCase("msg_402")){
			throw new QuotaExceededException();
		} else if (msgid.equalsIgnoreCase("msg_201")
				||
				msgid.equalsIgnoreCase("msg_202")) {
			throw new ScanPendingException();
		} else {
			throw new InvalidResponseException();
		}
	}
	
	/**
	 * Only values are URL-encoded, keys are appended as is, in map iteration order; with UTF-8,
	 * {q: "a b"} gives q=a+b. An empty map makes deleteCharAt(-1) throw
	 * StringIndexOutOfBoundsException.
	 */
	static StringBuffer encodeParams(Map<String, String> param, String encoding)
			throws UnsupportedEncodingException {
		StringBuffer requestBuffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			requestBuffer.append(en.getKey()).append("=")
					.append(URLEncoder.encode(en.getValue(), encoding))
					.append("&");
		}
		// Drops the trailing ampersand left by the last entry.
		requestBuffer.deleteCharAt(requestBuffer.length() - 1);
		return requestBuffer;
	}

	/**
	 * Sends the payload with this client's timeouts and returns the raw body, or null under the
	 * same rules as postRequest.
	 */
	final String postData(String serviceUrl, byte[] jsonData)
			throws IOException, JSONException, UnauthorizedException,
			InvalidResponseException,QuotaExceededException, ScanPendingException {
		return postRequest(serviceUrl, jsonData, connectTimeout,
				readTimeout);

	}
	
	/**
	 * Builds one PackageLegitInfo per results entry; the state starts at UNKNOWN and is replaced
	 * only by a state with a lower ordinal, so an empty pem array leaves UNKNOWN.
	 */
	static List<com.cloud.scan.model.PackageLegitInfo> parseResults(JSONObject jsonObj)
			throws JSONException {
		List<com.cloud.scan.model.PackageLegitInfo> results = new ArrayList<com.cloud.scan.model.PackageLegitInfo>();
		JSONArray appIdArray = jsonObj.getJSONArray("results");
		for (int i = 0; i < appIdArray.length(); i++) {
			JSONObject obj = appIdArray.getJSONObject(i);
			String pkgName = obj.getString("appid");
			String md5 = obj.getString("md5");
			com.cloud.scan.model.LegitState result =com.cloud.scan.model.LegitState.UNKNOWN;
			
			// The pem field is read as a string and parsed again into an array.
			JSONArray pems = new JSONArray(obj.getString("pem"));
			for (int j = 0; j < pems.length(); j++) {
				String legit = pems.getJSONObject(j)
						.getString("legit");
				int value = 0;
				// The text null in any case maps to 999; any other non-numeric text makes
				// Integer.valueOf throw NumberFormatException.
				if (legit.toLowerCase().equalsIgnoreCase("null")) {
					value = 999;
				} else {
					value = Integer.valueOf(legit);
				}

				// keep the state with the lowest ordinal
				com.cloud.scan.model.LegitState newResult = com.cloud.scan.model.LegitState.getLegitStateFromValue(value)	;
				// With legit values 3 and null, the states for 3 and 999 are looked up and
				// whichever has the lower ordinal is kept.
				if (newResult.ordinal() < result.ordinal()) {
					result = newResult;
				}
			}
			results.add(new com.cloud.scan.model.PackageLegitInfo(md5,pkgName,result));
		}
		return results;
	}
	
	/**
	 * Case-insensitive md5 match; the first matching package wins, and null means no match.
	 */
	private static com.cloud.scan.model.InstalledPackage findByMd5(String md5, List<com.cloud.scan.model.InstalledPackage> packages) {
		for (com.cloud.scan.model.InstalledPackage pkg : packages) {
			if (pkg.getMd5().equalsIgnoreCase(md5)) {
				return pkg;
			}
		}
		return null;
	}
}
