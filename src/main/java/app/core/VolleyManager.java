/*
 * Holds one Volley RequestQueue for the app, backed by a disk cache in the context's cache
 * directory and a HurlStack network layer. getInstance builds it on first use. The constructor
 * starts the queue's cache and network dispatchers, so callers can add requests right away.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.util.HashMap;

public class VolleyManager {
	public static VolleyManager instance = null;
    public static Context appContext;
    
    public RequestQueue requestQueue;
    /**
     * Returns an instance of this class
     */
    public static synchronized VolleyManager getInstance(Context context) {
        // Only the first context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new VolleyManager(context);
        } 
        return instance;
    }
    
    public VolleyManager(Context context){
    	// appContext must be set before getRequestQueue, which reads its cache directory.
    	appContext = context;
    	requestQueue = getRequestQueue();
    	
    	new LruCache<>(20);
    	new HashMap<>();
    	new HashMap<>();
    	new Handler(Looper.getMainLooper());
    	
    	// Restart the cache dispatcher and the network dispatchers
    	if (null != requestQueue) {
            requestQueue.start();
        }
    }

	public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
        	// 1048576 bytes gives a 1 MiB disk cache.
        	DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 1048576);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // Created only when no queue exists yet, so repeated calls return the same queue.
            requestQueue = new RequestQueue(cache, network);
        }
        return requestQueue;
    }
	
}
