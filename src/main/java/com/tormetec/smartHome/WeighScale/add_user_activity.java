/*
 * A form screen for creating or editing a scale user's profile: name, gender, birthday, height and
 * a head photo. The launching intent's "type" extra picks add or edit mode; in edit mode the
 * "user" extra fills the form. Each tappable view routes through onClick to a picker dialog, and
 * the picker writes its choice back into the views, `heightValue` or `bm`. On save, the views and
 * those fields are read back into a DBUserModel and written through DBUser. Height is always kept
 * in centimetres, and the feet/inches form is computed only for display.
 */
package com.tormetec.smartHome.WeighScale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;
import com.tormetec.smartHome.tools.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class add_user_activity extends Activity implements View.OnClickListener {
    private EditText UserName;
    private TextView Age;
    private TextView Gender;
    private TextView Birthday;
    private TextView Height;
    private ImageView headImage;
    private TextView save;
    private TextView cancel;
    /**
     * Holds the photo picked from camera or gallery; it stays null until onActivityResult sets it,
     * and `update` uses that null to keep the old header file.
     */
    private Bitmap bm;
    Context context;
    private ImageView metric,us;
    private TextView delete_user;
    /**
     * Height in whole centimetres whatever unit is shown; both height pickers and `changeUnit`
     * read and write this one value.
     */
    int heightValue=170;
    /**
     * `type` is the screen mode, ADD_USER or EDIT_USER; `unitType` is 0 for metric and 1 for US
     * and is saved as the user's height/weight type.
     */
    int type=ADD_USER,unitType=0;
    private DBUserModel userModel;

    public final static int ADD_USER=1;
    public final static int EDIT_USER=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_newuser_list);
        context=this;
        type=getIntent().getIntExtra("type",ADD_USER);
        // initView must run first, since initValue writes into the views it looks up.
        initView();
        initValue();
    }
//---------------------------------------------------------Unit change-----------------------------------------------------
    private void changeHeight() {
        // Metric mode shows one wheel of 302 entries, "0cm" to "301cm", so an entry's index equals
        // its value.
        if (unitType==0){
            List<String> heights = new ArrayList<String>();
            for (int i=0;i<302;i++){
                heights.add(String.valueOf(i)+"cm");
            }
        View outerView = LayoutInflater.from(this).inflate(
                R.layout.wheel_view, null);
        final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
        wv.setOffset(2);
        wv.setItems(heights);
        // Because index equals centimetres, 170 preselects "170cm".
        wv.setSeletion(heightValue);
            new AlertDialog.Builder(this).setTitle("Height").setView(outerView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Height.setText(wv.getSeletedItem());
                            // Strips the two-character "cm" suffix, so "170cm" becomes 170.
                            String H= wv.getSeletedItem().substring(0,wv.getSeletedItem().length()-2);
                            heightValue=Integer.parseInt(H);
                        }
                    }).show();
        }else {
            View usview = LayoutInflater.from(this).inflate(
                    R.layout.us_wheel_view, null);
            final WheelView left = (WheelView) usview.findViewById(R.id.wheel_view_Left);
            List<String> foot= new ArrayList<String>();
            for (int i=0;i<=9;i++){
                foot.add(String.valueOf(i)+"'");
            }
            left.setItems(foot);
            // The height rounded to whole inches: 170 cm / 2.54 = 66.9, giving 67, so 5 feet.
            left.setSeletion((int) Math.round(heightValue/2.54)/12);

            final WheelView right= (WheelView) usview.findViewById(R.id.wheel_view_Right);
            List<String> inch=new ArrayList<>();
            for (int i=0;i<=11;i++){
                inch.add(String.valueOf(i)+"''");
            }
            right.setItems(inch);
            // The second wheel shows the inches left over: 67 gives 7.
            right.setSeletion((int) Math.round(heightValue/2.54)%12);


            new AlertDialog.Builder(this).setTitle("Height").setView(usview)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Feet items end in one "'" and inch items in two, hence one and two
                            // characters are cut: "5'" gives 5 and "7''" gives 7.
                            int ft=Integer.parseInt(left.getSeletedItem().substring(0,left.getSeletedItem().length()-1));
                            int in=Integer.parseInt(right.getSeletedItem().substring(0,right.getSeletedItem().length()-2));
                            Height.setText(ft+"'"+in+"''");
                            // Each step on the second wheel is an inch, 2.54 cm. For 5 and 6 this
                            // gives 152.4 + 15.24 = 167.64, stored as 168.
                            heightValue=(int)Math.round(ft*30.48+in*2.54);
                        }
                    }).show();
        }


    }

    private void changeBirth() {
        // Expects the birthday text as year-month-day separated by "-", the form onDateSet writes;
        // text without three numeric parts throws when parsed.
        String[]Array=Birthday.getText().toString().split("-");
        int year=Integer.parseInt(Array[0]);
        // The text holds a 1-based month while DatePickerDialog expects 0-based, so one is
        // subtracted here and added back in onDateSet.
        int month=Integer.parseInt(Array[1])-1;
        int day=Integer.parseInt(Array[2]);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Birthday.setText(year+"-"+(month+1)+"-"+dayOfMonth);
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                // Age is the difference of calendar years only: a 1990 birthday gives the current
                // year minus 1990, whatever the month and day.
                int age=calendar.get(Calendar.YEAR) - year;
                Age.setText(String.valueOf(age));
            }
        },year,month,day).show();
    }

    private void changeGen() {
        int Gen;
        // The current text chooses the preselected row: 0 for "Male", otherwise 1 ("Female").
        if (Gender.getText().equals("Male"))
        Gen=0;
        else Gen=1;
        new AlertDialog.Builder(this).setSingleChoiceItems(new String[]{"Male","Female"}, Gen,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Row 0 is Male and row 1 Female, the same 0/1 codes that save and update store as
                // gender.
                if (which==0) {
                    Gender.setText("Male");
                }else {
                    Gender.setText("Female");
                }
                dialogInterface.dismiss();
            }
        }).show();
    }
