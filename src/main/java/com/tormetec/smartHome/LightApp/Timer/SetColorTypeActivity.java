/*
 * Offers fade durations from none to 30 minutes in a list and returns the tapped choice as a
 * result before closing.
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

public class SetColorTypeActivity extends AppCompatActivity {
    private ListView listView;

    /**
     * value and data are parallel: row i returns value[i] minutes with label data[i], so row 2
     * gives 10. Both arrays must keep the same length.
     */
    private int[] value = {0,5,10,15,20,25,30};
    private String[] data = {"无","5分钟","10分钟","15分钟","20分钟","25分钟","30分钟"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.set_timer_type_list);
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.timer_set_list);
        ToolbarFactory.setupHome(this,"渐变设置");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The intent only carries the result; setResult and finish hand it to the activity
                // that started this screen for a result, whatever component it names.
                Intent intent = new Intent(SetColorTypeActivity.this, TimerActivity.class);
                intent.putExtra("colorType",data[i]);
                intent.putExtra("value",value[i]);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
}
