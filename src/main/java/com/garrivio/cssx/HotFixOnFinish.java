/*
 * A one-method callback; MainActivityTest sees it fire after both onCreate and onDownLoadFile.
 */
package com.garrivio.cssx;

/**
 * Told by HotFixPlugin once the native library and metadata are initialised.
 */
public interface HotFixOnFinish {
    void OnFinish();
}
