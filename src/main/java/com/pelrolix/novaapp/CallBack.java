/*
 * Receives the advertising ID resolved by CommonUtils.gaid, possibly on a worker thread.
 */
package com.pelrolix.novaapp;

public interface CallBack {
    void onResult(String gaid);
}
