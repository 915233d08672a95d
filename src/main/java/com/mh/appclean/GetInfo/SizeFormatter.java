/*
 * Converts a byte count to text in the largest unit that keeps the value at or above 1, dividing
 * by 1024 per step and rounding half-up to two decimals. mbToBytes converts the other way for
 * threshold values.
 */
package com.mh.appclean.GetInfo;

import java.math.BigDecimal;

public class SizeFormatter {
    public String formatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            // Below 1024, including zero or negative input, the raw double is returned unrounded,
            // for example 512 as "512.0Byte(s)".
            return size + "Byte(s)";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString makes BigDecimal round the short decimal form; for
            // example, 1536 bytes is 1.5 KB, shown as "1.50KB".
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // TB is the largest unit, so larger values keep growing, for example "2048.00TB". This
        // branch builds BigDecimal from the double directly.
        return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }
    public double mbToBytes(double mb){
        // For example, 1 MB gives 1048576 bytes.
        return mb * 1024 * 1024;
    }
}
