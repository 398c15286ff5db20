/*
 * Lets one user's profile be edited: name, gender, birthday, height in metric or US units, and a
 * header photo, with a bottom tab bar that opens other screens. configActivity fills the views
 * from the "user" extra. The click handlers then change only the views and the ft, in and bm
 * fields. Save builds a fresh DBUserModel from the views plus the untouched fields of userModel
 * and writes it. A new photo comes from the camera (request 3, always the file image.jpg in the
 * smartHome folder) or the gallery (request 4). onActivityResult decodes it into bm, and
 * saveBitmap turns it into a new JPEG only when Save is pressed.
 */
package com.tormetec.smartHome.WeighScale.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.Chart.chartActivity;
import com.tormetec.smartHome.WeighScale.history.historyActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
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

/**
 * Edits the user passed as the "user" extra, and Save writes it back through DBUser.updateUser.
 * Height is kept in the Height view's tag as whole centimetres in both unit modes. ft and in hold
 * the positions of the US-mode wheels.
 */
public class edit_user_Activity extends Activity {
    /**
     * These views hold the edited values until Save, which reads the text of UserName, Gender and
     * Birthday and the tag of Height.
     */
    private TextView UserName, Gender, Birthday, Age, Height, save, cancel, Emall, Password;
    private ImageView metric, us, headImage;
    private ImageView home, history, chart, measure, settings;
    /**
     * The deserialized "user" extra. The unit buttons change its type in memory, and Save copies
     * its id, header, unit type, goal weight and time display into the new model; it is not
     * written back itself.
     */
    private DBUserModel userModel;
    private int UserID;
    private GoogleApiClient client;
    private int ft, in;
    /**
     * Stays null until onActivityResult decodes a picked photo, and Save uses that null check to
     * decide whether a new header file is written.
     */
    private Bitmap bm;
    /**
     * This activity, kept so listeners can build intents and dialogs without qualifying the outer
     * class.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_list);
        context = this;
        metric = (ImageView) findViewById(R.id.edit_User_metric);
        us = (ImageView) findViewById(R.id.edit_User_us);
        headImage = (ImageView) findViewById(R.id.headImage);
        UserName = (TextView) findViewById(R.id.UserName);
        Gender = (TextView) findViewById(R.id.Gender);
        Birthday = (TextView) findViewById(R.id.Birthday);
        Age = (TextView) findViewById(R.id.Age);
        Height = (TextView) findViewById(R.id.Height);
        home = (ImageView) findViewById(R.id.tab_home);
        history = (ImageView) findViewById(R.id.tab_history);
        chart = (ImageView) findViewById(R.id.tab_chart);
        measure = (ImageView) findViewById(R.id.tab_measure);
        settings = (ImageView) findViewById(R.id.tab_set);
        settings.setImageDrawable(getResources().getDrawable(R.mipmap.set2));
        save = (TextView) findViewById(R.id.Edit_User_Save);
        cancel = (TextView) findViewById(R.id.Edit_User_Cancel);
        // Must run after every findViewById above, since it writes into those views, and before
        // any click can read userModel or Height's tag.
        configActivity();
        Gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int Gen;
                String[] GenderList = new String[]{"Male", "Female"};
                // The current text chooses the preselected row: "Male" gives 0 and anything else
                // gives 1, matching the order of GenderList.
                if (Gender.getText().equals("Male")) {
                    Gen = 0;
                } else {
                    Gen = 1;
                }
                AlertDialog.Builder GenderSet = new AlertDialog.Builder(edit_user_Activity.this)
                        .setSingleChoiceItems(GenderList, Gen, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes GenderList, and the text changes at once; the
                                // listener does not dismiss the dialog, which has no buttons.
                                if (which == 0) {
                                    Gender.setText("Male");

                                } else {
                                    Gender.setText("Female");

                                }
                            }

                        });
                GenderSet.show();
            }
        });

        Birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // The text must be year, month and day joined by "-", all numeric; fewer parts or a
             // non-number throws here. For example "1990-5-3" gives year 1990, month 4 (the picker
             // counts months from 0) and day 3.
             String[] Array =  Birthday.getText().toString().split("-");
                int year=Integer.parseInt(Array[0]);
                int month=Integer.parseInt(Array[1])-1;
                int day=Integer.parseInt(Array[2]);
                DatePickerDialog BirthdayChoose = new DatePickerDialog(edit_user_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Written unpadded, so May 3 becomes "1990-5-3", the same form the parser
                        // above and the four-digit year read in configActivity accept.
                        Birthday.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    }
                }, year, month, day);
                BirthdayChoose.show();
            }
        });
        Age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(edit_user_Activity.this);
                builder.setMessage("请设置生日");
                builder.setTitle("");
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });
        Height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 0 is metric, and any other value shows the feet and inch wheels.
                if (userModel.getHeightWeightType() == 0) {
                    List<String> heights = new ArrayList<>();
                    // Entries run from "0cm" to "303cm", so a list position equals its centimetre
                    // value and the cm tag can be used directly as the selection.
                    for (int i = 0; i < 304; i++) {
                        heights.add(String.valueOf(i) + "cm");
                    }
                    View outerView = LayoutInflater.from(edit_user_Activity.this).inflate(R.layout.wheel_view, null);
                    WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
                    wv.setOffset(2);
                    wv.setItems(heights);
                    // The tag is always an Integer in cm, set by configActivity or a wheel, so the
                    // cast holds.
                    wv.setSeletion((int) Height.getTag());
                    wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            Height.setText(item);
                            // Drops the two-letter "cm" suffix, so "175cm" becomes "175".
                            String H = item.substring(0, item.length() - 2);
                            // the tag is read back as an Integer elsewhere
                            Height.setTag(Integer.valueOf(H));
                        }
                    });
                    // OK has no listener because each selection is applied as the wheel moves; the
                    // button only closes the dialog.
                    new android.app.AlertDialog.Builder(edit_user_Activity.this)
                            .setTitle("Height")
                            .setView(outerView)
                            .setPositiveButton("OK", null)
                            .show();

                } else {
                    View usview = LayoutInflater.from(edit_user_Activity.this).inflate(R.layout.us_wheel_view, null);
                    WheelView left = (WheelView) usview.findViewById(R.id.wheel_view_Left);
                    List<String> foot = new ArrayList<>();
                    // Feet run from 0 to 8, so ft as computed by setFeetAndInches stays a valid
                    // position for heights up to 8 ft 11 in.
                    for (int i = 0; i < 9; i++) {
                        foot.add(String.valueOf(i));
                    }
                    left.setSeletion(ft);
                    left.setItems(foot);
                    left.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            ft = Integer.parseInt(item);
                            // For example, ft 5 and in 10 give 152.4 + 25.4 = 177.8, which is
                            // stored as 178 cm.
                            double height = ft * 30.48 + in * 2.54;
                            // The tag gets the rounded centimetre value, so Save stays in cm
                            // whatever is displayed.
                            Height.setTag((int) Math.round(height));
                            Height.setText(ft + "'" + in + "''");
                        }
                    });
                    WheelView right = (WheelView) usview.findViewById(R.id.wheel_view_Right);
                    List<String> inch = new ArrayList<>();
                    // Inches run from 0 to 11, the full range that in % 12 can produce.
                    for (int i = 0; i < 12; i++) {
                        inch.add(String.valueOf(i));
                    }
                    right.setItems(inch);
                    right.setSeletion(in);
                    right.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            in = Integer.parseInt(item);
                            // Uses the current ft with the new in, so turning either wheel stores
                            // the combined height.
                            double height = ft * 30.48 + in * 2.54;
                            Height.setTag((int) Math.round(height));
                            Height.setText(ft + "'" + in + "''");
                        }
                    });
                    new android.app.AlertDialog.Builder(edit_user_Activity.this)
                            .setTitle("Height")
                            .setView(usview)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
        // Switching units changes only the display, the US wheel positions, the icons and
        // userModel's type. The cm tag is left as it is.
        us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metric.setImageResource(R.mipmap.metric_gray);
                us.setImageResource(R.mipmap.us_red);
                // Converts the stored cm into wheel positions before showing them, so 178 cm
                // becomes 70 inches, shown as 5'10''.
                setFeetAndInches((int) Height.getTag());
                Height.setText(ft + "'" + in + "''");
                // Only the in-memory model changes here; the new unit type reaches the database
                // when Save copies it.
                userModel.setHeightWeightType(1);
            }
        });
        metric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                us.setImageResource(R.mipmap.us_gray);
                metric.setImageResource(R.mipmap.metric_red);
                // No conversion is needed because the tag is already in cm, so a tag of 178 shows
                // "178cm".
                Height.setText(Height.getTag() + "cm");
                userModel.setHeightWeightType(0);
            }
        });
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoto();
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab buttons start their screens with no extras and do not finish this one, so it
                // stays on the back stack with its unsaved edits.
                Intent intent = new Intent(context, homeActivity.class);
                startActivity(intent);
            }
        });
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, historyActivity.class);
                startActivity(intent);
            }
        });
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, chartActivity.class);
                startActivity(intent);
            }
        });
        measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, measureActivity.class);
                startActivity(intent);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unit type from us or metric is set on userModel and copied from there, as
                // are the goal weight and time display, which are not edited here.
                DBUser dbUser = new DBUser(edit_user_Activity.this);
                DBUserModel dbUserModel = new DBUserModel();
                // The id ties the update to the same stored user, while the name, gender, height
                // and birthday come from the views.
                dbUserModel.setId(userModel.getId());
                dbUserModel.setName(UserName.getText().toString());
                // Keeps the existing header file unless a new photo was picked this time. saveBitmap
                // gives null when storage is not mounted, and "" when writing fails.
                if (bm == null) {
                    dbUserModel.setHeader(userModel.getHeader());
                } else {
                    dbUserModel.setHeader(saveBitmap(bm));
                }
                if (Gender.getText().toString().equals("Male")) {
                    dbUserModel.setGender(0);
                } else {
                    dbUserModel.setGender(1);
                }
                // Reads cm whether the view currently shows centimetres or feet and inches.
                dbUserModel.setHeight((int) Height.getTag());
                dbUserModel.setBirthday(Birthday.getText().toString());
                dbUserModel.setHeightWeightType(userModel.getHeightWeightType());
                dbUserModel.setGoalsWeight(userModel.getGoalsWeight());
                dbUserModel.setTimeDisplayType(userModel.getTimeDisplayType());
                // Save neither finishes this screen nor sets a result, so the edit view stays open
                // after writing.
                dbUser.updateUser(dbUserModel);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure to cancel without saving changes?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaves without writing, so the changed views, the unit switch
                                // and any picked photo in bm are all discarded.
                                edit_user_Activity.this.finish();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                .show();
            }
        });
    }

    protected void configActivity() {
        // Requires the "user" extra; without it userModel is null and the next line throws.
        userModel = (DBUserModel) getIntent().getSerializableExtra("user");
        UserName.setText(userModel.getName());
        String path = Environment.getExternalStorageDirectory().getPath() + "/smartHome/";
        // The header is a file name inside the smartHome folder on external storage, the folder
        // saveBitmap writes new photos to.
        path = path + userModel.getHeader();
        headImage.setImageURI(Uri.parse(path));
        if (userModel.getGender() == 0) {
            Gender.setText("Male");
        } else {
            Gender.setText("Female");
        }
        Birthday.setText(userModel.getBirthday());
        Date now = new Date();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(now);
        // Subtracts the first four characters of the birthday from the current year and adds 1.
        // For example, a birth year ten years before the current year shows 11.
        Age.setText(String.valueOf(calendar.get(java.util.Calendar.YEAR) - Integer.parseInt(userModel.getBirthday().substring(0, 4))+1));
        // Both branches store the saved height as cm in the tag and set ft and in. They differ
        // only in the text and icons shown; the metric branch keeps the icons from the layout.
        if (userModel.getHeightWeightType() == 0) {
            Height.setTag(userModel.getHeight());
            Height.setText(userModel.getHeight() + "cm");
            // Derives the US wheel start positions from the stored cm.
            setFeetAndInches((int) Height.getTag());
        } else {
            metric.setImageResource(R.mipmap.metric_gray);
            us.setImageResource(R.mipmap.us_red);
            Height.setTag(userModel.getHeight());
            setFeetAndInches((int) Height.getTag());
            Height.setText(ft + "'" + in + "''");
        }
    }

    /**
     * Sets ft and in from a height in cm, rounded to whole inches. For example, 170 cm is 66.93
     * inches, which is 67, giving ft 5 and in 7. The wheels' formula maps 5 and 7 back to 170 cm.
     */
    private void setFeetAndInches(int cm) {
        int inches = (int) Math.round(cm / 2.54);
        ft = inches / 12;
        in = inches % 12;
    }

