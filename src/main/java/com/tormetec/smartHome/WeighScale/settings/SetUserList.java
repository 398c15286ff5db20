/*
 * Shows every user that DBUser returns as a row with a header photo and a name. It opens
 * add_user_activity either to add a user or, from a row, to edit that user. The user received as
 * the "user" extra is only carried along and passed to the edit screen as "nowUser". The rows are
 * rebuilt in onResume rather than onCreate, so changes made in add_user_activity appear when this
 * screen comes back to the front.
 */
package com.tormetec.smartHome.WeighScale.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.add_user_activity;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.util.List;

public class SetUserList extends Activity {
    private TextView back,addUser;
    private DBUser user;
    private DBUserModel nowUser;
    LinearLayout userList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_edit_alluser);
        // Read once here and never changed, so every row forwards the same user.
        nowUser=(DBUserModel)this.getIntent().getSerializableExtra("user");
        user=new DBUser(this);
        back=(TextView)findViewById(R.id.Users_Back);
        addUser=(TextView)findViewById(R.id.Users_addUser);
        userList=(LinearLayout) findViewById(R.id.set_user_list);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(SetUserList.this, add_user_activity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the old rows first, because onResume runs again after each return from
        // add_user_activity and would otherwise append a second copy of the list.
        userList.removeAllViews();
        List<DBUserModel> userModelList= user.getAllUser();
        for(int i=0;i<userModelList.size();i++){
            DBUserModel model=userModelList.get(i);
            // Inflated against userList without attaching, so the row gets that parent's layout
            // parameters and is added explicitly once it is filled in.
            LinearLayout  row=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.set_user,userList,false);
            ImageView head=(ImageView)row.findViewById(R.id.set_user_head);
            TextView name=(TextView)row.findViewById(R.id.set_user_name);
            String dirpath = Environment.getExternalStorageDirectory().getPath() + "/smartHome/";
            dirpath=dirpath+ model.getHeader();
           // A null or empty header skips Glide, so the head view keeps the image the row layout
           // gives it and the path built above goes unused.
           if(model.getHeader()!=null&&!model.getHeader().equals(""))
           {
               Glide.with(this).load(dirpath).into(head);
           }
            name.setText(model.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(SetUserList.this,add_user_activity.class);
                    intent.putExtra("user",model);
                    intent.putExtra("nowUser",nowUser);
                    intent.putExtra("type",add_user_activity.EDIT_USER);
                    startActivity(intent);
                }
            });
            userList.addView(row);
        }

    }

}
