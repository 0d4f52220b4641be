/*
 * Carries the outcome of a task or request: an optional Error, where null means success, plus a
 * result object, an argument Bundle that is never null, and an optional error message that
 * overrides the default text for the error.
 */
package com.torvito.sdk.video.core;

import android.os.Bundle;

public class Result {
    private Error mError;
    private Object mResult;
    private Bundle mArgs;
    private int mErrorId;
    private String mErrorMessage = null;

    public Result(Error error, Object result, Bundle args) {
        mError = error;
        mResult = result;
        mArgs = args != null ? args : new Bundle();
    }

    /**
     * Sorts the second argument by type: a Bundle becomes the args, a String with a non-null error
     * becomes the error message, and anything else, including a String on success such as an HTTP
     * body, becomes the result.
     */
    public Result(Error error, Object result) {
        this(error, null, null);
        if (result instanceof  Bundle) {
            mArgs = (Bundle) result;
        } else if (error != null && result instanceof String){
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(Error error) {
        this(error, null, null);
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public Error getError() {
        return mError;
    }

    public Object getResult() {
        return mResult;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public void setErrorMessage(String value) {
        mErrorMessage = value;
    }

    public String getErrorMessage() {
        if (mErrorMessage != null) {
            return mErrorMessage;
        }
        return getErrorMessage(mError);
    }

    /**
     * Maps each listed error to fixed text; any constant not listed here yields an empty string.
     */
    public static String getErrorMessage(Error error) {
        String message = "";
        switch (error) {
            case EMPTY:
                message = "App Key or User Id cannot be empty";
                break;
            case DATA:
                message = "Data problem";
                break;
            case NETWORK:
                message = "Connection problem";
                break;
            case OFFLINE:
                message = "No internet connection";
                break;
        }
        return message;
    }
}
