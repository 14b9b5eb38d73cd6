/*
 * Single callback that receives a movement's horizontal and vertical offsets.
 */
package com.jp.shotdocs.libs.gi;

public interface MoveAnimationListener {
	void onMove(float dx, float dy);
}
