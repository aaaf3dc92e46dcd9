package com.cyritix.besthdcarsounds;

/**
 * The soundboard screens' playback service: AudioService under the class that the screens bind
 * with the soundboard.action.START intent. Its play, pause, stop, prev and next actions are
 * AudioService's.
 */
public class SoundboardService extends AudioService {
}
