/*
 * The calls a screen makes on PackageListPresenter, which needs bindView before the others because
 * it stores the context, host and executor there.
 */
package com.mh.appclean.Ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

public interface PackageListView {

    void setupRecyclerView(RecyclerView recyclerView);

    void bindView(Context context, SwipeRefreshLayout swipeRefreshLayout, ImageView menu, ListHost listHost);

    void setVisible(boolean visible);

    void loadPackages(boolean showSystemApp, int sortMode);

    void calculateCache();

    void showCleanDialog();

    void onDestroy();

}
