/*
 * Callback for three actions, each identified only by a list position.
 */
package com.velnolin.allinonevideoeditor.musicmeter.listener;

public interface DashboardClickInterface {
    void onFirstAction(int position);
    void onSecondAction(int position);
    void onThirdAction(int position);
}
