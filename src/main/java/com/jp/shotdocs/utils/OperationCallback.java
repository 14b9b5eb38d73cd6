/*
 * Result listener keyed by an int type, with an optional error code.
 */
package com.jp.shotdocs.utils;

public interface OperationCallback {
	public void onSuccess(int type);

	public void onErrorLimitStorage(int type);

	public void onError(int type);

	public void onError(int type, int errorCode);
}
