package com.tormetec.smartHome.WeighScale.Chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.history.historyActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
import com.tormetec.smartHome.WeighScale.settings.settingsActivity;
import com.tormetec.smartHome.sqlite.DAO.DBRecord;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chart tab: the weight of every stored record of the "user" extra over time, in the user's unit
 * (kg, or lb for unit type 1), with the goal weight as a line.
 */
public class chartActivity extends Activity {
    private ImageView home, measure, history, chart, settings;
    private DBUserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        userModel = (DBUserModel) getIntent().getSerializableExtra("user");
        // The same kg to lb factor as the history list and WeightDetailPage.
        double factor = 1;
        if (userModel.getHeightWeightType() == 1) {
            factor = 2.2046226;
            ((TextView) findViewById(R.id.chart_unit)).setText("Weight LB");
        }
        // Records come back in the order they were stored, which is the order they were taken.
        List<Date> times = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (DBRecordModel record : new DBRecord(this).getUserRecords(userModel.getId())) {
            times.add(record.getDatetime());
            weights.add((float) (record.getWeight() * factor));
        }
        WeightChartView chartView = (WeightChartView) findViewById(R.id.chart_view);
        chartView.setData(times, weights, (float) (userModel.getGoalsWeight() * factor));

        home = (ImageView) findViewById(R.id.tab_home);
        measure = (ImageView) findViewById(R.id.tab_measure);
        history = (ImageView) findViewById(R.id.tab_history);
        chart = (ImageView) findViewById(R.id.tab_chart);
        settings = (ImageView) findViewById(R.id.tab_set);
        chart.setImageResource(R.mipmap.chart_p);
        // As on the other tabs: each starts its screen with the user and closes this one.
        tab(home, homeActivity.class);
        tab(measure, measureActivity.class);
        tab(history, historyActivity.class);
        tab(settings, settingsActivity.class);
    }

    private void tab(ImageView tab, final Class<?> screen) {
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(chartActivity.this, screen);
                intent.putExtra("user", userModel);
                startActivity(intent);
                finish();
            }
        });
    }
}
