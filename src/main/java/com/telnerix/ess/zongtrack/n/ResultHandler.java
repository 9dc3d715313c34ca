/*
 * Runs a caller's hooks for a finished request on AsyncTask's thread pool. Each outcome first runs
 * a background hook, then a main-thread hook, then the shared onBackground and onPostComplete
 * pair. ApiCallback calls one of runSuccess, runError or runFailure per reply. Each of those ends
 * in runAsync, so onPostComplete follows every outcome. Subclasses override only the hooks they
 * need; the defaults do nothing.
 */
package com.telnerix.ess.zongtrack.n;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import retrofit2.Call;

public class ResultHandler
{
    /**
     * The shared tail of every run method: onBackground runs on a pool thread, and onPostComplete
     * runs on the main thread after it returns.
     */
    final void runAsync()
    {
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                // Exceptions from any hook are caught and dropped, so a throwing hook neither ends
                // the worker nor stops the later hooks in the chain.
                try {
                    onBackground();
                }catch (Exception ex){}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                try {
                    onPostComplete();
                }catch (Exception ex){}
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * For a success the order is onBackgroundSuccess (worker), onPostSuccess (main), onBackground
     * (worker), onPostComplete (main), each step starting only after the one before ends.
     */
    final void runSuccess(final ApiResponse response)
    {
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try {
                    onBackgroundSuccess(response);
                }catch (Exception ex){}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                try {
                    onPostSuccess(response);
                }catch (Exception ex){}
                // Started from onPostExecute so that the completion pair always runs after the
                // outcome-specific hooks.
                runAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    final void runFailure(final Call<JsonObject> call, final Throwable t)
    {
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try {
                    onBackgroundFailure(call,t);
                }catch (Exception ex){}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                try {
                    onPostFailure(call,t);
                }catch (Exception ex){}
                runAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    final void runError(final ApiResponse response)
    {
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try {
                    onBackgroundError(response);
                }catch (Exception ex){}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                try {
                    onPostError(response);
                }catch (Exception ex){}
                runAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Background hooks run off the main thread and must not touch views; the post hooks run on the
     * main thread.
     */
    public void onBackground(){}
    public void onBackgroundSuccess(ApiResponse response){}
    public void onBackgroundFailure(Call<JsonObject> call, Throwable t){}
    public void onBackgroundError(ApiResponse response){}
    public void onPostComplete(){}
    public void onPostSuccess(ApiResponse response){}
    public void onPostFailure(Call<JsonObject> call, Throwable t){}
    public void onPostError(ApiResponse response){}
}
