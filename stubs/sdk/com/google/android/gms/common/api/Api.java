/* Stand-in for Play services (see com.google.android.gms.auth.api.Auth): an API a client can use. */
package com.google.android.gms.common.api;

public final class Api<O> {
}
