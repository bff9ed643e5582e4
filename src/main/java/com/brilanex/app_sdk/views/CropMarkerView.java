/*
 * Dims the whole view with a half-transparent black layer and cuts a fully transparent hole where
 * cropRect lies, so content behind the view shows only inside the crop area. The hidden marker
 * frame is created once, during construction, and added as this layout's child above the dimmed
 * layer.
 */
package com.brilanex.app_sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brilanex.app_sdk.R;

public class CropMarkerView extends RelativeLayout {

    /**
     * Area left undimmed, in this view's coordinates; while it is null the whole view stays
     * dimmed.
     */
    public Rect cropRect;
    public Paint maskPaint;
    public FrameLayout markerFrame;

    public CropMarkerView(Context context) {
        super(context);
        initViews();
    }

    public CropMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CropMarkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public CropMarkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The null check on maskPaint makes repeated calls do nothing, so the marker frame is added
     * only once.
     */
    public final void initViews(){
        if(maskPaint == null){
            // Layouts skip onDraw by default; without this call the mask would never be painted.
            setWillNotDraw(false);
            maskPaint = new Paint();
            // CLEAR erases the pixels it covers instead of painting over them, which is what opens
            // the hole in the dim layer.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Paint paint = new Paint();
            int transparentColor = getResources().getColor(R.color.orange_crop_area_center);
            paint.setColor(transparentColor);
            markerFrame = new FrameLayout(getContext());
            markerFrame.setVisibility(INVISIBLE);
            markerFrame.setBackgroundResource(R.drawable.crop_area_marker_3);
            addView(markerFrame);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Alpha 128 of 255 gives roughly half-opaque black, and it must be drawn before the crop
        // hole is cut out of it.
        canvas.drawARGB(128, 0, 0, 0);
        if(cropRect != null){
            canvas.drawRect(cropRect, maskPaint);
        }

    }

}
