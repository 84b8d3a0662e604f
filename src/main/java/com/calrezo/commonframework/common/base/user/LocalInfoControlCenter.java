package com.calrezo.commonframework.common.base.user;

import android.content.Context;

import com.calrezo.commonframework.net.HeaderInterceptor;

/**
 * In-memory user state: the token, the application context and the environment.
 */
public enum LocalInfoControlCenter {
    INSTANCES;

    private String token;
    private Context context;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The one environment, set by switchEnv (HeaderInterceptor.env).
     */
    public int getEnv() {
        return HeaderInterceptor.env;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
