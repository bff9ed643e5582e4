package com.brilanex.app_sdk.utils;

import android.graphics.Rect;

/** A focus or metering region and its weight, for either camera API. */
public class Area {
    public final Rect rect;
    public final int weight;

    public Area(Rect rect, int weight) {
        this.rect = rect;
        this.weight = weight;
    }
}
