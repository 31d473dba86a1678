/*
 * Receives one combined yes-or-no answer for a whole permission request.
 */
package com.garrivio.cssx.priority;

public interface MyPermissionsCallback {
    /**
     * @param allGranted true when every requested permission is granted
     */
    void onResult(boolean allGranted);
}
