package com.ixletra.virus.removal.appmasters.activity;

import android.content.Intent;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

/**
 * A result page (boost, cooler, battery saver, security): the other features offered below the
 * result, and Back, which opens the main screen first when the page was reached from outside it.
 */
public abstract class BaseResultActivity extends BaseActivity {

    /** Fills R.id.view_feature_fill_view; the chosen feature's screen replaces this page. */
    protected FeatureFillView showFeatures(int featureType) {
        FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
        featureFillView.prepareContent(this, featureType, shouldBackToMain(),
                new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int position, Intent intent) {
                        startActivity(intent);
                        finish();
                    }
                });
        return featureFillView;
    }

    @Override
    public void onBackPressed() {
        if (shouldBackToMain() && !MainActivity.isActive) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }
}
