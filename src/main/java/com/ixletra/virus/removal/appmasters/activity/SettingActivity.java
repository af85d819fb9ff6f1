/*
 * Builds the settings screen, where the user picks the app language, the page shown at start-up
 * and whether quick charging is on. onCreate fills the views from stored preferences, then routes
 * the four clickable rows through onClick to a language dialog, a start-page dialog, a charging
 * toggle or exit. The two dialogs read the shared languages and tabs lists through their adapters,
 * and each selection is written back to preferences at once. A language change finishes this
 * instance, posts a LanguageChangedEvent on the default EventBus and starts a fresh
 * SettingActivity flagged with the "langchanged" extra.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.event.LanguageChangedEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.LanguageInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Set in initViews before initLanguages reads it. The language dialog saves and refreshes the
     * chosen language through it.
     */
    private AppSettings languageManager;
    /**
     * Starts from the "langchanged" intent extra. exitSettings checks it before finishing.
     */
    private boolean languageChanged;
    /**
     * Filled once by initLanguages. A row's position in this list is the index the language dialog
     * uses to pick the entry.
     */
    private List<LanguageInfo> languages = new ArrayList<LanguageInfo>();
    /**
     * Filled once in initViews with three entries whose page equals their list index, so a stored
     * page value can be used directly as an index.
     */
    private List<SettingActivity.TabItem> tabs = new ArrayList<SettingActivity.TabItem>();
    private ListView tabListView;
    private SettingActivity.TabAdapter tabAdapter = new SettingActivity.TabAdapter();
    /**
     * One start-page choice: the page number stored under "default_show_page" and the label shown
     * for it.
     */
    private class TabItem
    {
        int page;
        String label;
        public TabItem(int page,String label)
        {
            this.page = page;
            this.label = label;
        }
    }

    /**
     * initViews must run before bindClickListeners so the list and label state exist before any
     * row can be tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        bindClickListeners();
    }

    /**
     * Back is routed through exitSettings so it takes the same path as the on-screen back row.
     */
    @Override
    public void onBackPressed() {
        exitSettings();
    }

    /**
     * Builds the language list in the order the dialog shows it, then writes the stored language's
     * display name into the current-language label. If the stored code matches none of the sixteen
     * codes, no branch runs and the label keeps its layout text.
     */
    private void initLanguages() {

        LanguageInfo lang_en = new LanguageInfo("English", "en");
        LanguageInfo lang_zh = new LanguageInfo("中文", "zh");
        LanguageInfo lang_ar = new LanguageInfo("العربية", "ar");
        LanguageInfo lang_de = new LanguageInfo("Deutsch", "de");
        LanguageInfo lang_es = new LanguageInfo("Español", "es");
        LanguageInfo lang_fr = new LanguageInfo("Français", "fr");
        LanguageInfo lang_hi = new LanguageInfo("हिन्दी", "hi");
        LanguageInfo lang_in = new LanguageInfo("Indonesia", "in");
        LanguageInfo lang_it = new LanguageInfo("Italiano", "it");
        LanguageInfo lang_ja = new LanguageInfo("日本語", "ja");
        LanguageInfo lang_ko = new LanguageInfo("한국어", "ko");
        LanguageInfo lang_pt = new LanguageInfo("Português", "pt");
        LanguageInfo lang_ru = new LanguageInfo("Русский", "ru");
        LanguageInfo lang_th = new LanguageInfo("ไทย", "th");
        LanguageInfo lang_tr = new LanguageInfo("Türkçe", "tr");
        LanguageInfo lang_vi = new LanguageInfo("Tiếng Việt", "vi");

        languages.add(lang_en);
        languages.add(lang_zh);
        languages.add(lang_ar);
        languages.add(lang_de);
        languages.add(lang_es);
        languages.add(lang_fr);
        languages.add(lang_hi);
        languages.add(lang_in);
        languages.add(lang_it);
        languages.add(lang_ja);
        languages.add(lang_ko);
        languages.add(lang_pt);
        languages.add(lang_ru);
        languages.add(lang_th);
        languages.add(lang_tr);
        languages.add(lang_vi);

        // Each branch compares the stored code with one literal. Adding a language means adding it
        // both to the list above and to this chain.
        if (languageManager.getLanguage().equals("en"))
            findViewById(TextView.class, R.id.tv_current_language).setText("English");
        else if (languageManager.getLanguage().equals("zh"))
            findViewById(TextView.class, R.id.tv_current_language).setText("中文");
        else if (languageManager.getLanguage().equals("ar"))
            findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
        else if (languageManager.getLanguage().equals("de"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
        else if (languageManager.getLanguage().equals("es"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Español");
        else if (languageManager.getLanguage().equals("fr"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Français");
        else if (languageManager.getLanguage().equals("hi"))
            findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
        else if (languageManager.getLanguage().equals("in"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
        else if (languageManager.getLanguage().equals("it"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
        else if (languageManager.getLanguage().equals("ja"))
            findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
        else if (languageManager.getLanguage().equals("ko"))
            findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
        else if (languageManager.getLanguage().equals("pt"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Português");
        else if (languageManager.getLanguage().equals("ru"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
        else if (languageManager.getLanguage().equals("th"))
            findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
        else if (languageManager.getLanguage().equals("tr"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
        else if (languageManager.getLanguage().equals("vi"))
            findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
    }

    private void initViews() {
        languageManager = AppSettings.get();
        // languageManager must be set before initLanguages runs, because initLanguages reads it.
        initLanguages();
        // A relaunch after a language change passes true here. A normal launch defaults to false.
        languageChanged = getIntent().getBooleanExtra("langchanged", false);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.settings);

        // Defaults to 1, so the boost page is current when nothing is stored. The value is used as
        // an index into tabs below, so it must be 0, 1 or 2.
        int page = AppPreferences.getInt("default_show_page",1);
        tabs.add(new SettingActivity.TabItem(0,ResourceUtils.getString(R.string.clean_page)));
        tabs.add(new SettingActivity.TabItem(1,ResourceUtils.getString(R.string.boost_page)));
        tabs.add(new SettingActivity.TabItem(2,ResourceUtils.getString(R.string.security_page)));
        findViewById(TextView.class,R.id.tv_current_tab).setText(tabs.get(page).label);

        // Reads the same key that toggleChargingSwitch flips, with the same false default, so the
        // icon matches what a toggle would start from.
        boolean quickCharging = AppPreferences.getBoolean("quick_charging_enable",false);
        findViewById(ImageView.class,R.id.iv_charging_switch).setImageResource(quickCharging ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
    }

    /**
     * Each row uses this activity as its listener, and onClick dispatches on the row's view id.
     */
    private void bindClickListeners() {
        findViewById(R.id.layout_language).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.layout_selectTab).setOnClickListener(this);
        findViewById(R.id.layout_charging_switch).setOnClickListener(this);
    }

    /**
     * Feeds the language dialog's list from the shared languages list, using the position as the
     * item id.
     */
    class LanguageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int i) {
            return languages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is not reused.
            View view = View.inflate(SettingActivity.this,
                    R.layout.layout_language_choose_item, null);
            TextView tvCountry = (TextView) view.findViewById(R.id.tv_country);
            ImageView ivChecked = (ImageView) view.findViewById(R.id.iv_checked);
            tvCountry.setText(languages.get(position).getLanguageName());

            // The check mark follows the locale of the activity's current resources, lowercased,
            // and not the stored preference. With a "zh" configuration, only the 中文 row ends with
            // "zh" and shows the mark.
            String localShortName = getResources().getConfiguration().locale
                    .getLanguage().toLowerCase();
            if (localShortName.endsWith(languages.get(position).getShortName()))
                ivChecked.setVisibility(View.VISIBLE);
            else
                ivChecked.setVisibility(View.GONE);
            return view;
        }
    }

    private void showLanguageDialog() {
        // Skips the dialog when the activity is already finishing, since there would be no live
        // window to show it in.
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            View view = View.inflate(this,
                    R.layout.dialog_setting_language, null);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(view);
            ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(new LanguageAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView,
                                        View view, int position, long id) {
                    // The dialog is dismissed before anything else, so it closes even when the
                    // pick changes nothing.
                    dialog.dismiss();

                    // The previous choice is read from the global setting preferences under
                    // "lion_language", not from languageManager. Choosing the language already
                    // stored there does nothing.
                    String language = application.getGlobalSettingPreference()
                            .getString(
                                    "lion_language",
                                    "");
                    String newLanguage = languages.get(position)
                            .getShortName();
                    if (!language.equals(newLanguage)) {

                        // Saves and refreshes through AppSettings first, then commits the same
                        // code to the global preferences so the next comparison sees it. commit
                        // writes synchronously before this instance finishes.
                        languageManager.saveLanguage(languages
                                .get(position).getShortName());
                        AppSettings.get().refreshLanguage();

                        application.getGlobalSettingPreference()
                                .edit()
                                .putString(
                                        "lion_language",
                                        newLanguage)
                                .commit();
                        // This instance finishes before the event is posted and the replacement is
                        // started, so the new screen is built from scratch with the refreshed
                        // language.
                        finish();
                        EventBus.getDefault().post(new LanguageChangedEvent());

                        Intent intent = IntentUtil
                                .createActivityStartIntent(SettingActivity.this,
                                        SettingActivity.class);
                        // The extra tells the new instance, through initViews, that it was opened
                        // by a language change.
                        intent.putExtra("langchanged", true);
                        languageChanged = true;
                        startActivity(intent);

                    }
                }
            });
            dialog.show();
        }
    }

    private void onLanguageChangeDone() {
    }


    /**
     * Reads the stored flag, inverts it, saves it and swaps the icon to match. For example, stored
     * false becomes true and shows ic_setting_on.
     */
    private void toggleChargingSwitch()
    {
        boolean quickCharging = AppPreferences.getBoolean("quick_charging_enable",false);
        boolean newQuickCharging = !quickCharging;
        AppPreferences.setBoolean("quick_charging_enable",newQuickCharging);
        findViewById(ImageView.class,R.id.iv_charging_switch).setImageResource(newQuickCharging ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);

        // The analytics event is wrapped in its own session start and end on the application
        // instance. Which of two event names is logged depends on the new state.
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent(newQuickCharging ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
        Analytics.onEndSession(ApplicationEx.getInstance());
    }

    /**
     * The languageChanged check runs only for the hook call. The activity finishes in every case.
     */
    private void exitSettings() {
        if (languageChanged)
            onLanguageChangeDone();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the four ids registered in bindClickListeners reach this switch. Any other id falls
        // through and nothing happens.
        switch (v.getId()) {
            case R.id.ll_back:
                exitSettings();break;
            case R.id.layout_language:
                showLanguageDialog();break;
            case R.id.layout_selectTab:
                showTabDialog();break;
            case R.id.layout_charging_switch:
                toggleChargingSwitch();break;
        }
    }

    /**
     * Shows the start-page choices using the one shared tabAdapter. The new dialog's list view is
     * stored in tabListView on each opening.
     */
    private void showTabDialog() {
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            View view = View.inflate(this, R.layout.diolog_setting_selecttab,
                    null);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(view);

            this.tabListView = (ListView) view.findViewById(R.id.list_selectTab);
            this.tabListView.setAdapter(tabAdapter);
            this.tabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // position indexes tabs directly. The saved value is the item's page, which
                    // for these three entries equals that position.
                    SettingActivity.TabItem item = tabs.get(position);
                    AppPreferences.setInt("default_show_page",item.page);
                    // Updates the label on the settings screen at once, so it needs no reload to
                    // show the new choice.
                    findViewById(TextView.class,R.id.tv_current_tab).setText(item.label);
                    dialog.dismiss();
                    Map<String,String> map = new HashMap<String,String>();
                    // The page is logged as a string. Picking the security entry sends "2" under
                    // "key".
                    map.put("key",""+item.page);
                    Analytics.logEvent("设置启动页面",map);
                }
            });
            dialog.show();
        }
    }

    /**
     * Lists the three start-page choices and marks the one currently stored.
     */
    class TabAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(SettingActivity.this,R.layout.layout_tab_choose_item,null);
            SettingActivity.TabItem item = (SettingActivity.TabItem) getItem(position);
            TextView tvLabel = (TextView)view.findViewById(R.id.tv_tabshow);
            ImageView ivSelected = (ImageView)view.findViewById(R.id.iv_selected);
            tvLabel.setText(item.label);
            // Re-reads the preference for every row instead of caching it, so a reopened dialog
            // marks the value saved by the last pick. With nothing stored, the default of 1 marks
            // the boost row.
            int page = AppPreferences.getInt("default_show_page",1);
            if(page == item.page)
                ivSelected.setVisibility(View.VISIBLE);
            else
                ivSelected.setVisibility(View.GONE);
            return view;
        }
    }
}
