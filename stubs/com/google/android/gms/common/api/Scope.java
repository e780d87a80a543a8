// Stand-in for Google Play services' Scope: a marker handed to GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {
}
