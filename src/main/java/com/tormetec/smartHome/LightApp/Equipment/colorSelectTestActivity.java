/*
 * Turns a tap on a circular colour image into a hue index and sends it to every current device.
 * The tap's offset from the image centre gives an angle measured clockwise from the right. That
 * angle is split into 24 sectors of 15 degrees and shifted so that the right-hand direction maps
 * to index 8.
 */
package com.tormetec.smartHome.LightApp.Equipment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.R;

public class colorSelectTestActivity extends Activity {

    ImageView imageView;
    private GoogleApiClient client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_color_select_activity);
        imageView = (ImageView)findViewById(R.id.color_select);
        int[] location = new int[2];
        imageView.getLocationInWindow(location);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private void setColorByPoint(double x,double y)
    {
        double dis = Math.sqrt(x*x+y*y);
        if (dis<0.15) {

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press is handled; moves and lifts go straight to the default handler.
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            double curx = event.getX();
            double cury = event.getY();
            // The image centre in its parent's coordinates; the int sum is halved before widening,
            // so an odd width drops half a pixel.
            double baseX = (imageView.getRight()+ imageView.getLeft())/2;
            double baseY = (imageView.getTop() + imageView.getBottom())/2;
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            curx = curx - baseX;
            // Flips y so that up is positive, and adds the visible frame's top to line the event's
            // y up with the image's position.
            cury = baseY - cury+frame.top;
            double dis = Math.sqrt(curx*curx+cury*cury);
            // The tap's angle above the horizontal axis in degrees, turned below into the angle
            // clockwise from the right of the centre.
            double Angle = Math.asin(cury/dis)*180/Math.PI;
            Log.d("坐标","坐标:  "+curx +" , "+cury);
            // Worked: an up-right tap with asin 30° gives 330, a down-right tap with −30° gives
            // 30, and any tap on the left gives 180 plus the asin value, e.g. 210 for up-left at
            // 30°.
            if (curx > 0) {
                if (cury > 0)
                    Angle = 360 - Angle;
                else {
                    Angle = -1 * Angle;
                }
            } else {
                Angle = 180 + Angle;
            }
            // Each 15° sector is one index, offset by 8 and wrapped into 0–23: 0° gives 8, 30°
            // gives 10, 240° gives 24 → 0, and 330° gives 30 → 6. A tap exactly at the centre
            // makes dis 0 and Angle NaN, which casts to 0 and gives 8.
            int color = (int)(Angle/15)+8;
            if (color > 23 )
                color -= 24;

            // Sends the index to every device in Constant.getCurrentDevices(), with 100 fixed as
            // the first value.
            for (GizWifiDevice device : Constant.getCurrentDevices()) {
                LightWifiData.writeColor(device,100,color);
            }
        }
        return super.onTouchEvent(event);
    }
}
