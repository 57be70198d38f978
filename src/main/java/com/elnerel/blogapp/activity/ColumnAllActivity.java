/*
 * Packs the intent's three string extras into a fastjson object under the keys ColumnAllFragment
 * reads, then shows that fragment as the whole content view.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.fragment.ColumnAllFragment;

/**
 * Every app of one category: extras "pcid", "appname" and "intro", handed on as pcid, name and
 * intro.
 */
public class ColumnAllActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, so with stacked screens it names the one created last.
     */
    public static ColumnAllActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        JSONObject params = new JSONObject();
        params.put("pcid", getIntent().getStringExtra("pcid"));
        // Read as "appname" but stored under "name"; a missing extra puts a null value in the map.
        params.put("name", getIntent().getStringExtra("appname"));
        params.put("intro", getIntent().getStringExtra("intro"));
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ColumnAllFragment.newInstance(params)).commit();
    }
}
