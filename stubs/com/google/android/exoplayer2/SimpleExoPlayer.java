// Stand-in for ExoPlayer 2's SimpleExoPlayer (com.google.android.exoplayer2). A player is a renderer, so this
// one makes no sound: it keeps the state the screens set (the prepared source's Uri, playWhenReady, the
// position, the playback parameters) and tells its listeners onPlayerStateChanged when that state changes.
// getUri, getCurrentPosition, getPlaybackState and getPlaybackParameters let tests read that state.
package com.google.android.exoplayer2;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private Uri uri;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        uri = mediaSource.getUri();
        position = 0;
        setState(playWhenReady, STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    public void release() {
        listeners.clear();
        uri = null;
        playbackState = STATE_IDLE;
    }

    public Uri getUri() {
        return uri;
    }

    public long getCurrentPosition() {
        return position;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    private void setState(boolean newPlayWhenReady, int newState) {
        if (newPlayWhenReady == playWhenReady && newState == playbackState) {
            return;
        }
        playWhenReady = newPlayWhenReady;
        playbackState = newState;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
