/*
 * Plays short sound effects through one shared SoundPool and one looping music track through a
 * MediaPlayer, all behind one synchronized instance. init must run first: until it stores the
 * application context, soundsEnabled is false and every play request returns early. A sound's
 * first playSound only starts loading it and records the sample id; the load listener then plays
 * it, and later requests play the cached sample at once. Volumes are kept as 0..100 integers and
 * become 0.0..1.0 floats only when handed to the players.
 */
package com.meldelix.toybox.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;

/**
 * Sound effects and one music track. Sounds and music are named by raw resource: an id that is not
 * a raw resource of the app (such as an engine's own sound number) is ignored. Volumes run 0..100;
 * nothing plays while the "enable_sounds" config is off.
 */
public class SoundManager {

    private static final String LOG_TAG = SoundManager.class.getSimpleName();
    /**
     * Passed to SoundPool as the number of samples that may sound at the same time.
     */
    private static final int MAX_STREAMS = 4;
    /**
     * Top of the volume scale; dividing by it maps 75 to 0.75.
     */
    private static final int MAX_VOLUME = 100;

    /**
     * Built when the class loads; it holds no context until init is called.
     */
    private static final SoundManager sSingleton = new SoundManager();

    /**
     * Null before init, which makes soundsEnabled false and so silences every play call.
     */
    private Context mContext = null;
    private SoundPool mSoundPool = null;
    /** Raw resource id to loaded SoundPool sample id. */
    private final SparseIntArray mSamples = new SparseIntArray();
    /**
     * Non-null only between a successful startRegisteredMusic and the next stopMusic.
     */
    private MediaPlayer mMusicPlayer = null;
    private int mSoundVolume = MAX_VOLUME;
    private int mMusicVolume = MAX_VOLUME;

    public static SoundManager getInstance() {
        return sSingleton;
    }

    private SoundManager() {
    }

    /**
     * Repeat calls replace the context but keep the first pool and its listener, so samples
     * already loaded stay usable.
     */
    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            // Loading is asynchronous; this listener is where a first request for a sound is
            // actually heard.
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means the load succeeded; any other status plays nothing.
                    if (status == 0) {
                        playLoadedSample(sampleId);
                    }
                }
            });
        }
    }

    /** Plays a sample whose load was started by a play request, once it is ready. */
    private synchronized void playLoadedSample(int sample) {
        // Settings are read again at completion, so a sound muted while it loaded stays silent.
        if (!soundsEnabled() || mSoundVolume == 0) {
            return;
        }
        float volume = mSoundVolume / (float) MAX_VOLUME;
        mSoundPool.play(sample, volume, volume, 1, 0, 1.0f);
    }

    private boolean soundsEnabled() {
        return mContext != null && Toybox.getConfigManager().getBoolean(ToyboxConstants.CONFIG_KEY_ENABLE_SOUNDS, true);
    }

    private boolean isRawResource(int resId) {
        try {
            // getResourceTypeName throws for ids the app has no resource for; that and any type
            // other than raw both give false.
            return "raw".equals(mContext.getResources().getResourceTypeName(resId));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public synchronized void playSound(int soundId) {
        if (!soundsEnabled() || mSoundVolume == 0 || !isRawResource(soundId)) {
            return;
        }
        // 0 is the miss value, so it means this sound was never requested before.
        int sample = mSamples.get(soundId, 0);
        if (sample == 0) {
            // The first request only starts the load and returns; the load listener plays it, so
            // the first play is delayed rather than lost.
            sample = mSoundPool.load(mContext, soundId, 1);
            mSamples.put(soundId, sample);
            return;
        }
        float volume = mSoundVolume / (float) MAX_VOLUME;
        mSoundPool.play(sample, volume, volume, 1, 0, 1.0f);
    }

    /**
     * Plays the raw resource of that name (an extension is ignored), looping, in place of any
     * music playing.
     */
    public synchronized void startMusic(String music) {
        if (mContext == null || music == null) {
            return;
        }
        // Reduces a path to a bare resource name: "music/theme.ogg" becomes "theme"; a name like
        // ".ogg" keeps its leading dot because dot must be above 0.
        String name = music;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // getIdentifier gives 0 for an unknown name, which startRegisteredMusic rejects.
        startRegisteredMusic(mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName()));
    }

    public synchronized void startRegisteredMusic(int musicId) {
        if (!soundsEnabled() || musicId == 0 || !isRawResource(musicId)) {
            return;
        }
        // The current track is released before a new one is made, so at most one player exists.
        stopMusic();
        try {
            // create can return null as well as throw; both leave mMusicPlayer null and nothing
            // starts.
            mMusicPlayer = MediaPlayer.create(mContext, musicId);
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Could not play music " + musicId, e);
            mMusicPlayer = null;
        }
        if (mMusicPlayer != null) {
            mMusicPlayer.setLooping(true);
            applyMusicVolume();
            mMusicPlayer.start();
        }
    }

    public synchronized boolean isMusicPlaying() {
        return mMusicPlayer != null && mMusicPlayer.isPlaying();
    }

    public synchronized void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    public synchronized void setSoundVolume(int volume) {
        // Clamps to 0..100: 150 becomes 100, -5 becomes 0; sounds already playing keep their old
        // volume.
        mSoundVolume = Math.max(0, Math.min(MAX_VOLUME, volume));
    }

    public synchronized void setMusicVolume(int volume) {
        mMusicVolume = Math.max(0, Math.min(MAX_VOLUME, volume));
        // Unlike the sound volume, a music change reaches the running track at once.
        applyMusicVolume();
    }

    /**
     * Called only from synchronized methods, so it always runs under the instance lock.
     */
    private void applyMusicVolume() {
        if (mMusicPlayer != null) {
            float volume = mMusicVolume / (float) MAX_VOLUME;
            mMusicPlayer.setVolume(volume, volume);
        }
    }
}
