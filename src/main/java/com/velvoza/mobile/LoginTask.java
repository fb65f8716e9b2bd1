/*
 * Performs one FileDownloader request on an AsyncTask background thread and reports on the main
 * thread through a ResultCallback. A non-empty body goes to onSuccess, null or empty goes to
 * onNoResult, and cancellation goes to onCancel instead. The downloader is built in the
 * constructor, so the url, post data and trust settings are fixed per task.
 */
package com.velvoza.mobile;

import android.content.Context;
import android.os.AsyncTask;

import com.velvoza.mobile.network.FileDownloader;

import javax.net.ssl.X509TrustManager;

public class LoginTask extends AsyncTask<Void, Void, String> {
	
	private FileDownloader connector;
	private ResultCallback<String> callback;
	
    public LoginTask(Context context, String url, String postParam, X509TrustManager trustManager, boolean trustServerName, ResultCallback<String> callback) {
    	
    	this.callback = callback;
    	this.connector = new FileDownloader(context, url, postParam, trustManager, trustServerName);
    }

    @Override
    protected String doInBackground(Void... params) {
    	
    	return doConnect(params);
    }

    @Override
    protected void onPostExecute(String result) {
    	
    	deliverResult(result);
    }

    /**
     * doConnect and deliverResult are called from the AsyncTask overrides, so overriding them
     * changes the request or the delivery without touching that wiring.
     */
    protected String doConnect(Void... params) {
    	
        String result = null;
        result = connector.download();
        return result;
    }

    protected void deliverResult(String result) {
    	
        super.onPostExecute(result);
        if (callback != null) {
        	if (result != null && !result.isEmpty()) {
        		callback.onSuccess(result);
        	}
        	else {
        		callback.onNoResult();
        	}
        }
    }

    @Override
    protected void onCancelled() {
    	
    	super.onCancelled();
    	if (callback != null) {
    		callback.onCancel();
    	}
    }
}
