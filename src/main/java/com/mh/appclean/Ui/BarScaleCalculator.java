package com.mh.appclean.Ui;

public class BarScaleCalculator {

    /**
     * Length 5 gives 0.5, 10 gives 1, 11 gives 2.2 and 20 gives 4. Any length above 25 gives 1.
     */
    public double calcRatio(int length) {
        double result = 1;
        if (length != 10) {
            if (length <= 10) {
                result = 5.0d * length / 50.0d;
            } else if (length > 10 && length <= 25) {
                result = 5.0d * length / 25.0d;
            }
        }
        return result;
    }

    /**
     * 15 gives 200, 16 gives 250 and 25 gives 700. Above 25, the input itself is returned.
     */
    public double calcBarOffset(int l) {
        double offset;
        if (l <= 15) {
            offset = 50 + 10 * l;
        } else if (l > 15 && l <= 25){
            offset = 150 + 50 * (l-14);
        } else {
            offset = l;
        }
        return offset;
    }
}
