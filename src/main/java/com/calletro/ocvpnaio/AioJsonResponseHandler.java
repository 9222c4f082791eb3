/*
 * Adapts JsonHttpResponseHandler to optional callbacks. Only a JSON object reply reaches
 * SuccessCallback; string and array replies are passed on to onFailure. All three failure
 * overloads call FailureCallback with no details. An exception thrown by any callback is caught
 * and logged, and null callbacks are skipped.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AioJsonResponseHandler extends JsonHttpResponseHandler {

    /**
     * Any of the three may be null; each constructor sets the first one, two or three of them.
     */
    SuccessCallback successCallback;
    FailureCallback failureCallback;
    RetryCallback retryCallback;

    public AioJsonResponseHandler() {

    }

    public AioJsonResponseHandler(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public AioJsonResponseHandler(SuccessCallback successCallback,
                                  FailureCallback failureCallback) {

        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    public AioJsonResponseHandler(SuccessCallback successCallback,
                                  FailureCallback failureCallback, RetryCallback retryCallback) {

        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
        this.retryCallback = retryCallback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          JSONObject response) {
        if (successCallback != null) {
            try {
                successCallback.handle(response);
            } catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onSuccess err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          String responseString) {
        Log.d("AioJson", "onSuccess responseString " + responseString);
        // every caller waits for an object: any other answer ends the request as failed
        onFailure(statusCode, headers, responseString, null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          JSONArray response) {
        Log.d("AioJson", "onSuccess JSONArray " + response);
        // Passing the array with a null Throwable selects the JSONArray overload of onFailure.
        onFailure(statusCode, headers, null, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                          JSONObject errorResponse) {
        if (failureCallback != null) {
            try {
                failureCallback.onFailed();
            } catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        if (failureCallback != null) {
            try {
                failureCallback.onFailed();
            } catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
        if (failureCallback != null) {
            try {
                failureCallback.onFailed();
            } catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        // initiated
    }

    @Override
    public void onFinish() {
        // success, failure, cancelled
    }

    /**
     * Passes the retry number from the library to retryCallback when one is set.
     */
    @Override
    public void onRetry(int retryNo) {
        if (retryCallback != null) {
            try {
                retryCallback.onRetry(retryNo);
            } catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onRetry err");
                e.printStackTrace();
            }
        }
    }

    public interface SuccessCallback {
        void handle(JSONObject response);
    }

    public interface FailureCallback {
        void onFailed();
    }

    public interface RetryCallback {
        void onRetry(int retryNo);
    }

}
