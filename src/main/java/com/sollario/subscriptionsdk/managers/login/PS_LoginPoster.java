/*
 * Posts login credentials as a URL-encoded form on a background thread and hands the response body
 * to a listener on the UI thread. doInBackground builds the request from the static URL plus the
 * bundle id, and returns the body, or an empty string when the request fails. onPostExecute then
 * maps a non-empty body to finished and anything else to cancelled. URL must be set before
 * execute, because the constructor does not take it.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PS_LoginPoster extends AsyncTask<Object, Integer, String> {
  
	
	private HttpRetrieverListener listener;
	protected String userName;
	protected String password;
	protected String deviceID;
	private String applicationPackage;
	static String URL; // R.string.ps_subs_login_url, set by PS_LoginManager.initialise
	
	
  public PS_LoginPoster(String userName, String password,String applicationPackage, String deviceID, HttpRetrieverListener listener) {
		super();
		this.userName = userName;
		this.password = password;
		this.applicationPackage = applicationPackage;
		this.deviceID = deviceID;
		this.listener = listener;
	}


protected String doInBackground(Object... params) {
	String content = "";
	
	// The bundle id is sent twice: in the query string and again as a form field.
	String thisUrl = URL + "?bundle_id=" + applicationPackage;
	
	HttpClient httpclient = new DefaultHttpClient();
	HttpPost httppost = new HttpPost(thisUrl);

	Log.d("Dev"," " + thisUrl + " udid " + deviceID);
	try {
		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The username and password go out under the field names uid_1 and uid_2.
		nameValuePairs.add(new BasicNameValuePair("uid_1", userName));
		nameValuePairs.add(new BasicNameValuePair("uid_2", password));
		nameValuePairs.add(new BasicNameValuePair("bundle_id", applicationPackage));
		nameValuePairs.add(new BasicNameValuePair("udid", deviceID));
		
		// The password is left out of the log
		Log.d("Dev", "uid_1=" + userName + " bundle_id=" + applicationPackage + " udid=" + deviceID);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Execute HTTP Post Request
		HttpResponse response = httpclient.execute(httppost);
		
		// Reads the whole body as a string whatever the status code, so an error page also reaches
		// the listener as a result.
		content = EntityUtils.toString(response.getEntity());
	} catch (ClientProtocolException e) {
		Log.e("Dev", "login post failed", e);
	} catch (IOException e) {
		Log.e("Dev", "login post failed", e);
	} finally {
		// Runs on success and on failure alike, releasing the client's connections before the
		// method returns.
		httpclient.getConnectionManager().shutdown();
	}

	return content;
}

  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    // Empty and null both end in cancelled, so a failed post, which returns an empty string, is
    // reported as cancelled.
    if(result != null) {
      if(result.length() > 0 ) {
        listener.finished( result );
      } else {
        listener.cancelled();
      }
    }
    else {
      listener.cancelled();
    }

    // Drops the listener after its single callback, so the finished task no longer references the
    // caller.
    listener = null;
  }

  public interface HttpRetrieverListener {
    public void finished(String result);
    public void cancelled();
  }
}
