/*
 * Adapts a raw Retrofit callback to a ResultHandler: 2xx replies go to runSuccess, other HTTP
 * replies go to runError, and transport or conversion failures go to runFailure.
 */
package com.telnerix.ess.zongtrack.n;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ApiCallback implements Callback
{
    private ResultHandler listener;

    public ApiCallback(ResultHandler listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call call, Response response)
    {
        // Retrofit leaves body() null for non-2xx replies, so runError receives null.
        ApiResponse apiResponse = (ApiResponse)  response.body();
        if (response.isSuccessful())
        {
            listener.runSuccess(apiResponse);
        }
        else
        {
            listener.runError(apiResponse);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t)
    {
        listener.runFailure(call,t);
    }
}
