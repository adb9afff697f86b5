/*
 * Keeps one process-wide list of requests and posts each one through NetworkUtils.postData.
 * addEventToQueue adds the request, runs the post on a new single-thread executor and blocks until
 * it finishes. The request leaves the list only when a body came back. A request whose post failed
 * stays listed, so adding that same instance again returns null without posting. getRequests hands
 * out the live list, which the other methods lock on.
 */
package com.bralanor.nae.NativeAttributionModule.Network;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RequestQueue {

    private static final String TAG = "RequestQueue";

    private static RequestQueue mRequestQueue = null;
    /**
     * Membership uses RequestObject identity, because that class has no equals of its own.
     */
    private ArrayList<RequestObject> requests = new ArrayList<RequestObject>(); // Ordered by index

    private RequestQueue() {}

    public static RequestQueue getInstance() {
        if (mRequestQueue == null) {
            synchronized (RequestQueue.class) {
                if (mRequestQueue == null) {
                    mRequestQueue = new RequestQueue();
                }
            }
        }
        return mRequestQueue;
    }

    public ArrayList<RequestObject> getRequests() {
        return requests;
    }

    public boolean removeRequestFromQueue(RequestObject request) {
        synchronized (requests) {
            return (requests.contains(request))?requests.remove(request):false;
        }
    }

    public void clearQueue() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public String addEventToQueue(final RequestObject request) {

        Log.d(this.getClass().getSimpleName(),"Adding event to Queue");
        // The check and the add are one step, so a request cannot be queued twice.
        boolean isQueued;
        synchronized (requests) {
            isQueued = getRequests().contains(request);
            if (!isQueued) {
                getRequests().add(request);
            }
        }
        if (!isQueued) {
            // Each request gets its own executor. shutdown right after submit lets the thread end
            // once this single task completes.
            ExecutorService pool = Executors.newSingleThreadExecutor();
            Future<String> future = pool.submit(new Callable<String>() {
                public String call() {
                    Log.i(TAG, "call: " + request.getUrl()+" || "+request.getType()+" || "+request.getData());
                    String result = NetworkUtils.getInstance().postData(request.getUrl(), request.getType(),
                            request.getData());
                    // A null result covers a non-200 status and an IOException alike; either way
                    // the request remains queued.
                    if (result != null) {
                        if (getRequests().contains(request)) {
                            removeRequestFromQueue(request);
                        }
                    }
                    return result;
                }
            });
            pool.shutdown();

            try {
                // get blocks the calling thread until the post returns, so this method behaves
                // synchronously. An interrupt or a task exception falls through to the null
                // return.
                return future.get();
            } catch (ExecutionException | InterruptedException e) {
            }
            return null;
        } else {
            Log.d(this.getClass().getSimpleName(),"Event already added in queue");
            return null;
        }
    }
}
