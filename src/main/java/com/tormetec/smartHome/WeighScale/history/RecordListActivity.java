/*
 * Shows one saved weight record in detail. The user and the record arrive as Serializable extras
 * under "user" and "model". The screen fills its header with the user's avatar and name, then sets
 * up the embedded WeightDetailPage for history display.
 */
package com.tormetec.smartHome.WeighScale.history;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.measure.WeightDetailPage;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

public class RecordListActivity extends Activity {
    WeightDetailPage weight_detail;
    DBUserModel userModel;
    DBRecordModel model;
    private ImageView head;
    private TextView name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_list);

        userModel= (DBUserModel) getIntent().getSerializableExtra("user");
        model= (DBRecordModel) getIntent().getSerializableExtra("model");
        head=(ImageView)findViewById(R.id.headImage);
        name=(TextView)findViewById(R.id.UserName);
        // The avatar is read from the file that getHeader names, inside the smartHome folder of
        // external storage.
        String ImagePath= Environment.getExternalStorageDirectory().getPath()+"/smartHome/"+userModel.getHeader();
        head.setImageURI(Uri.parse(ImagePath));
        name.setText(userModel.getName());
        weight_detail= (WeightDetailPage) findViewById(R.id.weight_detail);
        // The mode is set first so the edit controls are hidden. setModel formats values with the
        // user's unit type, so the user must be set before the record.
        weight_detail.setMode(WeightDetailPage.HISTORY_MODE);
        weight_detail.setUserModel(userModel);
        weight_detail.setModel(model);

    }
}
