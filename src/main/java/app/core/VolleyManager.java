package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashMap;

/**
 * appContext is static and replaced by every constructor call. getInstance keeps the first context
 * and ignores later ones.
 */
public class VolleyManager {
	public static VolleyManager instance = null;
    public static Context appContext;
    
    public c.a.b.p requestQueue;
    /**
     * Returns an instance of this class
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        } 
        return instance;
    }
    
    public VolleyManager(Context context){
    	// Set before getRequestQueue, which reads appContext's cache directory.
    	appContext = context;
    	requestQueue = getRequestQueue();
    	
    	new LruCache<>(20);
    	new HashMap<>();
    	new HashMap<>();
    	new Handler(Looper.getMainLooper());
    	
    	// Restart the cache dispatcher and the network dispatchers
    	if (null != requestQueue) {
            if (requestQueue.i != null) {
            	requestQueue.i.b();
            }
            for (int i = 0; i < requestQueue.h.length; i++) {
                if (requestQueue.h[i] != null) {
                	// Each existing entry of h gets f set to true and is interrupted before it is
                	// replaced. The array length stays the same.
                	requestQueue.h[i].f = true;
                	requestQueue.h[i].interrupt();
                }
            }
            requestQueue.i = new c.a.b.d_2(requestQueue.c,
                    requestQueue.d, requestQueue.e,
                    requestQueue.g);
            requestQueue.i.start();
            for (int i = 0; i < requestQueue.h.length; i++) {
                c.a.b.j networkDispatcher = new c.a.b.j(requestQueue.d, requestQueue.f,
                		requestQueue.e, requestQueue.g);
                requestQueue.h[i] = networkDispatcher;
                networkDispatcher.start();
            }
        }
    }

	public c.a.b.p getRequestQueue() {
        if (requestQueue == null) {
        	// 1048576 is 1024 x 1024.
        	c.a.b.x.d_2 cache = new c.a.b.x.d_2(appContext.getCacheDir(), 1048576);
            c.a.b.x.b_2 network = new c.a.b.x.b_2(new c.a.b.x.f_2());
            requestQueue = new c.a.b.p(cache, network);
        }
        return requestQueue;
    }
	
}
