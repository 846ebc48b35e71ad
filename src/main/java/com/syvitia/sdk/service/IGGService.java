/*
 * Runs HTTP GET, form POST, JSON POST, multipart upload and file download calls on AsyncTasks and
 * reports each outcome to a listener callback. Each doInBackground fills a HashMap under string
 * keys such as "statuscode", "rawresponse" and "iggerror", plus "headers" or "file" in some
 * variants. The matching onPostExecute reads that map back by the same keys and calls the listener
 * on the UI thread. The CGI methods sit on top of postRequest: they drop a 32-character tail from
 * the raw body, parse the rest as JSON and, in CGIRequest, check errCode. The instance field
 * timeOut is shared by all requests, and a nonzero timeout passed to the headers GET or the form
 * POST overwrites it for later calls.
 */
package com.syvitia.sdk.service;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.syvitia.sdk.error.IGGError;
import com.syvitia.util.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs common server API requests.
 */
public class IGGService {

    /**
     * Log tag for most messages here; some calls log under their own method names instead.
     */
    private static String TAG = "IGGService";
    /**
     * Connection timeout in milliseconds, shared by every request made through this instance. Some
     * methods overwrite it from their connectionTimeOut argument, so its value can change between
     * calls.
     */
    private int timeOut = 30000; // 30 sec

    // ------------------------------------------------------------------
    /**
     * Interface definition for a callback to be invoked when execution of the
     * get/post request is finished.
     */
    public interface GeneralRequestListener {
        /**
         * Called on the UI thread. On failure statusCode is 0 and rawResponse is null, and
         * iggError carries the exception.
         */
        public void onGeneralRequestFinished(
                IGGError iggError,
                Integer statusCode,
                String rawResponse);
    }

    // ------------------------------------------------------------------
    /**
     * Interface definition for a callback to be invoked when execution of the
     * get/post request is finished.
     */
    public interface HeadersRequestListener {
        /**
         * Called on the UI thread. headers and rawResponse are both null when the request threw.
         */
        public void onHeadersRequestFinished(
                IGGError iggError,
                Header[] headers,
                String rawResponse);
    }

