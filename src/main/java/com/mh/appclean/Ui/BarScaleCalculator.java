/*
 * Maps a slider progress value to a scale ratio and to a size in megabytes, each by piecewise
 * linear rules.
 */
package com.mh.appclean.Ui;

public class BarScaleCalculator {

    /**
     * Progress 5 gives 0.5, 10 gives 1, 11 gives 2.2 and 20 gives 4. Any progress above 25 gives 1.
     */
    public double calcRatio(int progress) {
        double result = 1;
        if (progress != 10) {
            if (progress <= 10) {
                result = 5.0d * progress / 50.0d;
            } else if (progress > 10 && progress <= 25) {
                result = 5.0d * progress / 25.0d;
            }
        }
        return result;
    }

    /**
     * Up to 15 the size grows 10 MB per step from 50; from 16 to 25 it grows 50 MB per step, so 15
     * gives 200 and 16 gives 250. Above 25 the progress itself is returned.
     */
    public double calcDataSizeMb(int progress) {
        double megabytes;
        if (progress <= 15) {
            megabytes = 50 + 10 * progress;
        } else if (progress > 15 && progress <= 25){
            megabytes = 150 + 50 * (progress-14);
        } else {
            megabytes = progress;
        }
        return megabytes;
    }
}
