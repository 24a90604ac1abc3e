/*
 * Lazily creates one AsyncHttpClient and hands that same instance to every caller, synchronized so
 * concurrent first calls build only one.
 */
package com.dravitia.http;

import com.loopj.android.http.AsyncHttpClient;

public class AsyncHttpCilentUtil{
    private static AsyncHttpClient client = null;
    
    public synchronized static AsyncHttpClient getInstence(){
        if(client == null){
            client = new AsyncHttpClient();
        }
        
        return client;
    }
}
