/*
 * Lists the weight records that DBRecord.getUserRecords returns for the user in the "user" extra,
 * with one inflated row per record showing date, weight and BMI. Tapping a row opens
 * RecordListActivity with that user and record. Long-pressing a row asks for confirmation, then
 * deletes the record from the database and its row from the list. The bottom tab icons pass the
 * same user on to the home, measure, chart and settings screens and finish this one, while the
 * history tab is drawn in its selected state.
 */
package com.tormetec.smartHome.WeighScale.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.Chart.chartActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
import com.tormetec.smartHome.WeighScale.settings.settingsActivity;
import com.tormetec.smartHome.sqlite.DAO.DBRecord;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class historyActivity extends Activity {
    private ImageView history,home,measure,chart,settings,headImage;
    private TextView userName,weightUnit;

    private LinearLayout historyList;
    private DBUserModel userModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_list);

        userModel= (DBUserModel) getIntent().getSerializableExtra("user");
        historyList= (LinearLayout) findViewById(R.id.userHistoryList);
        headImage=(ImageView)findViewById(R.id.headImage);
        userName=(TextView)findViewById(R.id.UserName);
        weightUnit=(TextView)findViewById(R.id.WeightUnit);
        String ImagePath= Environment.getExternalStorageDirectory().getPath()+"/smartHome/"+userModel.getHeader();
        headImage.setImageURI(Uri.parse(ImagePath));
        userName.setText(userModel.getName());
        // Unit type 1 means pounds. For any other value the column header keeps the text from the
        // layout.
        if(userModel.getHeightWeightType()==1){
            weightUnit.setText("Weight LB");
        }
        // Declared final so the long-press dialog can later call deleteRecord on this same DAO.
        final DBRecord record=new DBRecord(this);
        final ArrayList<DBRecordModel> historys=record.getUserRecords(userModel.getId());
        // Each pass captures its own final cell and model, so every row's listeners act on that
        // row's record only.
        for(int i=0;i<historys.size();i++){
            // The row is inflated with the list as parent only to get its layout params, without
            // attaching it. It is added explicitly further down.
            final LinearLayout cell = (LinearLayout)LayoutInflater.from(this)
                    .inflate(R.layout.history_list_cell, historyList,false);
            TextView date=(TextView)cell.findViewById(R.id.date);
            TextView weight=(TextView)cell.findViewById(R.id.weight);
            TextView BMI=(TextView)cell.findViewById(R.id.BMI);
            final DBRecordModel model=historys.get(i);

            SimpleDateFormat simpleDateFormat ;
            // Type 0 selects the hh pattern (12-hour clock, with AM/PM). Any other value selects HH (24-hour
            // clock).
            if(userModel.getTimeDisplayType()==0){
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            }else{
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }

            // SimpleDateFormat built from a pattern alone uses the default locale, so the AM/PM
            // marker follows the device language.
            String time=simpleDateFormat.format(model.getDatetime());

                date.setText(time);
            // Type 0 prints the stored kilograms as they are, unrounded, with a "KG" suffix.
            // Otherwise the weight is converted to pounds and rounded to one decimal with no
            // suffix, so 70 kg becomes 154.32 and shows "154.3".
            if(userModel.getHeightWeightType()==0){
                weight.setText(model.getWeight()+"KG");
            }else{
                float lb= (float) (model.getWeight()*2.2046226);
                weight.setText(String.format("%.1f",lb));
            }
            // BMI is printed through String.valueOf, so it is not rounded the way the pound weight
            // is.
            BMI.setText(String.valueOf(model.getBmi()));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(historyActivity.this,RecordListActivity.class);
                    intent.putExtra("user", userModel);
                    intent.putExtra("model",model);
                    historyActivity.this.startActivity(intent);
                }
            });
            historyList.addView(cell);
            // Returning true consumes the long press, so the plain click handler does not also
            // open the detail screen.
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(historyActivity.this).setMessage("Are you sure to delete this record?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes by the record's id, then drops the row view. The
                                    // in-memory historys list is not changed.
                                    record.deleteRecord(model.getId());
                                    historyList.removeView(cell);
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                // The NO button's handler is empty, so the dialog simply closes.
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }

                            }).show();
                    return true;
                }
            });
        }
        /**
         * Hook up tab navigation.
         */
        home=(ImageView)findViewById(R.id.tab_home);
        measure=(ImageView)findViewById(R.id.tab_measure);
        history=(ImageView)findViewById(R.id.tab_history);
        chart=(ImageView)findViewById(R.id.tab_chart);
        settings=(ImageView)findViewById(R.id.tab_set);
        // Swaps in the selected icon for the history tab, since this is the active screen.
        history.setImageDrawable(getResources().getDrawable(R.mipmap.his_p));
        // Each tab handler forwards the same user extra and then finishes this activity, so tab
        // screens do not pile up on the back stack.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(historyActivity.this,homeActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });
        measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(historyActivity.this,measureActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(historyActivity.this,chartActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(historyActivity.this,settingsActivity.class);
                intent.putExtra("user",userModel);
                startActivity(intent);
                finish();
            }
        });

    }
}
