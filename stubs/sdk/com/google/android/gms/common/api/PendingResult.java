/* Stand-in for Play services (see com.google.android.gms.auth.api.Auth): a result that reaches its callback once set. */
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void setResultCallback(ResultCallback<? super R> callback);
}
