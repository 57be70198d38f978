package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.elnerel.blogapp.fragment.DetailPagerFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Article lists of several apps, one page each: extras "id" (the page to open first) and
 * "idarray" (the apps' ids).
 */
public class DetailActivity extends AppCompatActivity {

    public static DetailActivity instance;
    /**
     * The list each page shows, by app id, so that an article opened from it gets the ids of all.
     * Static, as instance names the newest of stacked screens.
     */
    private static Map<String, JSONArray> lists = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                DetailPagerFragment.newInstance(getIntent().getIntExtra("id", 0),
                        getIntent().getStringArrayExtra("idarray"))).commit();
    }

    public void putList(String id, JSONArray list) {
        lists.put(id, list);
    }

    public JSONArray getList(String id) {
        return lists.get(id);
    }
}
