/* Stand-in for Play services (see com.google.android.gms.auth.api.Auth). */
package com.google.android.gms.common.api;

public final class Status {
}
