/*
 * Lets a client attach or detach the single callback that receives generation results.
 */
package com.jp.shotdocs.utils;

public interface IGenerateCode {
	public void bind(final FunctionCallBack callback);

	public void unbind(final FunctionCallBack callback);

}
