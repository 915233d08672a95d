/*
 * Plain holder for one app's row data: names, code and data sizes as doubles, a multiple, a system
 * flag, an icon and two proportions. Every field is set by the constructor and has a getter and
 * setter with no validation. The adapter formats both sizes with SizeFormatter and compares the
 * data size with a threshold in bytes, so sizes are treated as byte counts. The two proportions
 * are passed unchanged to the row's color bar.
 */
package com.mh.appclean.GetInfo;

import android.graphics.drawable.Drawable;

public class PkgInfo {
    private String appName;
    private String pkgName;
    private double codeSize;
    private double dataSize;
    /**
     * Read and written through getMultiple and setMultiple. The adapter shows it as "X" plus the
     * value and compares it against the ratio threshold.
     */
    private double multiple;
    private boolean systemApp;
    private Drawable appIcon;
    /**
     * Boxed Double, so it may be null; it is handed to LinearLayoutColorBar.setRatios as is.
     */
    private Double appPercentageOfProportion;
    /**
     * Passed as the second ratio to setRatios, after the app proportion.
     */
    private Double codeSizePercentageOfProportion;

    public PkgInfo(String appName, String pkgName, double codeSize, double dataSize, double multiple, boolean systemApp,Drawable drawable, Double appPercentageOfProportion, Double codeSizePercentageOfProportion) {
        this.appName = appName;
        this.pkgName = pkgName;
        this.codeSize = codeSize;
        this.dataSize = dataSize;
        this.multiple = multiple;
        this.systemApp = systemApp;
        this.appIcon = drawable;
        this.appPercentageOfProportion = appPercentageOfProportion;
        this.codeSizePercentageOfProportion = codeSizePercentageOfProportion;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public double getCodeSize() {
        return codeSize;
    }

    public void setCodeSize(double codeSize) {
        this.codeSize = codeSize;
    }

    public double getDataSize() {
        return dataSize;
    }

    public void setDataSize(double dataSize) {
        this.dataSize = dataSize;
    }

    public double getMultiple() {
        return multiple;
    }

    public void setMultiple(double multiple) {
        this.multiple = multiple;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp  = systemApp;
    }

    public Double getAppPercentageOfProportion() {
        return appPercentageOfProportion;
    }

    public void setAppPercentageOfProportion(Double appPercentageOfProportion) {
        this.appPercentageOfProportion = appPercentageOfProportion;
    }

    public Double getCodeSizePercentageOfProportion() {
        return codeSizePercentageOfProportion;
    }

    public void setCodeSizePercentageOfProportion(Double codeSizePercentageOfProportion) {
        this.codeSizePercentageOfProportion = codeSizePercentageOfProportion;
    }
}
