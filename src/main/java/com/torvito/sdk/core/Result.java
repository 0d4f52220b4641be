/*
 * Holds the outcome of an operation: an Error, where null means success, a result object, a Bundle
 * of extra arguments, and an optional message that overrides the default text for the Error.
 */
package com.torvito.sdk.core;

import android.os.Bundle;

public class Result {
    private String mErrorMessage;
    private Bundle mArgs;
    private int mErrorId;
    private Error mError;
    private Object mResult;

    public Result(Error error, Object result, Bundle args) {
        this.mError = error;
        this.mResult = result;
        // A null Bundle is replaced by an empty one, so getArgs() never returns null from this
        // constructor.
        this.mArgs = (args == null) ? new Bundle() : args;
    }

    /**
     * Error constants not listed here map to an empty string.
     */
    public static String getErrorMessage(Error error) {
        String message = "";
        switch (error) {
            case OFFLINE:
                message = "No internet connection";
                break;
            case EMPTY:
                message = "App Key or User Id cannot be empty";
                break;
            case DATA:
                message = "Data problem";
                break;
            case NETWORK:
                message = "Connection problem";
                break;
        }
        return message;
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

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    /**
     * A message set explicitly, or given as a String to the two-argument constructor, takes
     * precedence over the per-Error default.
     */
    public String getErrorMessage() {
        return (mErrorMessage != null) ? mErrorMessage : getErrorMessage(mError);
    }

    /**
     * The second argument is routed by type: a Bundle becomes the args, a String with a non-null
     * error becomes the error message, and anything else, including a String with a null error,
     * becomes the result. For example, send() uses Result(null, body) to store the body as the
     * result.
     */
    public Result(Error error, Object result) {
        this(error, null, null);
        if (result instanceof Bundle)
            this.mArgs = (Bundle) result;
        else if (error != null && result instanceof String) {
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(Error error) {
        this(error, null, null);
    }
}
