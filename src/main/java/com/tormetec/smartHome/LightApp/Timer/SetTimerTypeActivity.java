/*
 * Lists offsets from 30 minutes before to 30 minutes after a sunrise or sunset and returns the
 * tapped one. The type extra picks a base value and is appended to every label. The result carries
 * the label as type and the base plus the offset as time.
 */
package com.tormetec.smartHome.LightApp.Timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormetec.smartHome.LightApp.TimerActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;

public class SetTimerTypeActivity extends AppCompatActivity {
    int time=0;
    private ListView listView;
    /**
     * Parallel to data: index 4 is the zero offset, whose label becomes just the type text.
     */
    private int[] value = {-30,-20,-10,-5,0,5,10,20,30};
    private String[] data = {"30 minutes before ","20 minutes before ","10 minutes before ","5 minutes before ","","5 minutes after ","10 minutes after ","20 minutes after ","30 minutes after "};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.set_timer_type_list);
        super.onCreate(savedInstanceState);
        ToolbarFactory.setupWithBack(this,"Time setting",null);
        listView = (ListView) findViewById(R.id.timer_set_list);
        String type = getIntent().getStringExtra("type");
        // Only "sunrise" gets 360; any other type, or none, gets 1140, and a missing type appends
        // the text null to each label.
        if ("sunrise".equals(type)) time=360;
        else time=1140;
        // data is created per instance by its initializer, so the suffix is added once per screen.
        for (int i=0;i<data.length;i++)   data[i]+=type;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(SetTimerTypeActivity.this, TimerActivity.class);
                intent.putExtra("type",data[i]);
                // For sunrise, "10 minutes before" gives -10 + 360 = 350.
                intent.putExtra("time",value[i]+time);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
}
