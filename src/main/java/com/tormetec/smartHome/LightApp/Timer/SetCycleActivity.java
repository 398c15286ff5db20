/*
 * Lets the user tick days of the week and returns a readable summary together with the raw ticks.
 * selectStyle holds one 0 or 1 flag per day in CycleList's order. The adapter's rows show a tick
 * from that flag when drawn and flip it when tapped. The toolbar menu listener turns the flags
 * into the cycle text and week array on the way out.
 */
package com.tormetec.smartHome.LightApp.Timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.ToolbarFactory;

import java.util.Arrays;
import java.util.List;

public class SetCycleActivity extends AppCompatActivity {
    private ListView listView;
    private Adapter adapter;
    /**
     * Sunday comes first; index i here is also index i in selectStyle and in the returned week
     * array.
     */
    List<String> CycleList = Arrays.asList("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday");
    /**
     * Each screen opens with no day ticked, since onCreate reads no extras.
     */
    int[] selectStyle = {0,0,0,0,0,0,0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_timer_cycle_list);
        ToolbarFactory.setupWithBack(this,"Cycle Setting",onMenuItemClickListener);
        adapter = new Adapter();
        listView = (ListView) findViewById(R.id.timer_cycle_list);
        listView.setAdapter(adapter);
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Joins the ticked names with spaces in list order: Monday and Friday give "Monday
            // Friday", and none gives "Once". All seven give seven space-separated parts, which
            // become "Everyday"; no day name contains a space, so the part count equals the ticked
            // count.
            Intent intent = new Intent();
            String CycleString=null;
            for (int i=0;i<CycleList.size();i++) {
                if (selectStyle[i] == 1&&CycleString!=null)
                    CycleString+=" "+CycleList.get(i);
                else if (selectStyle[i] == 1&&CycleString==null)
                    CycleString = CycleList.get(i);
            }
            if (CycleString==null)
                CycleString = "Once";
            //所有日期都被选中时显示为每天
            if (CycleString.split(" ").length==CycleList.size())
                CycleString = "Everyday";
            intent.putExtra("cycle",CycleString);
            // The raw flags go back too, as the same int array the rows edit.
            intent.putExtra("week",selectStyle);
            setResult(RESULT_OK,intent);
            SetCycleActivity.this.finish();
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_group_menu, menu);
        return true;
    }

    /**
     * Rows come from CycleList by position; getItem returns null, so callers must work from the
     * position.
     */
    public class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            return CycleList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
             // Each call inflates a new row whose tick shows selectStyle[i].
             View row= LayoutInflater.from(SetCycleActivity.this).inflate(R.layout.timer_cycle_item,viewGroup,false);
            final TextView textView = (TextView)row.findViewById(R.id.cycle_item_text);
            final ImageView imageView = (ImageView) row.findViewById(R.id.cycle_item_image);
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.table_font));
            textView.setText(CycleList.get(i));
            imageView.setVisibility(selectStyle[i] == 1 ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tick's visibility decides the toggle, and selectStyle[i] is set to
                    // match, which keeps the row and the array in step.
                    if (imageView.getVisibility()==View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                        selectStyle[i]=1;
                    }
                    else {
                        imageView.setVisibility(View.INVISIBLE);
                        selectStyle[i]=0;
                    }
                }
            });
            return row;
        }
    }
}
