/*
 * Declares an activity whose creation step only runs the superclass and sets no layout of its own.
 */
package com.tormetec.smartHome.LightApp.Timer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

public class AddTimerActivity extends Activity{
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