    private void getPhoto() {
        // One dialog offers camera or gallery, and each choice dismisses it after launching its
        // intent.
        View view = LayoutInflater.from(context).inflate(R.layout.photo_choose_view, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).setView(view).create();
        TextView camera_tv = (TextView) view.findViewById(R.id.camera);
        TextView gallery_tv = (TextView) view.findViewById(R.id.gallery);
        camera_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String ImagePath = Environment.getExternalStorageDirectory().getPath() + "/smartHome/";
                // Makes sure the smartHome folder exists so the camera app has somewhere to write
                // image.jpg.
                File file = new File(ImagePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // FileProvider.getUriForFile needs this authority to match a declared provider
                // that covers the folder. The camera writes the full picture to this URI instead
                // of returning it in the result intent.
                Uri imageUri = FileProvider.getUriForFile(context, "com.tormetec.smartHome.fileprovider", new File(ImagePath, "image.jpg"));
                openCameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 3 marks a camera result in onActivityResult.
                startActivityForResult(openCameraIntent, 3);
                dialog.dismiss();
            }
        });

        gallery_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 4 marks a gallery result in onActivityResult.
                startActivityForResult(intent, 4);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is read back from the fixed image.jpg, which each capture overwrites,
        // so only bm carries the picture on to Save. If decoding fails bm becomes null and Save
        // keeps the old header.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            String s = Environment.getExternalStorageDirectory().getPath() + "/smartHome";
            Uri.fromFile(new File(s, "image.jpg"));
            bm = BitmapFactory.decodeFile(s + "/image.jpg");
            headImage.setImageBitmap(bm);
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                Uri imageUri = data.getData();
                // Loads the chosen image at full size; on an IOException bm keeps its previous
                // value.
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                headImage.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a bitmap as a new JPEG in the smartHome folder and returns its file name, which Save
     * stores as the header. It returns null when storage is not mounted or the bitmap is null, and
     * "" when writing fails. The name is the current time in whole seconds, so two saves within
     * the same second use the same name.
     */
    public static String saveBitmap(Bitmap bitmap) {
        String filename = null;
        String ImagePath = Environment.getExternalStorageDirectory().getPath() + "/smartHome/";
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (bitmap != null) {
                File dirFile = new File(ImagePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                filename = String.valueOf(new Date().getTime() / 1000) + ".jpg";
                File file = new File(ImagePath, filename);
                try {
                    FileOutputStream outStream = new FileOutputStream(file);
                    // Quality 10 on the 0 to 100 JPEG scale keeps the header files small at the
                    // cost of detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outStream);
                    outStream.close();
                } catch (IOException e) {
                    filename = "";
                }
                return filename;
            }
        }
        return filename;
    }
}
