/*
 * Callbacks from FlingAnimation: onMove gets each step's displacement, onComplete the stop.
 */
package com.jp.shotdocs.libs.gi;

public interface FlingAnimationListener {
	public void onMove(float x, float y);
	public void onComplete();
}
