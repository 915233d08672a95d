/*
 * Hosts the main package list. The activity wires up its views and hands them to a PackageListView
 * presenter, which calls back through the ListHost methods here for status text, progress dialogs,
 * list background and the filter and sort settings. The show-system-apps flag and sort mode live
 * in this activity and are passed to each loadPackages call, whether the reload comes from a
 * pull-to-refresh or from a result with request code 1. On destroy the presenter is first set not
 * visible and then given its own onDestroy.
 */
package com.mh.appclean;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mh.appclean.GetInfo.PackageSizeLoader;
import com.mh.appclean.Ui.ListHost;
import com.mh.appclean.Ui.PackageListPresenter;
import com.mh.appclean.Ui.PackageListView;

public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, ListHost {

    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView cacheSizeText;
    private LinearLayout cleanCacheButton;
    private ImageView menuButton;
    /**
     * These start as system apps hidden and mode 0. The setters below can change them, and each
     * reload reads their current values.
     */
    private boolean showSystemApp =false;
    private int sortMode =0;
    private PackageListView listView=new PackageListPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Log.e("PkgName", getPackageName());
        refreshLayout = findViewById(R.id.swipe);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pull distance, in pixels, the user must drag before onRefresh fires.
        refreshLayout.setDistanceToTriggerSync(450);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setBackgroundResource(R.color.transparent);

        // Must run after recyclerView is assigned, since setListScrollable dereferences it; this
        // leaves the list on its non-scrolling background.
        setListScrollable(false);
        menuButton=findViewById(R.id.menu);
        cacheSizeText = findViewById(R.id.cache_size_textview);
        cleanCacheButton=findViewById(R.id.clean_cache);
        cleanCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.showCleanDialog();
            }
        });
        // This static field is set before the presenter is bound and calculateCache runs, so
        // anything in those calls that reads it sees this value.
        PackageSizeLoader.tag="com.";
        // The activity goes in as both first and last argument; as a ListHost it provides the
        // status, progress and setting callbacks below.
        listView.bindView(this,refreshLayout,menuButton,this);
        listView.setupRecyclerView(recyclerView);
        listView.calculateCache();
        findViewById(R.id.scroll_view_to_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Main","onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Main","onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Main","onDestroy");
        listView.setVisible(false);
        listView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 triggers a reload, using the current filter and sort; the result
        // code and data are ignored.
        switch (requestCode) {
            case 1:
                listView.loadPackages(showSystemApp, sortMode);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRefresh() {
        // Reloads with the activity's current filter and sort values, so a refresh never resets
        // them.
        listView.loadPackages(showSystemApp, sortMode);
    }

    @Override
    public void setStatus(String message) {
        cacheSizeText.setText(message);
    }

    @Override
    public void showProgress(String message, Boolean cancelable) {
        // One dialog is reused while it exists, and only its message and cancelability change.
        // dismissProgress dismisses it and drops the reference, so the next call builds a new
        // one.
        if (progressDialog == null) progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    @Override
    public void dismissProgress() {
        // Does nothing when no dialog is open, so calling it twice, or before any showProgress,
        // has no effect.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void setShowSystemApp(Boolean b) {
        // The parameter is a boxed Boolean, so a null argument would throw on unboxing into the
        // primitive field.
        showSystemApp=b;
    }

    @Override
    public boolean isShowSystemApp() {
        return showSystemApp;
    }

    @Override
    public void setSortMode(int mode) {
        sortMode=mode;
    }

    @Override
    public int getSortMode() {
        return sortMode;
    }
    @Override
    public void setListScrollable(boolean scrollable) {
        // A scrollable list uses the transparent background; otherwise the list gets the
        // ControlWrite color.
        if (scrollable)
            recyclerView.setBackgroundResource(R.color.transparent);
        else
            recyclerView.setBackgroundResource(R.color.ControlWrite);
    }
}
