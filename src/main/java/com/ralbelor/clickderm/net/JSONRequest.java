/*
 * Sends one request to a fixed URL and turns the outcome into a Response holding either parsed
 * JSON or an error string. A non-null parameter list makes it a form-encoded POST, and null makes
 * it a GET. Failures are returned rather than thrown: encoding and I/O errors carry the exception,
 * non-200 statuses carry the raw body, and a JSON body with an "error" key carries that value.
 */
package com.ralbelor.clickderm.net;

import android.content.Context;
import android.net.Uri;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.util.NetworkUtil;
import com.crittercism.app.Crittercism;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequest {
	public String mUrl;
	public ArrayList<NameValuePair> mParams;

	public int SERVER_TIMEOUT = 10000;
	
	public JSONRequest(Uri uri, ArrayList<NameValuePair> params) {
		mUrl = uri.toString();
		mParams = params;
	}
	
	public Response go(Context ctx) {
		HttpClient client = NetworkUtil.httpClient(ctx);
		
		HttpUriRequest request;
		if(mParams != null) {
			HttpEntity entity;
			try {
				entity = new UrlEncodedFormEntity(mParams);
			} catch (UnsupportedEncodingException e) {
				return new Response(e);
			}
			HttpPost post = new HttpPost(mUrl);
			post.addHeader(entity.getContentType());
			post.setEntity(entity);
			request = post;
		} else {
			request = new HttpGet(mUrl);
		}
		
		try {
			HttpResponse resp = client.execute(request);
			
			int statusCode = resp.getStatusLine().getStatusCode();
			
 			// An unknown content length comes back negative, usually -1, which gives a capacity of
 			// 0 and is still valid.
 			StringBuilder rb = new StringBuilder((int) resp.getEntity().getContentLength() + 1);
			// Decoded as one stream, so a character split between two reads stays whole.
			Reader reader = new InputStreamReader(resp.getEntity().getContent());
			int size;
			char[] buf = new char[65536];
			try {
				while((size = reader.read(buf)) != -1) {
					rb.append(buf, 0, size);
				}
			} finally {
				reader.close();
			}
			System.gc();
	
			String body = rb.toString();

			System.gc();
            // Non-200 bodies are returned as the error text and are never parsed as JSON.
            if (statusCode != 200)
                return new Response(body);
			
			try {
				JSONObject json = new JSONObject(body);
				// A 200 body containing an "error" key becomes an error Response whose json stays
				// null.
				if (json.has("error"))
					return new Response(json.getString("error"));
				else
					return new Response(json);
			} catch (JSONException e) {
				Crittercism.leaveBreadcrumb("Parsing expected JSON response failed.");
				return new Response(ctx.getString(R.string.sync_invalid_json));
			} finally {
				System.gc();
			}
		} catch (IOException e) {
			Crittercism.logHandledException(e);
			return new Response(e);
		} catch (OutOfMemoryError e) {
			Crittercism.logHandledException(e);
			return new Response(ctx.getString(R.string.OutOfMemory_generic));
		}
	}
	
	/**
	 * In go, each Response carries json on success and otherwise an error string, plus the
	 * exception when one was caught.
	 */
	public static class Response {
		public JSONObject json;
		public String error;
		public Exception exc;
		
		public Response(JSONObject json) {
			this.json = json;
		}

		public Response(String error) {
			this.error = error;
		}

		public Response(JSONObject json, String error) {
			this.json = json;
			this.error = error;
		}

		/**
		 * Builds a readable error from the exception class name and message, e.g. "IOException: "
		 * followed by the message.
		 */
		public Response(Exception e) {
			this.exc = e;
			this.error = e.getClass().getSimpleName()+": "+e.getLocalizedMessage();
		}
	}
}
