package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.a.a.e;
import com.elnerel.blogapp.fragment.ColumnAllFragment;

/**
 * Every app of one category: extras "pcid", "appname" and "intro", handed on as pcid, name and
 * intro.
 */
public class ColumnAllActivity extends AppCompatActivity {

    public static ColumnAllActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        e params = new e();
        params.a("pcid", getIntent().getStringExtra("pcid"));
        params.a("name", getIntent().getStringExtra("appname"));
        params.a("intro", getIntent().getStringExtra("intro"));
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ColumnAllFragment.newInstance(params)).commit();
    }
}
