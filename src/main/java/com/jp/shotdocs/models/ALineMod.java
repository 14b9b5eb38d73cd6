package com.jp.shotdocs.models;

/**
 * A detected edge line of a camera frame. CameraView only declares a list of these, so no
 * members are needed yet.
 */
public class ALineMod {
}
