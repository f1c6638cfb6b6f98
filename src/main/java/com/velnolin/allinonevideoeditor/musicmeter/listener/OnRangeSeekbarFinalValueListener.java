/*
 * Single-method callback passing a minimum and maximum value pair, typed as Number.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