    // ------------------------------------------------------------------
    /**
     * Perform simple get request
     */
    public void getRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final GeneralRequestListener listener) {
        // The task takes no input and returns the result map; execute(null) below only starts it.
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... sth) {
                // Create a new HttpClient and Get Header
                HttpClient httpClient = new DefaultHttpClient();
                // The four charset parameters all request UTF-8 handling from the Apache client.
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, "UTF-8");
                httpClient.getParams().setParameter(HTTP.DEFAULT_PROTOCOL_CHARSET, "UTF-8");
                // Read (socket) timeout is fixed at 10 s, while the connect timeout comes from the
                // shared timeOut field.
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOut);
                // Used as is when parameters is null; otherwise it is rebuilt below with the extra
                // query pairs.
                String actualURL = URL;
                HashMap<String, Object> result = new HashMap<String, Object>();

                try {
                    // Add url parameter
                    if (parameters != null) {
                        // Existing query pairs from URL come first, then the map entries, so ?a=1
                        // with {b=2} becomes ?a=1&b=2. HashMap iteration order decides the order
                        // of the added pairs.
                        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
                        for (NameValuePair originalParam : URLEncodedUtils.parse(
                                new URI(URL), "UTF-8")) {
                            queryParams.add(originalParam);
                        }
                        // A key already present in the URL is not replaced; both pairs end up in
                        // the query.
                        for (String key : parameters.keySet()) {
                            queryParams.add(new BasicNameValuePair(key, parameters.get(key)));
                        }
                        URI URIObject = new URI(URL);
                        // Scheme, host, port, path and fragment are copied from the original URI,
                        // and only the query is replaced by the re-encoded pair list.
                        actualURL = URIUtils.createURI(
                                URIObject.getScheme(),
                                URIObject.getHost(),
                                URIObject.getPort(),
                                URIObject.getPath(),
                                URLEncodedUtils.format(queryParams, "UTF-8"),
                                URIObject.getFragment()
                                ).toString();
                    }

                    // Prepare a request object
                    HttpGet httpget = new HttpGet(actualURL);

                    // Execute the request
                    Log.i(TAG, "Start requesting: " + httpget.getURI());
                    // Any exception from URI parsing, execution or reading the body jumps to the
                    // catch block below.
                    HttpResponse response = httpClient.execute(httpget);
                    HttpEntity entity = response.getEntity();

                    // Parse data
                    Integer statusCode = response.getStatusLine()
                            .getStatusCode();
                    // The whole body is read into a string whatever the status code is, so a 404
                    // page still arrives as rawResponse.
                    String responseString = FileHelper.readStream(entity
                            .getContent());

                    result.put("statuscode", statusCode);
                    result.put("rawresponse", responseString);
                    // A successful exchange means "no error" even for non-2xx status codes;
                    // callers must check statusCode themselves.
                    result.put("iggerror", IGGError.NoneError());

                } catch (Exception e) {
                    Log.w(TAG,
                            "Exception occured: "
                                    + e.getMessage());
                    e.printStackTrace();
                    // 0 marks "no HTTP response", and it keeps the Integer unboxing in
                    // onPostExecute from failing.
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    result.put("iggerror", IGGError.systemError(e));
                }

                // The same map reaches onPostExecute, which casts it back to HashMap.
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread after doInBackground returns.
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;

                // Safe to unbox because both branches of doInBackground store an Integer under
                // this key.
                int statuscode = (Integer) resultMap.get("statuscode");
                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String rawResponse = (String) resultMap.get("rawresponse");

                // listener is not checked for null, so a null listener fails here on the UI
                // thread.
                listener.onGeneralRequestFinished(iggError, statuscode,
                        rawResponse);
            }
        };

        // A single (Object) null is passed so the varargs call gets one element rather than an
        // empty array.
        task.execute((Object) null);
    }

    /**
     * Perform headers get request
     */
    public void getRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final HeadersRequestListener listener) {
        // Passing the current timeOut means the nonzero check in the overload keeps the field
        // unchanged.
        getRequest(URL, parameters, timeOut, listener);
    }

    /**
     * Perform simple get request
     */
    public void getRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final int connectionTimeOut,
            final HeadersRequestListener listener) {
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... sth) {
                // Create a new HttpClient and Get Header
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, "UTF-8");
                httpClient.getParams().setParameter(HTTP.DEFAULT_PROTOCOL_CHARSET, "UTF-8");
                // Same client setup as the simple GET, except the connect timeout may come from
                // the argument.
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

                //连接时间
                if (connectionTimeOut != 0) {
                    // A nonzero connectionTimeOut is written into the shared field, so it also
                    // applies to later requests that read timeOut, not just this one.
                    timeOut = connectionTimeOut;
                }
                // With connectionTimeOut 0 the previous value of timeOut (30000 unless changed) is
                // used.
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOut);

                String actualURL = URL;
                HashMap<String, Object> result = new HashMap<String, Object>();

                try {
                    // Add url parameter
                    if (parameters != null) {
                        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
                        for (NameValuePair originalParam : URLEncodedUtils.parse(
                                new URI(URL), "UTF-8")) {
                            queryParams.add(originalParam);
                        }
                        for (String key : parameters.keySet()) {
                            queryParams.add(new BasicNameValuePair(key, parameters.get(key)));
                        }
                        URI URIObject = new URI(URL);
                        actualURL = URIUtils.createURI(
                                URIObject.getScheme(),
                                URIObject.getHost(),
                                URIObject.getPort(),
                                URIObject.getPath(),
                                URLEncodedUtils.format(queryParams, "UTF-8"),
                                URIObject.getFragment()
                                ).toString();
                    }

                    // Prepare a request object
                    HttpGet httpget = new HttpGet(actualURL);

                    // Execute the request
                    Log.i(TAG, "Start requesting: " + httpget.getURI());
                    HttpResponse response = httpClient.execute(httpget);
                    HttpEntity entity = response.getEntity();

                    // Parse data
                    Integer statusCode = response.getStatusLine()
                            .getStatusCode();
                    String responseString = FileHelper.readStream(entity
                            .getContent());

                    // 响应头部信息
                    Header[] headers = response.getAllHeaders();
                    // Every response header is logged under the tag "headers" before the result is
                    // stored.
                    for (Header header : headers) {
                        Log.i("headers", "Key : " + header.getName() + " ,Value : " + header.getValue());
                    }


                    result.put("statuscode", statusCode);
                    result.put("rawresponse", responseString);
                    result.put("iggerror", IGGError.NoneError());
                    // The header array is stored alongside the body so onPostExecute can pass both
                    // to the listener.
                    result.put("headers", headers);

                } catch (Exception e) {
                    Log.w(TAG,
                            "Exception occured: "
                                    + e.getMessage());
                    e.printStackTrace();
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    // Explicit null so the cast in onPostExecute yields null rather than a missing
                    // entry.
                    result.put("headers", null);
                    result.put("iggerror", IGGError.systemError(e));
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;

                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String rawResponse = (String) resultMap.get("rawresponse");
                // The status code is stored in the map but not passed to this listener type; only
                // headers and body are delivered.
                Header[] headers = (Header[]) resultMap.get("headers");

                // Argument order is error, headers, body, matching HeadersRequestListener.
                listener.onHeadersRequestFinished(iggError, headers, rawResponse);
            }
        };

        task.execute((Object) null);
    }
