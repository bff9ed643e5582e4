/*
 * First screen of the troubleshooting flow. It takes the map passed under "troubleshootInfo" and
 * shows the image whose path is the first entry of its "data" list. onNext forwards the map to
 * TroubleshootInfoActivity. Whatever that screen returns, this one then finishes with RESULT_OK.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.utils.ObjectWrapperForBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class TroubleshootScreenshotActivity extends AppActivity {
    private Map<String, Object> troubleshootInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request and result codes are ignored, so even a cancelled info screen ends this one with
        // RESULT_OK.
        super.onActivityResult(requestCode, resultCode, intent);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot_screenshot);

        ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder)getIntent().getExtras().getBinder("troubleshootInfo");
        troubleshootInfo = (Map<String,Object>) wrapper.getData();

        // "data" must be a non-empty list, and its first element's string form is taken as the
        // file path.
        ArrayList<?> data = (ArrayList<?>)troubleshootInfo.get("data");

        File imgFile = new  File(String.valueOf(data.get(0)));

        // A missing file leaves the image view empty.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ImageView myImage = (ImageView) findViewById(R.id.screenshot);
            myImage.setImageBitmap(myBitmap);
        }
    }

    public void onNext(View view) {
        Intent intent = new Intent(getActivity(), TroubleshootInfoActivity.class);
        Bundle b = new Bundle();
        // Rewraps the map under the key that TroubleshootInfoActivity reads.
        b.putBinder("troubleshootInfo", new ObjectWrapperForBinder(troubleshootInfo));
        intent.putExtras(b);
        // The 191 request code is never checked by onActivityResult.
        startActivityForResult(intent, 191);
    }
}
