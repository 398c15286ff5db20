/*
 * Compound LinearLayout that inflates weight_detail and shows one weight record: weight, BMI,
 * comparison with the goal, and body composition. Weights are converted to pounds when the user's
 * unit type is 1. The mode decides which sections are hidden: HOME_MODE hides the date, weight and
 * body sections, HISTORY_MODE hides the edit section, and the delete button is hidden in both. The
 * body section can be shown or hidden with a 200 ms height animation, whose animators are built on
 * the first layout pass. The hosting activity supplies the delete, clear and save click handlers.
 */
package com.tormetec.smartHome.WeighScale.measure;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.lang.reflect.Method;

/**
 * Compound view that shows one weight record. The AttributeSet constructor only inflates, so
 * callers must then call setMode, setUserModel and setModel, in that order.
 */
public class WeightDetailPage extends LinearLayout {
    TextView date_time,weight_view,bmi_view,unit_view,current_weight,goal_weight,balance_to_goal,body_bmr,body_fat,body_bone,body_muscle,body_water;
    LinearLayout body_part;
    RelativeLayout weight_part,edit_part;
    Button delete_bt,clear_bt,save_bt;
    Context context;
    /**
     * Mode values. setMode with any other value, including the default 0, hides nothing.
     */
    public static final int HOME_MODE=1;
    public static final int HISTORY_MODE=2;
    int mode;
    DBUserModel userModel;

    ObjectAnimator outanimation,missanimation;

