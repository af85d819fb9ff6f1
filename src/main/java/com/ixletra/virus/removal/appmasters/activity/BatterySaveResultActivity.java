package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;

/**
 * Result of the battery saver: the battery time gained ("intent_data", in minutes; 0 when no app
 * was stopped) and the other features.
 */
public class BatterySaveResultActivity extends BaseResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_save_result);
        setPageTitle(R.string.page_battery_save);

        long savedMinutes = getIntent().getLongExtra("intent_data", 0);
        TextView resultView = findViewById(TextView.class, R.id.tv_save_result);
        if (savedMinutes > 0) {
            resultView.setText(String.format(getString(R.string.battery_save_result), FormatUtils.formatLocaleInteger((int) savedMinutes)));
        } else {
            resultView.setText(R.string.battery_save_result_best);
        }
        showFeatures(4);
    }
}
