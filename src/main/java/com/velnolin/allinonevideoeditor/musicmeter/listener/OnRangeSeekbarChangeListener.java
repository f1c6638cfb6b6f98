/*
 * Single-method callback receiving a minimum and maximum value pair, typed as Number.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
