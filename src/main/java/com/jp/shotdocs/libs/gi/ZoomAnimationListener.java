/*
 * Callbacks for a zoom step, given a scale and a point, and for its completion.
 */
package com.jp.shotdocs.libs.gi;

public interface ZoomAnimationListener {
	public void onZoom(float scaleX, float x, float y);
	public void onComplete();
}
