/*
 * Starts an AsyncTask on the shared THREAD_POOL_EXECUTOR, falling back to plain execute() on API
 * 12 (HONEYCOMB_MR1) and below.
 */
package com.elvarix.tools;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class ConcurrentAsyncTask {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void execute(AsyncTask<Object,Object,Object> task,Object... params){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1){
            task.execute(params);
        }else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
