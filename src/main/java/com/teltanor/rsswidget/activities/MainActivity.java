package com.teltanor.rsswidget.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.teltanor.rsswidget.BaseActivity;
import com.teltanor.rsswidget.R;

/**
 * The About screen: the app's name and version.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(android.R.id.text2)).setText(getMyApplication().getVersionName());
    }
}
