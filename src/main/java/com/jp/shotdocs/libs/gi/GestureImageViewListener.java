/*
 * Callbacks for touch, position, scale and edge events, plus two integer edge constants.
 */
package com.jp.shotdocs.libs.gi;

public interface GestureImageViewListener {
	int LEFT = 1;
	int RIGHT = 2;
	void onTouch(float x, float y);
	void onPosition(float x, float y);
	void onScale(float scale);
	void onEdge(int edge);
}
