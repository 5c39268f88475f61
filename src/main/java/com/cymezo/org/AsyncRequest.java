/*
 * Wraps one AsyncHttpClient in a lazily created shared instance, so every caller's GET goes
 * through the same client and each reply reaches the handler the caller passes.
 */
package com.cymezo.org;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One AsyncHttpClient for the whole process; replies come back through the handler.
 */
public class AsyncRequest {

    private static AsyncRequest _request = null;

    private AsyncHttpClient mClient = new AsyncHttpClient();

    public static AsyncRequest getInstance()
    {
        // The instance is created on the first call, and later calls return it.
        if(_request == null)
        {
            _request = new AsyncRequest();
        }
        return _request;
    }

    public void get(String _url, RequestParams _params, ResponseHandlerInterface _handler)
    {
        mClient.get(_url, _params, _handler);
    }
}
