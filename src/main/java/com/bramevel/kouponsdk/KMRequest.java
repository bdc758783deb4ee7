/*
 * Wraps one HTTP call, given as URL, method name and optional JSON body, and turns the reply into
 * a JSONObject. sendRequest runs the call on the calling thread, while sendRequestAsync hands it
 * to an AsyncTask and reports to an AsyncTaskListener on the main thread. Both routes dispatch on
 * the method string to httpPost, httpPut, httpDelete or httpGet. A method that matches none of the
 * first three is sent as a GET. All instances share one lazily built HttpClient, and the parsed
 * reply is stored in jObj.
 */
package com.bramevel.kouponsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class KMRequest
  implements IKMRequest
{
  /**
   * Shared by all requests and created on first use by ensureHttpClient. The thread-safe
   * connection manager lets background tasks use it at the same time.
   */
  private static HttpClient httpClient;
  static InputStream is = null;

  static String json = "";
  /**
   * Holds the last parsed reply, from either sendRequest or onPostExecute.
   */
  public JSONObject jObj = null;

  String url = "";
  String method = "";
  JSONObject bodyDict = null;
  String bodyString = "";

  public KMRequest(String theUrl, String theMethod, JSONObject theBody)
  {
    this.url = theUrl;
    this.method = theMethod;
    this.bodyDict = theBody;

    if (this.bodyDict != null)
      this.bodyString = jsonToString(this.bodyDict);
    else
      this.bodyString = "";
  }

  public void print()
  {
    Log.i("url", this.url);
    Log.i("method", this.method);

    if (this.bodyDict != null)
      Log.i("bodyDict", this.bodyDict.toString());

    Log.i("bodyString", this.bodyString);
  }

  /**
   * Returns jObj. When the transport fails, the http helpers return "" and new JSONObject("")
   * throws. The JSONException is only printed, so jObj keeps its earlier value, which is null for
   * a fresh request.
   */
  public JSONObject sendRequest()
  {
    String result = "";
    if ("POST".equals(this.method))
    {
      try
      {
        result = httpPost(this.url);
      }
      catch (Exception e)
      {
        Log.e("error", "error in send req");
        e.printStackTrace();
      }
      try
      {
        this.jObj = new JSONObject(result);
        Log.i("json object result", this.jObj.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    else if ("PUT".equals(this.method))
    {
      try
      {
        result = httpPut(this.url);
      }
      catch (Exception e)
      {
        Log.e("error", "error in send req");
        e.printStackTrace();
      }
      try
      {
        this.jObj = new JSONObject(result);
        Log.i("json object result", this.jObj.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    else if ("DELETE".equals(this.method))
    {
      try
      {
        result = httpDelete(this.url);
      }
      catch (Exception e)
      {
        Log.e("error", "error in send req");
        e.printStackTrace();
      }
      try
      {
        this.jObj = new JSONObject(result);
        Log.i("json object result", this.jObj.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      // Any method other than POST, PUT or DELETE, including null, ends up here as a GET.
      try
      {
        result = httpGet(this.url);
        Log.i("send", "send");
      }
      catch (Exception e)
      {
        Log.e("error", "error in send req");
        e.printStackTrace();
      }
      try
      {
        this.jObj = new JSONObject(result);
        Log.i("json object result", this.jObj.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }

    return this.jObj;
  }

  public void sendRequestAsync(AsyncTaskListener listener)
  {
    httpSendRequestAsync async = new httpSendRequestAsync(listener);

    String[] args = { this.url, this.method, this.bodyString };

    async.execute(args);
  }

  /**
   * Timeouts are 45 s to connect and 30 s between reads. If the https scheme cannot be registered,
   * the client is still built with plain http only.
   */
  private static void ensureHttpClient()
  {
    if (httpClient == null)
    {
      BasicHttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, 45000);
      HttpConnectionParams.setSoTimeout(params, 30000);
      SchemeRegistry schemeRegistry = new SchemeRegistry();

      schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

      try
      {
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      } catch (Exception e) {
        Log.i("ensure http", "Unable to register HTTPS socket factory: " + e.getLocalizedMessage());
      }
      ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

      httpClient = new DefaultHttpClient(cm, params);
    }
  }

  /**
   * Returns the body for status 200 and a plain message for any other status. That message is not
   * JSON, so the parse in sendRequest rejects it. Transport errors and a null response give "".
   */
  private static String httpGet(String url)
  {
    ensureHttpClient();

    HttpGet httpRequest = new HttpGet(url);
    Log.i("get request url", url);

    try
    {
      HttpResponse response = httpClient.execute(httpRequest);
      Log.i("Response worked", url);

      if (response != null) {
        int responseCode = response.getStatusLine().getStatusCode();

        String body = convertInputStreamToString(response.getEntity().getContent());
        if (responseCode == 200)
          return body;
        return "Got error code" + responseCode + " from server";
      }
    } catch (Exception ex) {
      Log.e("error", "error in execute get " + ex.getLocalizedMessage());
    }

    return "";
  }

  private String httpPost(String url)
  {
    ensureHttpClient();

    HttpPost httpPost = new HttpPost(url);
    Log.i("Post request url", url);
    try {
      Log.i("bodyString", this.bodyString);
      StringEntity se = new StringEntity(this.bodyString);

      httpPost.setEntity(se);
      httpPost.setHeader("Accept", "application/json");
      httpPost.setHeader("Content-type", "application/json");

      HttpResponse response = httpClient.execute(httpPost);

      if (response != null) {
        int responseCode = response.getStatusLine().getStatusCode();

        // Any non-200 status is turned into an exception, which the catch below logs, so the
        // method returns "".
        if (responseCode != 200)
        {
          // the error body is read and discarded
          convertInputStreamToString(response.getEntity().getContent());
          throw new Exception("Got error code " + responseCode + " from server");
        }
        // A second read is needed here because the check above only reads the error body.
        return convertInputStreamToString(response.getEntity().getContent());
      }
    } catch (Exception ex) {
      Log.e("error", "error in execute post" + ex.getLocalizedMessage());
    }

    return "";
  }

  private String httpPut(String url)
  {
    ensureHttpClient();

    HttpPut httpPut = new HttpPut(url);
    Log.i("Post request url", url);
    try {
      Log.i("bodyString", this.bodyString);
      StringEntity se = new StringEntity(this.bodyString);

      httpPut.setEntity(se);
      httpPut.setHeader("Accept", "application/json");
      httpPut.setHeader("Content-type", "application/json");

      HttpResponse response = httpClient.execute(httpPut);

      if (response != null) {
        int responseCode = response.getStatusLine().getStatusCode();

        // Reading the body first releases the pooled connection. This throw is caught a few lines
        // below, so callers only ever receive "".
        String body = convertInputStreamToString(response.getEntity().getContent());
        if (responseCode != 200)
          throw new Exception("Got error code " + responseCode + " from server");
        return body;
      }
    } catch (Exception ex) {
      Log.e("error", "error in execute post" + ex.getLocalizedMessage());
    }

    return "";
  }

  private String httpDelete(String url)
  {
    ensureHttpClient();

    // The method sets JSON headers but attaches no entity, so bodyString is not sent.
    HttpDelete httpDelete = new HttpDelete(url);
    Log.i("Post request url", url);
    try {
      httpDelete.setHeader("Accept", "application/json");
      httpDelete.setHeader("Content-type", "application/json");

      HttpResponse response = httpClient.execute(httpDelete);

      if (response != null) {
        int responseCode = response.getStatusLine().getStatusCode();

        // Reading the body first releases the pooled connection.
        String body = convertInputStreamToString(response.getEntity().getContent());
        if (responseCode != 200)
          throw new Exception("Got error code " + responseCode + " from server");
        return body;
      }
    } catch (Exception ex) {
      Log.e("error", "error in execute post" + ex.getLocalizedMessage());
    }

    return "";
  }

  /**
   * Gives null for a null object, but the constructor only calls it with a non-null body.
   */
  private String jsonToString(JSONObject jsonobj)
  {
    String jsonstr = null;

    if (jsonobj != null) {
      jsonstr = jsonobj.toString();
    }
    return jsonstr;
  }

  /**
   * Joins the lines without their line breaks. For example, "{\n\"a\":1\n}" becomes "{\"a\":1}",
   * which still parses as JSON. The platform default charset is used to decode the bytes.
   */
  private static String convertInputStreamToString(InputStream inputStream) throws IOException
  {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    String result = "";
    String line = "";

    while ((line = bufferedReader.readLine()) != null)
      result = result + line;

    inputStream.close();
    return result;
  }

  /**
   * Both callbacks run on the main thread from onPostExecute. Errors arrive as a JSONObject with
   * httpCode and merror keys.
   */
  public interface AsyncTaskListener
  {
    void onSuccess(JSONObject result);

    void onFailure(JSONObject error);
  }

  /**
   * Inner class, so it reads the outer request's url and method and, through the http helpers,
   * bodyString. The params passed to execute are not read.
   */
  public class httpSendRequestAsync extends AsyncTask<String, Void, String>
  {
    private AsyncTaskListener callback;
    private JSONObject failure;

    public httpSendRequestAsync(AsyncTaskListener listener)
    {
      this.callback = listener;
    }

    @Override
    protected String doInBackground(String... params) {
      String mresult = null;
      try
      {
        // A task cancelled before it starts returns null without making the call.
        if (isCancelled())
        {
          return mresult;
        }
        Log.i("method", method);
        if ("POST".equals(method))
          mresult = httpPost(url);
        else if ("PUT".equals(method))
          mresult = httpPut(url);
        else if ("DELETE".equals(method))
          mresult = httpDelete(url);
        else
          mresult = httpGet(url);
      }
      catch (Exception e)
      {
        // The failure is kept for onPostExecute, which reports it on the main thread.
        JSONObject merror = new JSONObject();
        try {
          // httpCode "0" marks a failure before any server reply, unlike the "200" used below for
          // unparseable bodies.
          merror.put("httpCode", "0");
          merror.put("merror", "Failed to Create Connection"); } catch (Exception e1) {
        }
        this.failure = merror;
      }
      return mresult;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // A failure stored by doInBackground takes priority, and the result is then not parsed.
      if (this.failure != null) {
        this.callback.onFailure(this.failure);
        return;
      }
      try {
        Log.i("mresult", result);
        // The parsed reply is also stored in the outer jObj, so it stays readable after the
        // callback. An empty or non-JSON body, such as the "" the helpers give on errors, throws
        // and is reported through onFailure.
        jObj = new JSONObject(result);
        this.callback.onSuccess(jObj);
      }
      catch (JSONException e)
      {
        JSONObject merror = new JSONObject();
        try {
          merror.put("httpCode", "200");
          merror.put("merror", e.getLocalizedMessage()); } catch (Exception e1) {
        }
        this.callback.onFailure(merror);
        e.printStackTrace();
      }
    }
  }
}
