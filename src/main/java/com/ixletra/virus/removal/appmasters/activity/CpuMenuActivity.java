/*
 * Shows the CPU list's sort choices as a radio group, checks the one stored earlier, and on a new
 * choice saves its position and closes.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

/**
 * Sort order of the CPU list: stores the choice as "cpu_sort_type" (0 default, 1 process id, 2
 * memory), which CpuUsageListActivity reads when it resumes.
 */
public class CpuMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_menu);
        setPageTitle(R.string.cpu_sort_title);

        // The stored value is used as a child index, so the group's buttons must stay in the order
        // 0 default, 1 process id, 2 memory.
        RadioGroup sortGroup = findViewById(RadioGroup.class, R.id.rg_cpu_sort);
        ((RadioButton) sortGroup.getChildAt(AppPreferences.getInt("cpu_sort_type", 0))).setChecked(true);
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the button's position rather than its view id, the same index read back
                // when the screen opens.
                AppPreferences.setInt("cpu_sort_type", group.indexOfChild(group.findViewById(checkedId)));
                // Closing right after a choice returns to the CPU list, which rereads the order
                // when it resumes.
                finish();
            }
        });
    }
}
