/*
 * Reports a finished task: a path on success or an error message.
 */
package com.jp.shotdocs.utils;

public interface FunctionCallBack {
	public void onSuccess(String path);

	public void onError(String mesg);
}
