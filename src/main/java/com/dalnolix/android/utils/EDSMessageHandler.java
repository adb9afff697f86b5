/*
 * Collects add and delete messages from the notifier client into one shared queue and relays each
 * as JSON to the React Native layer. Each enqueue starts a background worker thread if none is
 * alive. The worker posts delayed tasks to the main looper, and each task polls one item, wraps
 * its JSON in a NativeToRNModel tagged EDS and sends it through NativeCommunicationModule. Client
 * errors are only logged.
 */
package com.dalnolix.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralanor.nativenotifierClient.handlers.INotifierMessageHandler;
import com.bralanor.nativenotifierClient.util.NotifierAddObject;
import com.bralanor.nativenotifierClient.util.NotifierDeleteObject;
import com.google.gson.Gson;
import com.dalnolix.android.bridge.NativeCommunicationModule;
import com.dalnolix.android.model.NativeToRNModel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EDSMessageHandler implements INotifierMessageHandler {
    /**
     * Raw queue shared by callers, the worker thread and main-thread tasks; it holds
     * NotifierAddObject and NotifierDeleteObject items in arrival order.
     */
    private final Queue queue = new ConcurrentLinkedQueue();
    private static final String TAG = EDSMessageHandler.class.getSimpleName();
    /**
     * Last worker started; checked with isAlive, so a new one starts once the previous loop has
     * ended.
     */
    private Thread mThread;

    public EDSMessageHandler() {
    }

    public void addMessages(NotifierAddObject ntfrAddObj) {
        synchronized (this.queue) {
            Log.d(TAG, "in addMessages()");
            this.queue.add(ntfrAddObj);
        }
        // start a worker only if none is running
        if ((this.mThread == null || !this.mThread.isAlive()) && !queue.isEmpty()) {
            this.mThread = new Thread(new Runnable() {
                public void run() {
                    Log.d(TAG,"addMessages()");
                    EDSMessageHandler.this.handleEdsMessage();
                }
            });
            this.mThread.start();
        }
    }

    public void deleteMessages(NotifierDeleteObject ntfrDeleteObj) {
        synchronized (queue) {
            Log.d(this.getClass().getSimpleName(), "in deleteMessages()");

            queue.add(ntfrDeleteObj);
        }
        if ((this.mThread == null || !this.mThread.isAlive()) && !queue.isEmpty()) {
            this.mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"deleteMessages()");
                    EDSMessageHandler.this.handleEdsMessage();
                }
            });
            this.mThread.start();
        }
    }

    /**
     * Nothing is retried or queued on error; only the throwable's message is logged.
     */
    public void errorCallback(Throwable throwable) {
        Log.e(TAG, "errorCallback(): " + throwable.getMessage());
    }

    /**
     * Runs on the worker thread. The queue is drained only by main-thread tasks that run at least
     * 1000 ms after posting, so this loop keeps posting one task per pass until one of them has
     * emptied the queue. Messages go out one per task in queue order.
     */
    private void handleEdsMessage() {
        while(!queue.isEmpty()){
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //this code will be executed on the main thread
                    try {
                        // Null means an earlier task already took the last item. Add and delete
                        // objects both go on as their JSON. Any exception while handling an item
                        // is printed and that item is dropped.
                        Object obj = queue.poll();
                        if(obj != null){
                            // Any item that is not a NotifierAddObject is cast as a
                            // NotifierDeleteObject.
                            String ntfrMsgsInJsonFmt = obj instanceof NotifierAddObject
                                    ? ((NotifierAddObject) obj).getNtfrMsgsInJsonFmt()
                                    : ((NotifierDeleteObject) obj).getNtfrMsgsInJsonFmt();
                            NativeToRNModel nativeToRNModel = new NativeToRNModel("EDS", ntfrMsgsInJsonFmt);
                            Log.d(getClass().getSimpleName(),
                                    "in handleEdsMessage() : sending message to RN layer : "+ new Gson().toJson(nativeToRNModel));
                            // The model is serialised a second time here and emitted under the
                            // NativeToJSHandler event name.
                            NativeCommunicationModule.Companion.sendInformationToReactLayer
                                    ("NativeToJSHandler",
                                            new Gson().toJson(nativeToRNModel));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }
}