// ------------------------------------------------------------------

    /**
     * Perform simple http post request
     */
    public void postRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final int connectionTimeOut,
            final GeneralRequestListener listener) {

        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... sth) {
                // Create a new HttpClient and Post Header
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, "UTF-8");
                httpClient.getParams().setParameter(HTTP.DEFAULT_PROTOCOL_CHARSET, "UTF-8");
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

                //连接时间
                if (connectionTimeOut != 0) {
                    // As in the headers GET, a nonzero value overwrites the shared timeOut field
                    // for this and later requests.
                    timeOut = connectionTimeOut;
                }
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOut);

                HashMap<String, Object> result = new HashMap<String, Object>();
                try {
                    // The URL is used as given; parameters go into the body, not the query string.
                    HttpPost httppost = new HttpPost(URL);

                    // set parameter
                    if (parameters != null) {
                        // Map entries become form pairs in HashMap iteration order.
                        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                        for (String key : parameters.keySet()) {
                            pairs.add(new BasicNameValuePair(key, parameters.get(key)));
                        }
                        // The body is sent as application/x-www-form-urlencoded in UTF-8; with
                        // parameters null no entity is set and the POST has an empty body.
                        httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    }

                    // Execute the request
                    Log.i(TAG, "Start requesting: " + httppost.getRequestLine().getUri());
                    HttpResponse response = httpClient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    // Parse data
                    Integer statusCode = response.getStatusLine()
                            .getStatusCode();
                    // The body is read regardless of status; CGIRequest checks the status
                    // afterwards.
                    String responseString = FileHelper.readStream(entity.getContent());

                    result.put("statuscode", statusCode);
                    result.put("rawresponse", responseString);
                    result.put("iggerror", IGGError.NoneError());

                } catch (Exception e) {
                    Log.w(TAG,
                            "Exception occured: "
                                    + e.getMessage());
                    // Same failure shape as the GETs: status 0, null body, system error wrapping
                    // the exception.
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    result.put("iggerror", IGGError.systemError(e));
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;

                // Both branches store an Integer, so unboxing cannot hit null.
                int statusCode = (Integer) resultMap.get("statuscode");
                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String responseString = (String) resultMap.get("rawresponse");

                listener.onGeneralRequestFinished(iggError, statusCode, responseString);
            }
        };
        task.execute((Object) null);
    }


    public void postRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final GeneralRequestListener listener) {
        // The current shared timeOut is passed through, so this overload never changes the field.
        postRequest(URL, parameters, timeOut, listener);
    }

    // ------------------------------------------------------------------

    /**
     * Posts jsonString as the raw request body with Content-Type application/json.
     */
    public void postJSONRequest(
            final String URL,
            final String jsonString,
            final int connectionTimeOut,
            final GeneralRequestListener listener) {
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {

            // Reads the stream to the end in 1024-byte chunks and closes it. An exception during
            // read leaves the stream open and propagates to doInBackground's catch.
            final String convertStreamToString(InputStream is) throws IOException {
                // Read the whole stream into memory and decode it with the default charset.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; // read buffer
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                // ByteArrayOutputStream.toString() decodes using the platform default charset, not
                // the response's declared charset.
                String result = os.toString();
                os.close();
                return result;
            }

            @Override
            protected Object doInBackground(Object... sth) {
                HttpURLConnection connection = null;
                HashMap<String, Object> result = new HashMap<String, Object>();
                try {
                    URL url = new URL(URL);

                    connection = (HttpURLConnection) url.openConnection();
                    // Unlike the Apache-based methods, this uses the argument directly and never
                    // reads or writes the shared timeOut field; 0 means an infinite connect
                    // timeout for HttpURLConnection.
                    connection.setConnectTimeout(connectionTimeOut);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type",
                            "application/json");
                    // setDoOutput(true) is required before getOutputStream, and the request
                    // properties above must be set before connect().
                    connection.setDoOutput(true);  //允许输出
                    connection.setDoInput(true);
                    connection.setUseCaches(false); //不使用缓存
                    connection.setInstanceFollowRedirects(true);
                    // The body is written after connect, encoded as UTF-8.
                    connection.connect();

                    // The full JSON payload is logged at error level.
                    Log.e("doInBackground", "params:" + jsonString);
                    DataOutputStream out = new DataOutputStream(
                            connection.getOutputStream());
                    // jsonString must be non-null; a null value throws here and is reported as a
                    // system error through the catch.
                    out.write(jsonString.getBytes("UTF-8"));
                    out.flush();
                    out.close();

                    // getResponseCode waits for the response after the body has been sent.
                    int code = connection.getResponseCode();
                    Log.e("doInBackground", "responseCode:" + code);
                    // Only exactly 200 counts as success; any other code, such as 201 or 204, is
                    // reported as status 0 with a null body.
                    if (code == HttpURLConnection.HTTP_OK) {
                        result.put("statuscode", code);
                        result.put("rawresponse", convertStreamToString(connection.getInputStream()));
                        result.put("iggerror", IGGError.NoneError());
                    } else {
                        // The actual HTTP code is not kept; the listener only sees 0 and a system
                        // error built from a blank Exception.
                        result.put("statuscode", 0);
                        result.put("rawresponse", null);
                        result.put("iggerror", IGGError.systemError(new Exception()));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    result.put("iggerror", IGGError.systemError(e));
                } catch (Exception e) {
                    e.printStackTrace();
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    result.put("iggerror", IGGError.systemError(e));
                } finally {
                    // The connection is released on every path, after the body has already been
                    // read into memory.
                    if (connection != null)
                        connection.disconnect();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;

                int statuscode = (Integer) resultMap.get("statuscode");
                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String rawResponse = (String) resultMap.get("rawresponse");

                // The listener gets the same (error, status, body) triple as the form POST.
                listener.onGeneralRequestFinished(iggError, statuscode, rawResponse);
            }
        };
        task.execute((Object) null);

    }

    // ------------------------------------------------------------------
    /**
     * Interface definition for a callback to be invoked when execution of the
     * CGI request is finished.
     */
    public interface CGIRequestListener {

        /**
         * result is null whenever iggError reports a failure; responseString is the raw body
         * including its 32-character tail when one was read.
         */
        public void onCGIRequestFinished(
                IGGError iggError,
                JSONObject result,
                String responseString);
    }

    /**
     * Do CGI request. Passes result["0"] of the JSON response to the listener.
     */
    public void CGIRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final CGIRequestListener listener) {
        // false selects unwrapping of result["0"] in the shared implementation.
        CGIRequest(URL, parameters, false, listener);

    }

    /**
     * Do CGI request. Passes result of the JSON response to the listener.
     */
    public void CGIRequestForFlatStruct(
            final String URL,
            final HashMap<String, String> parameters,
            final CGIRequestListener listener) {
        // true passes the "result" object itself without looking inside it.
        CGIRequest(URL, parameters, true, listener);

    }

    /**
     * Validation runs in a fixed order, each step returning early: transport error, HTTP status,
     * missing body, body too short, JSON parse, then errCode.
     */
    protected void CGIRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final boolean isFlatStruct,
            final CGIRequestListener listener) {

        // Uses the form POST overload that keeps the shared timeOut unchanged; this callback runs
        // on the UI thread.
        postRequest(URL, parameters, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(
                    IGGError iggError,
                    Integer statuscode,
                    String responseString) {
                // Transport failures are passed through unchanged, with the original system error.
                if (iggError.isOccurred()) {
                    listener.onCGIRequestFinished(iggError, null, responseString);
                    return;
                }

                // Integer is compared to an int constant here, so it is unboxed; the value is
                // never null because postRequest always stores one.
                if (statuscode != HttpStatus.SC_OK) {
                    String error = "The response status code is " + statuscode + "but not HttpStatus.SC_OK";
                    Log.e(TAG, error);
                    listener.onCGIRequestFinished(
                            IGGError.remoteError(null, error),
                            null,
                            responseString);
                    return;
                }

                if (responseString == null) {
                    String error = "Can not read response content";
                    Log.e(TAG, error);
                    listener.onCGIRequestFinished(
                            IGGError.remoteError(null, error),
                            null,
                            responseString);
                    return;
                }

                // At least 32 characters are needed to strip the tail; a 32-character body leaves
                // an empty string, which then fails JSON parsing.
                if (responseString.length() < 32) {
                    String error = "The length of response content is invalid. Actual length is: " + responseString.length();
                    Log.e(TAG, error);
                    listener.onCGIRequestFinished(
                            IGGError.remoteError(null, error),
                            null,
                            responseString);
                    return;
                }


                // The last 32 characters are not part of the JSON body
                String result = responseString.substring(0, responseString.length() - 32);
                // E.g. a 40-character response leaves an 8-character JSON string here.
                Log.i(TAG, "result:" + result);


                try {
                    // Parse failures and any missing key below (errCode, result, or result["0"])
                    // throw JSONException and are reported as a remote error.
                    JSONObject JSON = new JSONObject(result);

                    // errCode is compared as the string "0"; any other value is a business error
                    // that carries the parsed JSON.
                    String errCode = JSON.getString("errCode");
                    if (!errCode.equals("0")) {
                        String error = "API error occured with code: " + errCode;
                        Log.e(TAG, error);

                        listener.onCGIRequestFinished(
                                IGGError.businessError(null, error, JSON),
                                null,
                                responseString);

                    } else {
                        // Flat mode hands over result; nested mode requires result to contain an
                        // object under key "0".
                        if (isFlatStruct) {
                            listener.onCGIRequestFinished(
                                    IGGError.NoneError(),
                                    JSON.getJSONObject("result"),
                                    responseString);

                        } else {
                            listener.onCGIRequestFinished(
                                    IGGError.NoneError(),
                                    JSON.getJSONObject("result").getJSONObject("0"),
                                    responseString);
                        }
                    }
                } catch (JSONException e) {
                    // JSON problems become a remote error, unlike CGIGeneralRequest, which reports
                    // them as a system error.
                    listener.onCGIRequestFinished(IGGError.remoteError(e), null, responseString);
                }


                }
        });
    }

    // ------------------------------------------------------------------
    /**
     * Do CGI request. Returns the whole response JSON object without checking errCode.
     */
    public void CGIGeneralRequest(
            final String URL,
            final HashMap<String, String> parameters,
            final CGIRequestListener listener) {

        // No status check here, so a non-200 reply with a long enough JSON body is still parsed
        // and passed on as success.
        postRequest(URL, parameters, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(
                    IGGError iggError,
                    Integer statuscode,
                    String responseString) {
                // Transport errors are passed through unchanged, as in CGIRequest.
                if (iggError.isOccurred()) {
                    listener.onCGIRequestFinished(iggError, null, responseString);
                    return;
                }

                // The same 32-character tail as in CGIRequest is removed. The status code is not
                // checked, so any readable body long enough to hold the tail is parsed.
                if (responseString == null || responseString.length() < 32) {
                    // Both the null body and a body under 32 characters share one remote error.
                    String error = "The response content is missing or shorter than its 32-character tail";
                    Log.e(TAG, error);
                    listener.onCGIRequestFinished(IGGError.remoteError(null, error), null, responseString);
                    return;
                }
                // E.g. a 50-character body leaves its first 18 characters for parsing.
                String result = responseString.substring(0,
                        responseString.length() - 32);
                Log.i(TAG, "result:" + result);

                try {
                    // The whole parsed object is passed on, so errCode and result are left for the
                    // caller to interpret.
                    JSONObject JSON = new JSONObject(result);
                    listener.onCGIRequestFinished(IGGError.NoneError(),
                            JSON,
                            responseString);

                } catch (JSONException e) {
                    // A parse failure is reported as a system error wrapping the JSONException.
                    listener.onCGIRequestFinished(IGGError.systemError(e),
                            null,
                            responseString);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    /**
     * Uploads a file together with the given form parameters as a multipart post.
     */
    public void postFileRequest(
            final String URL,
            final String pathToOurFile,
            final String newFileName,
            final String fileParameterName,
            final HashMap<String, String> parameters,
            final GeneralRequestListener listener) {
        // Builds a multipart POST from the text parameters plus one file part.
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... sth) {
                // Create a new HttpClient and Post Header
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, "UTF-8");
                httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, "UTF-8");
                httpClient.getParams().setParameter(HTTP.DEFAULT_PROTOCOL_CHARSET, "UTF-8");
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                // Unlike the GET with headers and the form POST, this method has no timeout
                // argument and only reads the shared timeOut field.
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOut);


                HashMap<String, Object> result = new HashMap<String, Object>();
                try {

                    Log.i("postFileRequest", pathToOurFile);
                    Log.i("postFileRequest", fileParameterName);
                    Log.i("postFileRequest", newFileName);

                    HttpPost httppost = new HttpPost(URL);

                    // The path is not checked here; a missing file surfaces as an exception when
                    // the entity is written during execute.
                    File file = new File(pathToOurFile);
                    MultipartEntity mpEntity = new MultipartEntity();

                    // set parameter
                    for (Map.Entry<String, String> entity : parameters.entrySet()) {
                        // parameters must be non-null; a null map throws here and is reported
                        // through the catch block as a system error.
                        StringBody strbody = new StringBody(entity.getValue(), Charset.forName("UTF-8"));
                        mpEntity.addPart(entity.getKey(), strbody);
                    }
                    //得到文件类型，即扩展名
                    int pointIndex = newFileName.lastIndexOf(".");
                    // The text after the last dot is looked up as the extension; with no dot,
                    // lastIndexOf returns -1, so the whole name is used, e.g. "photo" looks up
                    // "photo".
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(newFileName.substring(pointIndex + 1));
                    // Unknown extensions fall back to a generic binary type so FileBody always
                    // receives a type.
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    Log.i("postFileRequest", "mimeType:" + mimeType);
                    // newFileName is the name sent to the server, which can differ from the local
                    // file's name.
                    ContentBody cbFile = new FileBody(file, newFileName, mimeType, "UTF-8");
                    mpEntity.addPart(fileParameterName, cbFile);
                    httppost.setEntity(mpEntity);

                    Log.i(TAG, "postFileRequest executing request " + httppost.getRequestLine());
                    HttpResponse response = httpClient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    // Parse data
                    Integer statusCode = response.getStatusLine().getStatusCode();
                    // The response body is read whatever the status code is, and the caller must
                    // check statusCode.
                    String responseString = FileHelper.readStream(entity.getContent());

                    Log.e("postFileRequest", "rawResponse" + responseString);

                    result.put("statuscode", statusCode);
                    result.put("rawresponse", responseString);
                    result.put("iggerror", IGGError.NoneError());

                } catch (Exception e) {
                    Log.w(TAG, "Exception occured: " + e.getMessage());
                    // Same failure contract as the other requests: status 0, null body, system
                    // error.
                    result.put("statuscode", 0);
                    result.put("rawresponse", null);
                    result.put("iggerror", IGGError.systemError(e));
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                int statusCode = (Integer) resultMap.get("statuscode");
                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String responseString = (String) resultMap.get("rawresponse");

                listener.onGeneralRequestFinished(iggError, statusCode, responseString);
            }
        };
        task.execute((Object) null);
    }

    // ------------------------------------------------------------------
    public interface DownloadRequestListener {
        /**
         * result is the saved file, or null when nothing was written; rawResponse holds a short
         * status text or the exception message.
         */
        public void onDownloadRequestFinished(
                IGGError iggError,
                String rawResponse,
                File result);
    }

    /**
     * 下载文件
     */
    public void DownloadFileRequest(final String httpURL, final String fileName, final String path, final DownloadRequestListener listener) {
        // This task uses HttpURLConnection with its default timeouts and never reads timeOut.
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... sth) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                InputStream inputStream = null;

                try {
                    //1.创建URL对象 new一个URL对象并传入要访问的地址
                    URL url = new URL(httpURL);
                    // The connection is never explicitly disconnected; only the input stream is
                    // closed in finally.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();//获得连接对象
                    inputStream = conn.getInputStream();

                    Log.e("DownloadFileRequest", "getContentType=>" + conn.getContentType());
                    // The content type must equal "application/octet-stream" exactly; any other
                    // value, including one with parameters appended, is treated as not a file.
                    if ("application/octet-stream".equals(conn.getContentType())) {
                        // Each outcome in this branch keeps NoneError, so callers detect a failed
                        // download by a null file and the rawResponse text, not by iggError.
                        if (inputStream == null) {
                            result.put("file", null);
                            result.put("rawresponse", "inputStream is null");
                            result.put("iggerror", IGGError.NoneError());
                        } else {
                            //将下载的文件InputStream 转文件存到本地
                            File file = FileHelper.writeSDFromInput(path, fileName, inputStream);
                            // A null return from writeSDFromInput is treated as a failed write,
                            // without an error object.
                            if (file == null) {
                                result.put("file", null);
                                result.put("rawresponse", "download file failed");
                                result.put("iggerror", IGGError.NoneError());
                            } else {
                                result.put("file", file);
                                result.put("rawresponse", "success");
                                result.put("iggerror", IGGError.NoneError());
                            }
                        }

                    } else {
                        // 返回的不是文件流，无下载文件
                        result.put("file", null);
                        // The message names text/html whatever content type was actually returned.
                        result.put("rawresponse", "download file failed,ContentType:text/html");
                        result.put("iggerror", IGGError.NoneError());
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException occured: " + e.getMessage());
                    result.put("file", null);
                    result.put("rawresponse", e.getMessage());
                    result.put("iggerror", IGGError.systemError(e));
                } catch (IOException e) {
                    Log.e(TAG, "IOException occured: " + e.getMessage());
                    result.put("file", null);
                    result.put("rawresponse", e.getMessage());
                    result.put("iggerror", IGGError.systemError(e));
                } finally {
                    // The stream is closed on every path; a failure while closing overwrites any
                    // earlier result with a system error and no file.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "inputStream occured: " + e.getMessage());
                        // This can replace a successful result, so the listener would see a null
                        // file even though writing finished.
                        result.put("file", null);
                        result.put("rawresponse", e.getMessage());
                        result.put("iggerror", IGGError.systemError(e));

                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) result;
                IGGError iggError = (IGGError) resultMap.get("iggerror");
                String rawResponse = (String) resultMap.get("rawresponse");
                File downloadFile = (File) resultMap.get("file");

                // Called on the UI thread with error, message and file, in the order
                // DownloadRequestListener declares.
                listener.onDownloadRequestFinished(iggError, rawResponse, downloadFile);
            }
        };
        task.execute((Object) null);
    }


}
