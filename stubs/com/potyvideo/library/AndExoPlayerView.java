/*
 * setSource plays through the platform VideoView, which shows no playback controls unless a
 * MediaController is attached.
 */
package com.potyvideo.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Stand-in for the player view library, which is not served here: Android's own VideoView plays
 * the source.
 */
public class AndExoPlayerView extends VideoView {

    public AndExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the file at the given path from its start.
     */
    public void setSource(String source) {
        setVideoPath(source);
        start();
    }
}
