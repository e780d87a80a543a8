// Stand-in for Google Play services' PendingResult: the Drive stand-in finishes its work before returning one.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once, unlike Play services, which blocks.
     */
    public R await() {
        return result;
    }
}
