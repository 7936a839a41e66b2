/*
 * Wraps one shared Apache HttpClient, backed by a thread-safe connection manager that knows only
 * the plain http scheme on port 80, and turns each POST into a NetworkRunnable carrying the JSON
 * payload, command, listener and a context label. The public methods go through the static
 * instance from getInterface and post the runnable to that instance's networkThread queue, while
 * the underscore variants run it inline when no queue is given. When runnableReceivedResponse is
 * called for a runnable, it is marked loaded and posted again to a main-thread Handler.
 * initializeInterfaceWithContext must run before any public method, since they all dereference the
 * static instance.
 */
package com.elrevio.AdPlatformNetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class URLConnectionWrapper implements NetworkRunnableHandler {
    /**
     * Pool shared by every request; each POST method prunes it before building its runnable.
     */
    private   ClientConnectionManager cm;
    private  DefaultHttpClient httpClient;
    /**
     * Stays null until initializeInterfaceWithContext runs; getInterface returns this value.
     */
    private static URLConnectionWrapper urlConnectionWrapper = null;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread rather than on
     * networkThread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Queue that the public POST methods use for their runnables; each instance creates its own.
     */
    public ThreadQueue networkThread = new ThreadQueue("networkThread");
    
    /**
     * Only http on port 80 is registered, and the same params object is shared by the manager and
     * the client.
     */
    public URLConnectionWrapper(Context context) {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params); 
    }
    
    /**
     * Builds the instance only on the first call, so later calls ignore their context and return
     * the same object. The static field keeps a strong reference, so get() on the fresh
     * WeakReference returns that instance.
     */
    public static URLConnectionWrapper initializeInterfaceWithContext(Context context) {
    	if (urlConnectionWrapper == null) {
            urlConnectionWrapper = new URLConnectionWrapper(context);
    	}
    	WeakReference<URLConnectionWrapper> weak = new WeakReference<URLConnectionWrapper>(urlConnectionWrapper);
        return weak.get();
    }
    
    /**
     * Returns null if initializeInterfaceWithContext has not yet run.
     */
    public static URLConnectionWrapper getInterface() {
    	WeakReference<URLConnectionWrapper> weak = new WeakReference<URLConnectionWrapper>(urlConnectionWrapper);
        return (URLConnectionWrapper) weak.get();
    }
    
    /**
     * Closes expired connections and those idle longer than 2500 ms before queuing. With a null
     * queue the request runs synchronously on the calling thread.
     */
    public void _asyncPOSTWithData(JSONObject data, URLConnectionWrapperListener whoToTell, String command, ThreadQueue queue, boolean isBinary)
    {
        cm.closeExpiredConnections();
        cm.closeIdleConnections(2500, TimeUnit.MILLISECONDS);
        NetworkRunnable runnable = new NetworkRunnable();
        runnable.handler = this;
        runnable.command = command;
        runnable.listener = whoToTell;
        runnable.postData = data;
        runnable.context = "AdRetrieval";
        runnable.httpClient = httpClient;
        runnable.isBinary = isBinary;
        if (queue != null)
            queue.post((Runnable)runnable);
        else
            runnable.run();     
    }
    
    /**
     * Same flow as _asyncPOSTWithData, but the payload goes into postArray instead of postData.
     */
    public void _asyncPOSTWithArray(JSONArray data, URLConnectionWrapperListener whoToTell, String command, ThreadQueue queue, boolean isBinary)
    {
        cm.closeExpiredConnections();
        cm.closeIdleConnections(2500, TimeUnit.MILLISECONDS);
        NetworkRunnable runnable = new NetworkRunnable();
        runnable.handler = this;
        runnable.command = command;
        runnable.listener = whoToTell;
        runnable.postArray = data;
        runnable.context = "AdRetrieval";
        runnable.httpClient = httpClient;
        runnable.isBinary = isBinary;
        if (queue != null)
            queue.post((Runnable)runnable);
        else
            runnable.run();     
    }
    
    /**
     * The isBinary argument is stored as isHTMLAsset, and the listener goes into assetListener.
     */
    public void _asyncPOSTWithAssetData(JSONObject data, URLHTMLAssetConnectionWrapperListener whoToTell, String command, ThreadQueue queue, boolean isBinary)
    {
        cm.closeExpiredConnections();
        cm.closeIdleConnections(2500, TimeUnit.MILLISECONDS);
        NetworkRunnable runnable = new NetworkRunnable();
        runnable.handler = this;
        runnable.command = command;
        runnable.assetListener = whoToTell;
        runnable.postData = data;
        runnable.context = "HTMLAssetRetrieval";
        runnable.httpClient = httpClient;
        runnable.isHTMLAsset = isBinary;
        if (queue != null)
            queue.post((Runnable)runnable);
        else
            runnable.run();     
    }
    /**
     * The isBinary argument is stored as isImageAsset, and the listener goes into
     * imageAssetListener.
     */
    public void _asyncPOSTWithImageData(JSONObject data, URLImageAssetConnectionWrapperListener whoToTell, String command, ThreadQueue queue, boolean isBinary)
    {
        cm.closeExpiredConnections();
        cm.closeIdleConnections(2500, TimeUnit.MILLISECONDS);
        NetworkRunnable runnable = new NetworkRunnable();
        runnable.handler = this;
        runnable.command = command;
        runnable.imageAssetListener = whoToTell;
        runnable.postData = data;
        runnable.context = "ImageAssetRetrieval";
        runnable.httpClient = httpClient;
        runnable.isImageAsset = isBinary;
        if (queue != null)
            queue.post((Runnable)runnable);
        else
            runnable.run();     
    }
    
    /**
     * Same as _asyncPOSTWithData except that the listener is stored in binListener.
     */
    public void _binAsyncPOSTWithData(JSONObject data, URLBinConnectionWrapperListener whoToTell, String command, ThreadQueue queue, boolean isBinary)
    {
        cm.closeExpiredConnections();
        cm.closeIdleConnections(2500, TimeUnit.MILLISECONDS);
        NetworkRunnable runnable = new NetworkRunnable();
        runnable.handler = this;
        runnable.command = command;
        runnable.binListener = whoToTell;
        runnable.postData = data;
        runnable.context = "AdRetrieval";
        runnable.httpClient = httpClient;
        runnable.isBinary = isBinary;
        if (queue != null)
            queue.post((Runnable)runnable);
        else
            runnable.run();     
    }
    
    /**
     * Uses getInterface() instead of this, so the request always uses the static instance's pool
     * and queue. isBinary is false here.
     */
    public void asyncPOSTWithData(JSONObject data, URLConnectionWrapperListener whoToTell, String command)
    {
        getInterface()._asyncPOSTWithData(data, whoToTell, command, this.getInterface().networkThread, false);
    }
    
    public void asyncPOSTWithArray(JSONArray data, URLConnectionWrapperListener whoToTell, String command)
    {
        getInterface()._asyncPOSTWithArray(data, whoToTell, command, this.getInterface().networkThread, false);
    }
    
    /**
     * Passes true, so the runnable's isBinary flag is set.
     */
    public void binaryPostWithData(JSONObject data, URLBinConnectionWrapperListener whoToTell, String command)
    {
        getInterface()._binAsyncPOSTWithData(data, whoToTell, command, this.getInterface().networkThread, true);
    }
    
    /**
     * The true here ends up in the runnable's isHTMLAsset field.
     */
    public void asyncPostWithAssetData(JSONObject data, URLHTMLAssetConnectionWrapperListener whoToTell, String command)
    {
        getInterface()._asyncPOSTWithAssetData(data, whoToTell, command, this.getInterface().networkThread, true);
    }
    public void asyncPostWithImageAssetData(JSONObject data, URLImageAssetConnectionWrapperListener whoToTell, String command)
    {
        getInterface()._asyncPOSTWithImageData(data, whoToTell, command, this.getInterface().networkThread, true);
    }
    
    /**
     * Returns its argument unchanged.
     */
    public Object connectionWillCacheResponse(Object cachedResponse)
    {
        return cachedResponse;
    }
    
    @Override
    public void runnableReceivedResponse(NetworkRunnable runnable, Object response, String context)
    {
    	// Setting the flag before Handler.post makes it visible when the same runnable runs again
    	// on the main thread.
    	runnable.isLoaded = true;
    	handler.post((Runnable)runnable);
    }
}
