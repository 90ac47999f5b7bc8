/*
 * Callback reporting whether the re-agreement image download succeeded.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

/** Reports the end of the re-agreement image download, on the main thread. */
public interface DownloadCallback {
    void onDownloadFinished(boolean isSuccess);
}
