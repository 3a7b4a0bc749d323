/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
