/*
 * Pairs a resolve callback with a reject callback and forwards each call to the matching one. The
 * store manager's asynchronous calls report back through it. Nothing here prevents both callbacks
 * from running, or one running twice.
 */
package com.fenroren.tsugunai;

/**
 * Settles an asynchronous store call by handing the result on to its resolve or reject callback.
 */
public class Promise {
    private final ResolveCallback resolve;
    private final RejectCallback reject;

    public Promise(ResolveCallback resolve, RejectCallback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    public void resolve(Object value) {
        resolve.invoke(value);
    }

    public void reject(String code, String message, Throwable e) {
        reject.invoke(code, message, e);
    }
}
