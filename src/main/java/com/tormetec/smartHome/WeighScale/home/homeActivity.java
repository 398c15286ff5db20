/*
 * Entry screen that lists every user in the database as a card in a horizontal row, with an
 * add-user card after them. Each card is as wide as the screen. The DBManager singleton is
 * initialized before any DAO is built. Picking a card, or coming back successfully from
 * add_user_activity, opens measureActivity for that user and finishes this screen.
 */
package com.tormetec.smartHome.WeighScale.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.add_user_activity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.DBManager;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class homeActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_layout);
        //初始化db管理器
        DBManager.getInstance().Init(this);

        LinearLayout userLinear=(LinearLayout)findViewById(R.id.home_user_LinearLayout);

        userLinear.setOrientation(LinearLayout.HORIZONTAL);

        // Every card gets this width, so each one fills the screen and the row is one screen wide
        // per user, plus one for the add card.
        int windowsWidth=this.getWindowManager().getDefaultDisplay().getWidth();

        DBUser dbUser=new DBUser(this);
        ArrayList<DBUserModel> UserList=dbUser.getAllUser();
        for(int i=0;i<UserList.size();i++){
            final RelativeLayout user = (RelativeLayout)LayoutInflater.from(this)
                    .inflate(R.layout.home_user_layout, userLinear,false);
            // The layout params come from inflating with userLinear as parent; only their width is
            // overridden here.
            user.getLayoutParams().width=windowsWidth;
            TextView userName=(TextView)user.findViewById(R.id.home_user_name);
            ImageView headView=(ImageView)user.findViewById(R.id.home_user_head);
            final DBUserModel model=UserList.get(i);
            String dirpath=Environment.getExternalStorageDirectory().getPath()+"/smartHome/"+model.getHeader();
            // Glide loads the avatar only when the header name is non-null and non-empty.
            // Otherwise the card keeps the layout's default image.
            if(model.getHeader()!=null&&!model.getHeader().equals("")) {
                Glide.with(this).load(dirpath).into(headView);
            }
            userName.setText(model.getName());
            user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(homeActivity.this,measureActivity.class);
                    intent.putExtra("user", model);
                    homeActivity.this.startActivity(intent);
                    finish();
                }
            });
            // Cards are appended in the order getAllUser returns them, so the add card always
            // comes last.
            userLinear.addView(user);
        }
        final RelativeLayout adduser = (RelativeLayout)LayoutInflater.from(this)
                .inflate(R.layout.home_add_layout, userLinear,false);

        adduser.getLayoutParams().width=windowsWidth;
        ImageView add=(ImageView)adduser.findViewById(R.id.add_user);
        userLinear.addView(adduser);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(homeActivity.this,add_user_activity.class);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request code 1 is handled, so a cancelled add leaves this
        // screen open. The new user is read from the "user" extra of the returned intent.
        if (requestCode == 1&&resultCode==RESULT_OK){
            Intent intent=new Intent(homeActivity.this,measureActivity.class);
            DBUserModel userModel= (DBUserModel) data.getSerializableExtra("user");
            intent.putExtra("user",userModel);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Reads the ";"-separated "userList" string from the "User" preferences. When the key is
     * missing, the default "" splits into a list holding one empty string, not an empty list. The
     * result is a modifiable ArrayList.
     */
    protected List getUserList(){
        SharedPreferences pre=getSharedPreferences("User",MODE_PRIVATE);
        String Array[]=pre.getString("userList","").split(";");
        List<String> stringList=new ArrayList<String>(Arrays.asList(Array));
        return stringList;
    }
}
