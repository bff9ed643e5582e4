package com.brilanex.analyzer.gpu;

/** How far the camera image is turned against the screen. */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
