/*
 * Constant strings for media playback messages: MEDIA_STATUS names the intent extra, and the other
 * constants are the values it can carry. PlayerControl's receiver switches on the PLAY, RESUME,
 * PAUSE, UPDATE and STOP values.
 */
package com.jalrerix.shiavoice.constant;

public interface MediaStatus {
	public static final String MEDIA_NEW_AUDIO = "com.jalrerix.shiavoice.constant.media.newaudio";
	public static final String MEDIA_PLAY = "com.jalrerix.shiavoice.constant.media.play";
	public static final String MEDIA_PAUSE = "com.jalrerix.shiavoice.constant.media.pause";
	public static final String MEDIA_STOP = "com.jalrerix.shiavoice.constant.media.stop";
    public static final String MEDIA_RESUME = "com.jalrerix.shiavoice.constant.media.resume";
    public static final String MEDIA_PREV = "com.jalrerix.shiavoice.constant.media.previous";
    public static final String MEDIA_NEXT = "com.jalrerix.shiavoice.constant.media.next";
    public static final String MEDIA_SEEK = "com.jalrerix.shiavoice.constant.media.seek";

    /**
     * Key of the extra that carries one of the status strings; a receiver reads it first to choose
     * how to handle the intent.
     */
    public static final String MEDIA_STATUS = "com.jalrerix.shiavoice.constant.media.status";

    /**
     * Status for progress reports, whose intents also carry position, duration and
     * buffered-percent extras.
     */
    public static final String MEDIA_UPDATE = "com.jalrerix.shiavoice.constant.media.update";
}
