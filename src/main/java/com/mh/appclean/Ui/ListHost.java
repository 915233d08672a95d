package com.mh.appclean.Ui;

/**
 * Screen callbacks driven by the presenter. setLoading receives true when the list is longer than
 * the screen's item limit.
 */
public interface ListHost {

    void setShowSystemApp(Boolean b);

    void resetTitle();

    void setStatus(String status);

    void setStatusEnabled(String status, Boolean enabled);

    void setLoading(boolean isLoading);

    void setSortMode(int i);

    boolean isShowSystemApp();

    int getSortMode();
}