    DBRecordModel model;
    /**
     * Runs initView, initMode and initUser at once, so after this constructor only setModel is
     * still needed. RunMode adds no range check on mode.
     */
    public WeightDetailPage(Context context, DBUserModel userModel,@RunMode int mode) {
        super(context);
        this.context=context;
        this.userModel=userModel;
        this.mode=mode;
        initView();
        initMode();
        initUser();

    }
    /**
     * Used when inflating from XML. Here mode stays 0 and userModel stays null until the setters
     * run.
     */
    public WeightDetailPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView();
    }
    private void initMode(){
        if(mode==HOME_MODE){
            date_time.setVisibility(View.GONE);
            weight_part.setVisibility(GONE);
            body_part.setVisibility(GONE);
            delete_bt.setVisibility(GONE);
        }else if(mode==HISTORY_MODE){
            edit_part.setVisibility(GONE);
            delete_bt.setVisibility(GONE);
        }
    }
    /**
     * Unit type 0 shows "KG" and the raw goal. Type 1 shows "LB" and the goal times 2.2046226 at
     * one decimal, so 75 becomes "165.3". Any other type leaves both texts as the layout has them.
     */
    private void initUser(){
        if(userModel.getHeightWeightType()==0){
            unit_view.setText("KG");
            goal_weight.setText(String.valueOf(userModel.getGoalsWeight()));
        }else if(userModel.getHeightWeightType()==1){
            unit_view.setText("LB");
            goal_weight.setText(String.format("%.1f", (userModel.getGoalsWeight() * 2.2046226)));
        }
    }
    private void initView(){
        // Attaching to this view puts the inflated children inside it, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.weight_detail, this,true);
        date_time=(TextView)findViewById(R.id.date_time);
        weight_view=(TextView)findViewById(R.id.weight_view);
        unit_view=(TextView)findViewById(R.id.unit_view);
        bmi_view=(TextView)findViewById(R.id.bmi_view);
        weight_part=(RelativeLayout)findViewById(R.id.weight_part);
        current_weight=(TextView)findViewById(R.id.current_weight);
        goal_weight=(TextView)findViewById(R.id.goal_weight);
        balance_to_goal=(TextView)findViewById(R.id.balance_to_goal);
        body_part=(LinearLayout)findViewById(R.id.body_part);
        body_bmr=(TextView)findViewById(R.id.body_bmr);
        body_fat=(TextView)findViewById(R.id.body_fat);
        body_bone=(TextView)findViewById(R.id.body_bone);
        body_muscle=(TextView)findViewById(R.id.body_muscle);
        body_water=(TextView)findViewById(R.id.body_water);
        edit_part=(RelativeLayout)findViewById(R.id.edit_part);
        delete_bt=(Button)findViewById(R.id.delete_bt);
        save_bt=(Button)findViewById(R.id.save_bt);
        clear_bt=(Button)findViewById(R.id.clear_bt);

        body_part.setPivotX(0f);

        // The listener fires on every layout pass, but the null checks build each animator only
        // once, from the body height measured on that first pass.
        body_part.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                LogUtil.d("onGlobalLayout");
                final int bodyHeight=getTargetHeight(body_part);
                if(outanimation==null) {
                    // Counts from 0 up to the full height. The values take effect through the
                    // update listener, which writes each one into the layout height and requests a
                    // new layout.
                    outanimation = ObjectAnimator.ofInt(body_part, "aaa", 0, bodyHeight);
                    outanimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            body_part.getLayoutParams().height = val;
                            body_part.requestLayout();
                        }
                    });
                    outanimation.setDuration(200);
                }


                if(missanimation==null) {
                    // Counts from the full height down to 0. The end listener sets GONE, and
                    // setBodyShow(true) relies on that state to know the section is collapsed.
                    missanimation = ObjectAnimator.ofInt(body_part, "aaa", bodyHeight, 0);
                    missanimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            body_part.getLayoutParams().height = val;
                            body_part.requestLayout();
                        }
                    });
                    missanimation.setDuration(200);
                    missanimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            body_part.setVisibility(GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }
        });

    }
    /**
     * Re-applies visibility from the new mode. Nothing here makes a section visible again, so
     * calling this twice on one instance only ever hides more.
     */
    public void setMode(int mode) {
        this.mode = mode;
        initMode();
    }

    public void setUserModel(DBUserModel userModel) {
        this.userModel = userModel;
        initUser();
    }

    /**
     * userModel must already be set, since its unit type picks the format. For example, 70 kg
     * shows "70.0" for type 0 and "154.3" for type 1.
     */
    public void setModel(DBRecordModel model) {
        this.model = model;
        if(userModel.getHeightWeightType()==0) {
            weight_view.setText(String.format("%1$.1f", model.getWeight()));
        }
        else if(userModel.getHeightWeightType()==1){
            weight_view.setText(String.format("%1$.1f",model.getWeight()*2.2046226));
        }
        bmi_view.setText(String.format("%1$.1f",model.getBmi()));
        // In the user's unit, as weight_view and goal_weight.
        double unit = userModel.getHeightWeightType() == 1 ? 2.2046226 : 1;
        current_weight.setText(String.format("%1$.1f",model.getWeight()*unit));
        // Record weight minus goal weight, e.g. 80 − 75 gives "5.0" (in lb for unit type 1). A
        // negative value means below the goal.
        balance_to_goal.setText(String.format("%1$.1f",(model.getWeight()-userModel.getGoalsWeight())*unit));
        // BMR is rounded to whole kcal. Bone is always labelled kg whatever the unit type; fat,
        // muscle and water are percentages at one decimal.
        body_bmr.setText(String.format("%1$.0f kcal",model.getBmr()));
        body_fat.setText(String.format("%1$.1f",model.getFat())+" %");
        body_bone.setText(String.format("%1$.1f kg",model.getBone()));
        body_muscle.setText(String.format("%1$.1f",model.getMuscle())+" %");
        body_water.setText(String.format("%1$.1f",model.getWater())+" %");
    }
    /**
     * Does nothing until the first layout pass has built the animators, or when the section is
     * already in the requested state. Showing sets VISIBLE right after start so the growing height
     * is drawn. Hiding leaves the section visible until the animation ends.
     */
    public void setBodyShow(boolean isShow){
        if(isShow==false){
            if(missanimation!=null&&body_part.getVisibility()==VISIBLE)
                missanimation.start();
        }else{
            if (outanimation!=null&&body_part.getVisibility()==GONE) {
                outanimation.start();
                body_part.setVisibility(VISIBLE);
            }

        }

    }
    /**
     * These methods only attach the given handlers. In both modes the delete button stays hidden.
     */
    public void setDeleteListener(OnClickListener listener){
        delete_bt.setOnClickListener(listener);
    }
    public void setClearListener(OnClickListener listener){
        clear_bt.setOnClickListener(listener);
    }
    public void setSaveListener(OnClickListener listener){
        save_bt.setOnClickListener(listener);
    }
    /**
     * Calls the view's own onMeasure through reflection, using AT_MOST specs of the parent's
     * measured width for both dimensions, then reads the measured height. getDeclaredMethod
     * searches only the runtime class itself. If the lookup or the call throws, the exception is
     * dropped and the height from the last measure is returned.
     */
    private int getTargetHeight(View v) {
        try {
            Method m = v.getClass().getDeclaredMethod(
                    "onMeasure", int.class, int.class);
            m.setAccessible(true);
            m.invoke(
                    v,
                    MeasureSpec.makeMeasureSpec(
                            ((View) v.getParent()).getMeasuredWidth(),
                            MeasureSpec.AT_MOST
                    ),
                    MeasureSpec.makeMeasureSpec(
                            ((View) v.getParent()).getMeasuredWidth(),
                            MeasureSpec.AT_MOST
                    )
            );
        } catch (Exception e) {

        }
        return v.getMeasuredHeight();
    }
    /**
     * Annotation with no members, used on the constructor's mode parameter. It carries no values
     * and adds no check.
     */
    @interface RunMode {

    }
}
