package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

import java.util.ArrayList;

/**
 * The result of a security scan with no app to fix: the checks that ran ("scan_result", absent once
 * every found problem was resolved), safe unless a check (the network's) found a problem, the
 * other features and an ad.
 */
public class SecurityResultAdActivity extends BaseResultActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_result_ad);
        setPageTitle(R.string.result_page_security);
        HotDotHelper.resetHotDotInfo(16);

        ArrayList<ScanResult> results = (ArrayList<ScanResult>) getIntent().getSerializableExtra("scan_result");
        StringBuilder checks = new StringBuilder();
        int problems = 0;
        if (results != null) {
            for (ScanResult result : results) {
                checks.append(result.name).append('\n');
                if (result.hasProblem()) {
                    problems++;
                }
            }
        }
        findViewById(TextView.class, R.id.tv_scan_items).setText(checks.toString().trim());
        if (problems > 0) {
            TextView verdict = findViewById(TextView.class, R.id.tv_result_verdict);
            verdict.setText(String.format(getString(R.string.scan_result_danger_desc_content),
                    problems));
            verdict.setTextColor(ResourceUtils.getColor(R.color.color_F5A623));
        }

        showFeatures(getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 64)).prepareAdView();
    }
}
