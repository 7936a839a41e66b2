/*
 * Performs one HTTP POST and, on a later run, hands the outcome to a listener. Run with isLoaded
 * false, it posts postData or postArray as JSON text to the command URL and gunzips the reply when
 * the server marks it GZIP. It then sorts the reply into a raw stream, an image, an HTML string or
 * a JSON object, stores that result and any exception in fields, and reports to handler. Run again
 * with isLoaded true, it passes the stored result and error to the single listener that matches
 * the flags set in the first run.
 */
package com.elrevio.AdPlatformNetwork;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRunnable implements Runnable { 
	public DefaultHttpClient httpClient;
	public URLConnectionWrapperListener listener;
	public URLBinConnectionWrapperListener binListener;
	public URLHTMLAssetConnectionWrapperListener assetListener;
	public URLImageAssetConnectionWrapperListener imageAssetListener;
	public NetworkRunnableHandler handler;
	public String command;
	public JSONObject getArgs = null;
	public JSONObject postData;
	public JSONArray postArray;
	public String context;
	/**
	 * Holds the parsed JSON object, or the open response stream for binary requests; the second
	 * phase casts it according to isBinary.
	 */
	private Object responseObject = null;
	private Drawable imageAsset = null;
	Drawable createdDrawable = null;
	private String responseHtmlAsset = null;
	/**
	 * Set on any failure in the first phase; the second phase passes it to the listener together
	 * with whichever result field it reads.
	 */
	private Exception error = null;
	public boolean isLoaded = false;
	/**
	 * Only the caller sets this before the first run, while isHTMLAsset and isImageAsset are set
	 * by run itself from the response.
	 */
	public boolean isBinary = false;
	public boolean isHTMLAsset = false;
	public boolean isImageAsset = false;
	
	@Override
	public void run() {
	    // First phase: every way out of it calls handler.runnableReceivedResponse exactly once,
	    // passing null as the response on failure.
	    if (!isLoaded) {
	    	String content = null;
            Log.d("NETWORK-REQUEST:", command);
            
            HttpPost method = new HttpPost(command);
            method.addHeader("Accept-Encoding", "gzip");
            // postData wins over postArray; with neither, the POST is sent without a body.
            if (this.postData != null) {
	            try {
	                method.addHeader("Content-Type", "text/json");
	                StringEntity entity = new StringEntity(this.postData.toString());
	                method.setEntity(entity);
	            } catch (UnsupportedEncodingException e1) {
	                e1.printStackTrace();
	                error = e1;
	                handler.runnableReceivedResponse(this, null, context);
	                return;
	            }
            } else if (this.postArray != null) {
            	try {
	                method.addHeader("Content-Type", "text/json");
	                StringEntity entity = new StringEntity(	this.postArray.toString());
	                method.setEntity(entity);
	            } catch (UnsupportedEncodingException e1) {
	                e1.printStackTrace();
	                error = e1;
	                handler.runnableReceivedResponse(this, null, context);
	                return;
	            }	
            }
            
        	// Binary requests hand back the stream unread, so the handler and later binListener
        	// receive the open response stream and must consume it. available() in the log counts
        	// only the bytes readable without blocking, not the full length.
        	if (isBinary)
        	{
        		
                try {
                    HttpResponse rsp = httpClient.execute(method);
                    InputStream is = rsp.getEntity().getContent();
                    // Only the first Content-Encoding header is checked, and the match ignores
                    // case.
                    if (rsp.containsHeader("Content-Encoding")
                            && "GZIP"
                                    .equalsIgnoreCase(rsp.getHeaders("Content-Encoding")[0]
                                            .getValue())) {
                        is = new GZIPInputStream(is);
                    }
                    Log.d("NETWORK-RESPONSE:", String.format("Binary of length %d", is.available()));
                    this.responseObject = is;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    error = e;
                    handler.runnableReceivedResponse(this, null, context);
                    return;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    error = e;
                    handler.runnableReceivedResponse(this, null, context);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = e;
                    handler.runnableReceivedResponse(this, null, context);
                    return;
                }
                    
                
                handler.runnableReceivedResponse(this, this.responseObject, context);
                return;
            }
        	
            HttpResponse rsp;
			try {
				rsp = httpClient.execute(method);
				InputStream is = rsp.getEntity().getContent();
	            if (rsp.containsHeader("Content-Encoding")
	                    && "GZIP".equalsIgnoreCase(rsp.getHeaders("Content-Encoding")[0]
	                            .getValue())) {
	                is = new GZIPInputStream(is);
	            }
	            // Image types are decoded only when no JSON listener is set. createFromStream
	            // consumes the stream, so the copy loop below reads only what the decoder left.
	            if(rsp.containsHeader("Content-Type")){
            	String single = rsp.getHeaders("Content-Type")[0].getValue();
	            if(listener == null && (rsp.getHeaders("Content-Type")[0].getValue().equalsIgnoreCase("image/png") ||
	            		rsp.getHeaders("Content-Type")[0].getValue().equalsIgnoreCase("image/jpeg")||
	            		rsp.getHeaders("Content-Type")[0].getValue().equalsIgnoreCase("image/gif")	||
	            		rsp.getHeaders("Content-Type")[0].getValue().equalsIgnoreCase("image/jpg")
	            		)){
	            			
	            	isImageAsset = true;
	            	createdDrawable = Drawable.createFromStream(is, "sponsorCreative");
	            }
	            }
	            byte[] buf = new byte[1024];
                ByteArrayOutputStream strBuf = new ByteArrayOutputStream(buf.length);
                int len;
                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    strBuf.write(buf, 0, len);
                }
                // Image bodies are not turned into text, which leaves content null and sends them
                // to the asset branch below.
                if(!isImageAsset){
                content = strBuf.toString("utf-8");
                }
                is.close();
                buf = null;
	            
			} catch (IllegalStateException e) {
				e.printStackTrace();
				error = e;
                handler.runnableReceivedResponse(this, null, context);
                return;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				error = e;
                handler.runnableReceivedResponse(this, null, context);
                return;
			} catch (IOException e) {
				e.printStackTrace();
				error = e;
                handler.runnableReceivedResponse(this, null, context);
                return;
			}
            JSONObject result = null;
            
            // The status is checked only after the body has been read, so a non-200 reply whose
            // read or gzip fails reports that IOException rather than the status.
            if (rsp.getStatusLine().getStatusCode() != 200)
            {
                // Non-200 responses are reported back to the listener as an error.
                error = new IOException("HTTP status " + rsp.getStatusLine().getStatusCode());
                this.responseObject = null;
                handler.runnableReceivedResponse(this, null, context);
                return;
            } else if (listener == null && (content == null || content.startsWith("<") || rsp.getHeaders("Content-Type")[0].getValue().equalsIgnoreCase("image/png"))){
            	if(isImageAsset)
            	{
            		this.imageAsset = createdDrawable;
            	}
            	else{
            	this.isHTMLAsset = true;
            	this.responseHtmlAsset = content;
            	}
            }
            else {
                // With a listener set, the body must parse as a JSON object; an array or HTML body
                // fails here and is reported as a JSONException.
                try {
                    result = new JSONObject(content);
                    this.responseObject = result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = e;
                    handler.runnableReceivedResponse(this, null, context);
                    return;
                }   
            }
            handler.runnableReceivedResponse(this, result, context);
            return;
	    } else {
	        // Second phase: isBinary is tested before the asset flags, and the JSON listener is
	        // the fallback, which gets a null object when the first phase failed.
	        if (this.isBinary)
            {
                binListener.receivedResponse((InputStream)this.responseObject, context, error);
            } else if(this.isHTMLAsset){
            	assetListener.receivedResponse((String)this.responseHtmlAsset, context, error);
            }
	        else if(isImageAsset){
	        	imageAssetListener.receivedResponse((Drawable)this.imageAsset, context, error);
            }
            else 
            {
                listener.receivedResponse((JSONObject)this.responseObject, context, error);
            }
	            
	    }
	    
	}
}
