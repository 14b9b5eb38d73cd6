/*
 * Notified by ZipPresenter when the saved images pass its size limit.
 */
package com.jp.shotdocs.presenter;

public interface OnZipListener {
    void onLimitSizeError();
}