//////----------------------------------------------------------初始化--------------------------------------------------
    private void initValue() {
        // In edit mode, the form is filled from the "user" extra. That model is kept in
        // `userModel` for update and delete, which need its id and the fields this screen does not
        // edit.
        if (type==EDIT_USER){
            TextView title=(TextView)findViewById(R.id.title);
            title.setText("Edit User");

            findViewById(R.id.delete_ll).setVisibility(View.VISIBLE);
            userModel=(DBUserModel)getIntent().getSerializableExtra("user");
            UserName.setText(userModel.getName());
            // Header holds only a file name; saveBitmap writes the photo into this same smartHome
            // folder, so the two must agree. Null or empty means no photo was saved.
            String path= Environment.getExternalStorageDirectory().getPath()+"/smartHome/"+userModel.getHeader();
            if (userModel.getHeader()!=null&&!userModel.getHeader().equals("")){
                Glide.with(this).load(path).into(headImage);
            }
            if (userModel.getGender()==0){
                Gender.setText("Male");
            }else {
                Gender.setText("Female");
            }
            Birthday.setText(userModel.getBirthday());
            heightValue=userModel.getHeight();
            unitType=userModel.getHeightWeightType();
            // Applies the stored unit, which also writes the height text in that unit.
            changeUnit(userModel.getHeightWeightType());
        }
        // Runs in both modes. In add mode, the birthday text comes from the layout, so it must
        // also parse as year-month-day.
        String[]Array=Birthday.getText().toString().split("-");
        int year=Integer.parseInt(Array[0]);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        int age=calendar.get(Calendar.YEAR) - year;
        Age.setText(String.valueOf(age));
    }



    private void initView() {
        metric=(ImageView)findViewById(R.id.add_User_metric);
        us=(ImageView)findViewById(R.id.add_User_us);
        headImage=(ImageView)findViewById(R.id.add_headImage);
        UserName=(EditText)findViewById(R.id.add_UserName);
        Gender=(TextView)findViewById(R.id.add_Gender);
        Birthday=(TextView)findViewById(R.id.add_Birthday);
        Age=(TextView)findViewById(R.id.add_Age);
        Height=(TextView)findViewById(R.id.add_Height);
        save=(TextView)findViewById(R.id.add_User_Save);
        cancel=(TextView)findViewById(R.id.add_User_Cancel);
        delete_user=(TextView)findViewById(R.id.delete_user);
        delete_user.setOnClickListener(this);
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);
        Gender.setOnClickListener(this);
        Birthday.setOnClickListener(this);
        Height.setOnClickListener(this);
        us.setOnClickListener(this);
        metric.setOnClickListener(this);
        headImage.setOnClickListener(this);
    }



    /**
     * Offers camera or gallery in one dialog; each choice starts an activity with its own request
     * code (3 or 4), which onActivityResult checks, then closes the dialog.
     */
    private void getPhoto() {
        View view = LayoutInflater.from(context).inflate(R.layout.photo_choose_view, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setView(view).create();
        TextView camera_tv = (TextView) view.findViewById(R.id.camera);
        TextView gallery_tv = (TextView) view.findViewById(R.id.gallery);
        camera_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {// 需要注意，免得到时候调不起相机
                Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                int requestCode = 3;
                String ImagePath = Environment.getExternalStorageDirectory().getPath() + "/smartHome";
                File file1 = new File(ImagePath);
                if (!file1.exists()) {
                    file1.mkdirs();
                }
                // The camera writes its full picture to smartHome/image.jpg through this
                // FileProvider content URI; the authority must match the provider declared for the
                // app. The folder is created first so the file can be written.
                Uri imageUri = FileProvider.getUriForFile(context, "com.tormetec.smartHome.fileprovider", new File(ImagePath , "image.jpg"));
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(openCameraIntent, requestCode);
                dialog.dismiss();
            }
        });
        gallery_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent,4);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 reads back the fixed file the camera was told to write; code 4 loads the picked
        // content URI. Cancelled results leave `bm` and the shown image unchanged.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            String dirpath= Environment.getExternalStorageDirectory().getPath()+"/smartHome";
            Uri uri = Uri.fromFile(new File(dirpath , "image.jpg"));
             bm = BitmapFactory.decodeFile(dirpath+"/image.jpg");
            headImage.setImageBitmap(bm);
        }else if (requestCode==4&&resultCode==Activity.RESULT_OK){
            try {
                // On an IOException, the stack trace is printed and `bm` keeps its earlier value.
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                headImage.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes the bitmap as a JPEG into the smartHome folder and returns just the file name, which
     * is stored as the user's header.
     */
    public static String saveBitmap(Bitmap bitmap) {
        String dirpath = Environment.getExternalStorageDirectory().getPath() + "/smartHome";
        String s=null;
        // Returns null when storage is not mounted or the bitmap is null, and "" when writing
        // fails; initValue treats both as no photo.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && bitmap != null) {
            File file1 = new File(dirpath);
            if (!file1.exists()) {
                file1.mkdirs();
            }
             // The name is the current time in whole seconds plus ".jpg", so two saves within the
             // same second get the same name.
             s = (new Date().getTime()/1000) + ".jpg";
            File file = new File(dirpath, s);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Quality 10 on the 0–100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fos);
                fos.close();
            } catch (IOException e) {
                return "";
            }
        }
        return s;
    }
        /**
         * Scales a bitmap so it fits within a fifth of w by h, keeping its aspect ratio. For
         * w=500, h=1000 and a 200x100 bitmap: sx=100/200=0.5 and sy=200/100=2. The smaller factor,
         * 0.5, gives 100x50.
         */
        private static Bitmap getScaleLogo(Bitmap logo, int w, int h) {
        if (logo == null)
            return null;
        float sx = w * 1.0F / 5.0F / logo.getWidth();
        float sy = h * 1.0F / 5.0F / logo.getHeight();
        float s = Math.min(sx, sy);
        Matrix matrix = new Matrix();
        matrix.postScale(s, s);

        return Bitmap.createBitmap(logo, 0, 0, logo.getWidth(),
                logo.getHeight(), matrix, true);
    }



    /**
     * Add mode: an empty name only shows a toast. Otherwise a new model is built from the views
     * and fields and inserted. The model returned by newUser goes back to the caller as the "user"
     * extra with RESULT_OK.
     */
    protected void save() {
        if (UserName.getText().toString().equals("")){
            Toast.makeText(context,"name can't be empty!",Toast.LENGTH_LONG).show();
        }else {
            DBUser dbUser=new DBUser(this);
            DBUserModel dbUserModel=new DBUserModel();
            dbUserModel.setName(UserName.getText().toString());
            if (Gender.getText().toString().equals("Male"))
                dbUserModel.setGender(0);
            else dbUserModel.setGender(1);
            dbUserModel.setBirthday(Birthday.getText().toString());
            // Saves the picked photo, if any, to a new file and stores its name.
            dbUserModel.setHeader(saveBitmap(bm));
            dbUserModel.setHeight(heightValue);
            dbUserModel.setHeightWeightType(unitType);
            DBUserModel userModel= dbUser.newUser(dbUserModel);
            Intent intent=new Intent();
            intent.putExtra("user",userModel);
            setResult(RESULT_OK,intent);
            finish();
        }

    }
    /**
     * Edit mode: writes a model with the original id, so the existing row is changed. No result is
     * set before finishing.
     */
    private void update() {
        if (UserName.getText().toString().equals("")){
            Toast.makeText(context,"name can't be empty!",Toast.LENGTH_LONG).show();
        }else {
            DBUser dbUser=new DBUser(this);
            DBUserModel dbUserModel=new DBUserModel();
            dbUserModel.setId(userModel.getId());
            dbUserModel.setName(UserName.getText().toString());
            // With no new photo picked, the existing header file name is reused and no file is
            // written.
            if (bm==null){
                dbUserModel.setHeader(userModel.getHeader());
            }else {
                dbUserModel.setHeader(saveBitmap(bm));
            }
            dbUserModel.setHeightWeightType(unitType);
            if (Gender.getText().toString().equals("Male"))
                dbUserModel.setGender(0);
            else dbUserModel.setGender(1);
            dbUserModel.setHeight(heightValue);
            dbUserModel.setBirthday(Birthday.getText().toString());
            // Not edited here: kept, as updateUser writes every column.
            dbUserModel.setGoalsWeight(userModel.getGoalsWeight());
            dbUserModel.setTimeDisplayType(userModel.getTimeDisplayType());
            dbUser.updateUser(dbUserModel);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        // The single listener for all buttons set in initView, dispatched by view id.
        switch (v.getId()){
            case R.id.add_User_Cancel:
                new AlertDialog.Builder(context).setMessage("Are you sure to cancel without saving changes?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("NO",null).show();
                break;
            case R.id.add_User_Save:
                    // The mode from the intent decides between inserting a new row and updating
                    // the existing one.
                    if (type==ADD_USER)save();
                    else if (type==EDIT_USER)update();

                break;
            case R.id.add_User_metric:
                changeUnit(0);
                break;
            case R.id.add_User_us:
                changeUnit(1);
                break;
            case R.id.add_headImage:
                getPhoto();
                break;
            case R.id.add_Gender:
                changeGen();
                break;
            case R.id.add_Birthday:
                changeBirth();
                break;
            case R.id.add_Height:
                changeHeight();
                break;
            case R.id.delete_user:
                delete();
                break;


            default:
                break;
        }
    }

    /**
     * The caller passes the currently active user as "nowUser"; deleting that same user is refused
     * with a toast.
     */
    private void delete() {
        DBUserModel nowUser=(DBUserModel)getIntent().getSerializableExtra("nowUser");
        // Compares ids of the active and the edited user; userModel is set only in edit mode,
        // which is the only mode that shows the delete row.
        if (nowUser.getId()==this.userModel.getId()){
            LogUtil.toast(context,"Can't delete the logining user! ");
        }else {
            new AlertDialog.Builder(context).setMessage("Are you sure to delete this user?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion happens only after the user confirms with Yes; NO just
                            // closes the dialog.
                            DBUser dbUser=new DBUser(add_user_activity.this);
                            dbUser.deleteUser(userModel.getId());
                            finish();
                        }
                    }).setNegativeButton("NO",null).show();
        }

    }

    /**
     * The `type` parameter shadows the field and means the unit here, not the screen mode. Swaps
     * the highlighted icon, records the unit and redraws the height text from `heightValue`
     * without changing it: 170 shows as "170cm" or "5'7''".
     */
    private void changeUnit(int type) {//0:metric  1:us
        if (type==1){
            metric.setImageResource(R.mipmap.metric_gray);
            us.setImageResource(R.mipmap.us_red);
            unitType=1;
                // Uses the same feet and inches split as the US height picker, so the text matches
                // what the wheels preselect.
                int ft = (int) Math.round(heightValue/2.54)/12;
                int in = (int) Math.round(heightValue/2.54)%12;
                Height.setText(ft+"'"+in+"''");
        }else if(type==0){
            us.setImageResource(R.mipmap.us_gray);
            metric.setImageResource(R.mipmap.metric_red);
            unitType=0;
            Height.setText(heightValue+"cm");
        }
    }
}
