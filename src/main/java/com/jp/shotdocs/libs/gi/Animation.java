/*
 * Contract for one timed step: update gets the view and the elapsed time and returns a boolean.
 */
package com.jp.shotdocs.libs.gi;

public interface Animation {
	boolean update(GestureImageView view, long timePassed);
}
