package com.mh.appclean.Ui;

/**
 * Screen callbacks driven by the presenter. setListScrollable receives true when the list is longer
 * than the screen's item limit.
 */
public interface ListHost {

    void setShowSystemApp(Boolean b);

    void dismissProgress();

    void setStatus(String status);

    void showProgress(String message, Boolean cancelable);

    void setListScrollable(boolean scrollable);

    void setSortMode(int i);

    boolean isShowSystemApp();

    int getSortMode();
}
