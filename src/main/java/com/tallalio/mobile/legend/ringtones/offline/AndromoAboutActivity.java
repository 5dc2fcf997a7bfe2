package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // If the layout has no toolbar, no support action bar is installed, so getSupportActionBar
        // below may return null and the title setup is skipped.
        toolbar = (Toolbar) findViewById( R.id.toolbar );
        if( toolbar != null ) {
            setSupportActionBar(toolbar);
        } else {
            android.util.Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            String appName = getString(R.string.app_name);
            // The app name is substituted into the about_dialog_title format string.
            actionBar.setTitle( getString( R.string.about_dialog_title, appName ) );
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml is used so any markup in the version format string is rendered as
            // styled text rather than shown literally.
            appVersion.setText (Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersion(this))));
        }

        TextView developedBy = (TextView) findViewById(R.id.app_developer);
        if (developedBy != null) {
            // The bold tags around the developer name only take effect because the formatted
            // string is passed through Html.fromHtml.
            developedBy.setText (Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Example Studio" + "</b>")));
            developedBy.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText( getString( R.string.about_dialog_build_version, "5.0.16/454" ) );
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText (getString(R.string.about_dialog_copyright, "2018"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice is shown only while AnalyticsHelper reports analytics enabled; GONE also
            // removes the space it would take in the layout.
            analyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        }

        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // The logo, banner and custom-text views below are all hidden, and only the separator
        // above is forced visible.
        final View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
        // screen, and the item is still passed to super, whose result is returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String appName = getString(R.string.app_name);
        new StringBuilder().append("About ").append(appName);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
