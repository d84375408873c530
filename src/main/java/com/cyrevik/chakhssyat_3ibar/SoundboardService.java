/*
 * Gives the soundboard its own set of intent action strings. Each overridden getter returns one of
 * the public constants below, so code that asks the service for its play, pause, stop, next or
 * previous action gets the soundboard-scoped string.
 */
package com.cyrevik.chakhssyat_3ibar;

/**
 * The audio service of the soundboard screen, answering the soundboard's actions.
 */
public class SoundboardService extends AudioService {

    /**
     * Public so that intents can be built from the constants directly. Each getter returns exactly
     * one of them, pairing the constants and getters one to one.
     */
    public static final String ACTION_PLAY = "com.cyrevik.chakhssyat_3ibar.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.cyrevik.chakhssyat_3ibar.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.cyrevik.chakhssyat_3ibar.soundboard.action.STOP";
    public static final String ACTION_NEXT = "com.cyrevik.chakhssyat_3ibar.soundboard.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.cyrevik.chakhssyat_3ibar.soundboard.action.PREVIOUS";

    @Override
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    @Override
    public String getActionPause() {
        return ACTION_PAUSE;
    }

    @Override
    public String getActionStop() {
        return ACTION_STOP;
    }

    @Override
    public String getActionNext() {
        return ACTION_NEXT;
    }

    @Override
    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }
}
