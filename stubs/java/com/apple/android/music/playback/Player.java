package com.apple.android.music.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for Apple's MusicKit in-app playback library, which no package registry serves. It
 * plays no audio: it keeps a track's position on the clock and reports the end of the track.
 * Only what MusicService calls is here.
 */
public final class Player {
  /** The device ABIs for which the library ships its native player. */
  private static final String[] NATIVE_ABIS = {"arm64-v8a", "x86_64"};

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable ended;
  private long duration, offset, startedAt;
  private boolean playing;

  /** ended runs on the main thread when a playing track reaches its end. */
  public Player(Runnable ended) {
    this.ended = () -> { offset = duration; playing = false; ended.run(); };
  }

  public static boolean supports(String[] abis) {
    for (String abi : abis) for (String supported : NATIVE_ABIS) if (supported.equals(abi)) return true;
    return false;
  }

  /** Loads a track, paused at its start. */
  public void load(String songId, long durationMs) {
    pause();
    duration = Math.max(0, durationMs);
    offset = 0;
  }

  public void play() {
    if (playing || duration == 0) return;
    if (offset >= duration) offset = 0;
    playing = true;
    startedAt = SystemClock.elapsedRealtime();
    handler.postDelayed(ended, duration - offset);
  }

  public void pause() {
    if (!playing) return;
    offset = position();
    playing = false;
    handler.removeCallbacks(ended);
  }

  public void seekTo(long ms) {
    boolean resume = playing;
    pause();
    offset = Math.max(0, Math.min(duration, ms));
    if (resume) play();
  }

  public boolean playing() { return playing; }
  public long duration() { return duration; }

  public long position() {
    return playing ? Math.min(duration, offset + SystemClock.elapsedRealtime() - startedAt) : offset;
  }

  public void release() {
    pause();
    duration = 0;
    offset = 0;
  }
}
