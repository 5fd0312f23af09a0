// Part of the Play Core review stand-in: a Task that has already succeeded; each listener runs posted on the main looper.
package com.google.android.play.core.review;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

final class SucceededTask<ResultT> extends Task<ResultT> {

    private final ResultT result;

    SucceededTask(ResultT result) {
        this.result = result;
    }

    @Override
    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        final Task<ResultT> self = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(self);
            }
        });
        return this;
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public ResultT getResult() {
        return result;
    }

    @Override
    public Exception getException() {
        return null;
    }
}
