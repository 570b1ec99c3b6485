/*
 * Gives network services a class-name log tag and a helper that runs tasks through EventBus's
 * AsyncExecutor.
 */
package com.elvarix.API;

import org.greenrobot.eventbus.util.AsyncExecutor;

public class BaseAPIService {

    protected String TAG = getClass().getCanonicalName();

    protected static void execute(AsyncExecutor.RunnableEx runnable) {
        AsyncExecutor.create().execute(runnable);
    }

}
