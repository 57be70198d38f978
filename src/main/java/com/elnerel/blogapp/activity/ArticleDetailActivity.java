package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.elnerel.blogapp.fragment.DetailFragment;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Article pages: extras "id" (the aid to open first) and "idarray" (the aids to page through).
 * A swipe from the left edge closes it while the page allows it (ShareHolder).
 */
public class ArticleDetailActivity extends AppCompatActivity {

    public static SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        swipeBackLayout.addView(content);
        setContentView(swipeBackLayout);
        getSupportFragmentManager().beginTransaction().replace(content.getId(),
                DetailFragment.newInstance(getIntent().getStringExtra("id"),
                        getIntent().getStringArrayExtra("idarray"))).commit();
    }
}
