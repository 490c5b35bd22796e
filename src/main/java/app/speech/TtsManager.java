/*
 * Speaks trip announcements through the Android TextToSpeech engine, which getTts creates lazily
 * and keeps until shutdown. When a cache temp file exists, each text is synthesized into that file
 * and played on the alarm stream by a MediaPlayer; otherwise the engine speaks it directly. The
 * public announce methods build text from string resources and a Fare, chain the steps through
 * Promise, and return a Promise<Boolean> telling whether the text was spoken. A successful trip
 * start or resume launches a worker thread that waits timeoutMs, then announces the fare from a
 * FareSource, and repeats until stopTripAnnouncements clears tripInProgress. The speaking flag
 * lets an interrupting request block later non-interrupting ones, and tempFile's monitor
 * serializes use of the one synthesis file.
 */
package app.speech;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.cyridor.dispatch.x.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class TtsManager {
    private final Context context;
    private final Locale locale;
    private final String driverName;
    private final String vehicleId;
    private final Currency currency;
    /**
     * Interval between periodic fare announcements, used as the worker's wait timeout; a value of
     * 0 makes Object.wait block until notified, so no periodic announcement fires.
     */
    private final long timeoutMs;
    /**
     * Serves both as the trip flag and as the monitor for the worker's timed wait and for the
     * wake-up in stopTripAnnouncements.
     */
    private final AtomicBoolean tripInProgress = new AtomicBoolean(false);
    /**
     * Set to true only by an interrupting request while it synthesizes or plays, which makes later
     * non-interrupting requests get refused. Its monitor also guards player and pendingPlayback.
     */
    private final AtomicBoolean speaking = new AtomicBoolean(false);
    /**
     * The only synthesis target, shared by every request; it is null when creation failed, and
     * speakInternal then speaks through the engine directly.
     */
    private final File tempFile;
    private volatile Thread worker;
    /**
     * Starts true. getTts with allowDisabled false clears it, while shutdown and announceDisabled
     * set it; isRunning reports its negation.
     */
    private volatile boolean stopped = true;
    private volatile TextToSpeech tts;
    private MediaPlayer player;
    /**
     * Promise of the playback that owns player. It resolves false when a newer playback replaces
     * it, or with finishPlayback's result.
     */
    private Promise<Boolean> pendingPlayback;

    public TtsManager(Context context, Locale locale, String driverName, String vehicleId, Currency currency, long triggerTime) {
        this.context = context;
        this.locale = locale;
        this.driverName = driverName;
        this.vehicleId = vehicleId;
        this.currency = currency;
        this.timeoutMs = triggerTime;
        // A failure in createTempFile leaves the field null, which switches speech to direct
        // engine output instead of file playback.
        File tempFile = null;
        try {
            tempFile = File.createTempFile("synth", ".raw", context.getCacheDir());
            tempFile.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.tempFile = tempFile;
    }

    private void startTripAnnouncements(final FareSource source) {
        // The check and the set happen under one monitor, so two concurrent starts cannot both
        // create a worker; the second one only logs a warning.
        synchronized (tripInProgress) {
            if (tripInProgress.get()) {
                Logger.getLogger("TTSManager").warning("Attempt to start a trip, but a trip is already in progress");
                return;
            }
            tripInProgress.set(true);
        }

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    synchronized (tripInProgress) {
                        try {
                            // Wakes after timeoutMs or when stopTripAnnouncements notifies; either
                            // way the flag check below decides whether to continue. An interrupt
                            // ends the worker.
                            tripInProgress.wait(timeoutMs);
                        } catch (InterruptedException ignored) {
                            return;
                        }

                        if (!tripInProgress.get()) {
                            return;
                        }
                    }
                    // The fare is fetched and spoken outside the monitor, so stopTripAnnouncements
                    // can take the lock and clear the flag while an announcement is being queued.
                    Fare fare = source.getFare();
                    if (fare != null) {
                        announceTripFare(fare);
                    }
                }
            }
        });
        worker.setName("TTSManager");
        worker.start();
    }

    private void stopTripAnnouncements() {
        // Acts only when a live worker exists. Clearing the flag and notifying under the monitor
        // ensures the worker sees the change when it next checks, instead of after a full
        // timeoutMs.
        if (worker != null && worker.isAlive()) {
            synchronized (tripInProgress) {
                tripInProgress.set(false);
                tripInProgress.notifyAll();
            }
            try {
                // Blocks until the worker has left its loop, so no announcement from the old trip
                // is queued after this returns.
                worker.join();
            } catch (InterruptedException ignored) {}
            worker = null;
        }
    }

    private Promise<File> synthesizeToFile(final String text, final String utteranceId, final boolean interrupt, final boolean allowDisabled) {
        // Chains on the engine promise. The returned promise fails when the engine is unavailable,
        // or when a non-interrupting request meets an active interrupting one.
        return getTts(allowDisabled).then(new Promise.Continuation<TextToSpeech, Promise<File>>() {
            @Override
            public Optional<Promise<File>> apply(boolean result, TextToSpeech value) {
                if (result && value != null) {
                    final Promise<File> result1 = new Promise<>();
                    synchronized (speaking) {
                        if (speaking.get() && !interrupt) {
                            return (Optional) Optional.empty();
                        } else {
                            // An interrupting request sets speaking to true and a non-interrupting
                            // one clears it, so only interrupting requests block later ones.
                            speaking.set(interrupt);
                        }
                    }
                    synchronized (tempFile) {
                        TextToSpeech tts = value;
                        // Stops any current utterance before the listener is replaced, because the
                        // engine holds a single progress listener for all utterances.
                        tts.stop();
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId_) {
                                synchronized (speaking) {
                                    speaking.set(false);
                                }
                                // Any finished utterance clears speaking, but only the one whose
                                // id matches completes result1 with the temp file.
                                if (utteranceId_.equals(utteranceId)) {
                                    result1.succeed(tempFile);
                                }
                            }

                            @Override
                            public void onError(String utteranceId_) {
                                synchronized (speaking) {
                                    speaking.set(false);
                                }
                                if (utteranceId_.equals(utteranceId)) {
                                    result1.fail();
                                }
                            }

                            @Override
                            public void onStop(String utteranceId_, boolean interrupt) {
                                super.onStop(utteranceId_, interrupt);
                                // A stopped utterance with the matching id fails the synthesis
                                // promise, so the chained playback resolves false.
                                if (utteranceId_.equals(utteranceId)) {
                                    result1.fail();
                                }
                            }
                        });
                        // Synthesis uses the first locale of the device configuration rather than
                        // the manager's locale field; Android N and later expose a locale list.
                        Locale locale;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locale = context.getResources().getConfiguration().getLocales().get(0);
                        } else {
                            locale = context.getResources().getConfiguration().locale;
                        }
                        tts.setLanguage(locale);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Lollipop and later take a File, a Bundle and the id; older releases
                            // take a path and pass the utterance id through the params map.
                            tts.synthesizeToFile(text, new Bundle(), tempFile, utteranceId);
                        } else {
                            @SuppressWarnings("deprecation") HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                            tts.synthesizeToFile(text, params, tempFile.getAbsolutePath());
                        }
                    }
                    return Optional.of(result1);
                }
                return (Optional) Optional.empty();
            }
        });
    }

    private MediaPlayer preparePlayer(boolean interrupt, Promise<Boolean> result) {
        // A non-interrupting request arriving while an interrupting one is active is refused: its
        // promise resolves false and no player is made. Otherwise the old player is torn down and
        // its pending promise resolves false before a new player takes over.
        synchronized (speaking) {
            if (speaking.get() && !interrupt) {
                result.succeed(false);
                return null;
            }
            speaking.set(interrupt);

            if (player != null) {
                try {
                    player.stop();
                } catch (IllegalStateException ignored) {
                }
                try {
                    player.release();
                } catch (IllegalStateException ignored) {
                }
                if (pendingPlayback != null && pendingPlayback.isPending()) {
                    pendingPlayback.succeed(false);
                }
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            pendingPlayback = result;
            return player;
        }
    }

    /**
     * Returns the current millisecond time as a decimal string; engine callbacks compare against
     * it to find their own request.
     */
    private static synchronized String newUtteranceId() {
        return Long.toString(System.currentTimeMillis());
    }

    private Promise<Boolean> playFile(final String text, final String utteranceId, final boolean interrupt, final boolean allowDisabled) {
        // Runs after synthesis; a failed synthesis resolves the returned promise false instead of
        // failing it.
        return synthesizeToFile(text, utteranceId, interrupt, allowDisabled).then(new Promise.Continuation<File, Promise<Boolean>>() {
            public Optional<Promise<Boolean>> apply(boolean result, final File value) {
                final Promise<Boolean> result1 = new Promise<>();

                if (result) {
                    final MediaPlayer player = preparePlayer(interrupt, result1);
                    // A null player means preparePlayer has already resolved result1 false.
                    if (player == null) {
                        return Optional.of(result1);
                    }

                    // Holding tempFile's monitor keeps a new synthesis from rewriting the file
                    // while the player opens and prepares it.
                    synchronized (tempFile) {
                        try {
                            player.setDataSource(context, Uri.fromFile(value));
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    // Completion tears down the player and resolves
                                    // pendingPlayback true through finishPlayback.
                                    finishPlayback(true);
                                }
                            });
                            player.prepare();
                            player.start();
                        } catch (IOException e) {
                            synchronized (speaking) {
                                // A newer request has already released this player and resolved
                                // result1.
                                if (TtsManager.this.player == player) {
                                    finishPlayback(false);
                                }
                            }
                        }
                    }
                } else {
                    result1.succeed(false);
                }

                return Optional.of(result1);
            }
        });
    }

    private void finishPlayback(boolean result) {
        // Clears speaking and tears down the current player. IllegalStateException from stop or
        // release is ignored, so the pending promise is still resolved.
        synchronized (speaking) {
            speaking.set(false);
            if (player != null) {
                try {
                    player.stop();
                } catch (IllegalStateException ignored) {
                }
                try {
                    player.release();
                } catch (IllegalStateException ignored) {
                }
            }
            // Only a pending promise is completed, which avoids the exception a second completion
            // would throw when playback was already resolved elsewhere.
            if (pendingPlayback != null && pendingPlayback.isPending()) {
                pendingPlayback.succeed(result);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private Promise<Boolean> speak(String text, boolean flush, String utteranceId) {
        return speakQueued(text, flush, utteranceId, false);
    }

    @SuppressWarnings("SameParameterValue")
    private Promise<Boolean> speakQueued(String text, boolean flush, String utteranceId, boolean interrupt) {
        return speakInternal(text, flush, utteranceId, interrupt, false);
    }

    @SuppressWarnings("deprecation")
    private Promise<Boolean> speakInternal(final String text, final boolean flush, final String utteranceId, final boolean interrupt, final boolean allowDisabled) {
        // When tempFile exists, the engine promise only gates the request and the text goes
        // through playFile, where flush plays no part.
        return getTts(allowDisabled).then(new Promise.Continuation<TextToSpeech, Promise<Boolean>>() {
            public Optional<Promise<Boolean>> apply(boolean result, TextToSpeech value) {
                if (result) {
                    if (tempFile != null) {
                        return Optional.of(playFile(text, utteranceId, interrupt, allowDisabled));
                    }

                    final Promise<Boolean> spoken = new Promise<>();
                    // Only the allowDisabled path waits for the engine to finish this utterance;
                    // otherwise spoken resolves true as soon as the text is queued.
                    if (allowDisabled) {
                        // Resolves only when the engine has finished this utterance.
                        value.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId_) {
                            }

                            @Override
                            public void onDone(String utteranceId_) {
                                if (utteranceId_.equals(utteranceId) && spoken.isPending()) {
                                    spoken.succeed(true);
                                }
                            }

                            @Override
                            public void onError(String utteranceId_) {
                                if (utteranceId_.equals(utteranceId) && spoken.isPending()) {
                                    spoken.succeed(false);
                                }
                            }

                            @Override
                            public void onStop(String utteranceId_, boolean interrupted) {
                                super.onStop(utteranceId_, interrupted);
                                if (utteranceId_.equals(utteranceId) && spoken.isPending()) {
                                    spoken.succeed(false);
                                }
                            }
                        });
                    } else {
                        spoken.succeed(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        value.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, utteranceId);
                    } else {
                        HashMap<String, String> params = new HashMap<>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        value.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
                    }
                    return Optional.of(spoken);
                }

                // An unavailable engine yields a promise that has already succeeded with false, so
                // the caller sees false rather than a failure.
                return Optional.of(new Promise<>(false));
            }
        });
    }

    public void shutdown() {
        stopped = true;
        // Joined outside the manager lock, since the worker may be waiting for it in getTts.
        stopTripAnnouncements();
        // Under the manager lock, finishPlayback takes speaking's monitor. Clearing tts makes the
        // next getTts build a fresh engine.
        synchronized (this) {
            finishPlayback(false);
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * Returns a promise that resolves to an initialized TTS object, creating the TTS if none exists yet.
     * @param allowDisabled When false, the manager is marked as running again
     * @return A promise resolving to a TextToSpeech object in case of success, or failing if initialization failed
     */
    public synchronized Promise<TextToSpeech> getTts(final boolean allowDisabled) {
        if (!allowDisabled) {
            stopped = false;
        }

        if (tts != null) {
            // The existing engine is returned as an already succeeded promise, without waiting on
            // its initialization callback.
            return new Promise<>(tts);
        } else {
            final Promise<TextToSpeech> ready = new Promise<>();
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // isLanguageAvailable returns a negative code for missing or unsupported
                        // locales, so only an available locale is applied.
                        if (tts.isLanguageAvailable(locale) >= 0) {
                            tts.setLanguage(locale);
                        }
                        ready.succeed(tts);
                    } else {
                        ready.fail();
                    }
                }
            });
            // 0.7 is slower than the normal rate of 1.0; this rate holds for every utterance from
            // this engine.
            tts.setSpeechRate((float) 0.7);
            if (tts.isLanguageAvailable(locale) >= 0) {
                tts.setLanguage(locale);
            }
            return ready;
        }
    }

    public boolean isRunning() {
        return !stopped;
    }

    public Promise<Boolean> announceDisabled() {
        // The manager is marked stopped before speaking. allowDisabled true keeps getTts from
        // clearing that flag, and the engine is shut down only if the notice resolves true.
        stopped = true;
        return speakInternal(context.getString(R.string.tts_disable), true, newUtteranceId(), true, true).onSuccess(new Promise.ValueCallback<Boolean>() {
            public void accept(Boolean value) {
                if (value) {
                    shutdown();
                }
            }
        });
    }

    public Promise<Boolean> announceTripFare(Fare fare) {
        // Non-interrupting and queued; toBoolean reports whether the speech promise succeeded, not
        // the Boolean it carried.
        return speak(String.format(context.getString(R.string.tts_trip_fare), fare.format(currency, context)), false, newUtteranceId()).toBoolean();
    }

    public Promise<Boolean> resumeTrip(final FareSource fareSource) {
        // Interrupting and flushing. The periodic worker starts only when the re-enable notice
        // resolves true.
        return speakQueued(context.getString(R.string.tts_reenable), true, newUtteranceId(), true).onSuccess(new Promise.ValueCallback<Boolean>() {
            public void accept(Boolean value) {
                if (value) {
                    startTripAnnouncements(fareSource);
                }
            }
        });
    }

    public Promise<Boolean> announceTripEnd(Fare fare) {
        // Passes fare, driver name and vehicle id as format arguments in that order; this call
        // does not stop the periodic worker.
        return speakQueued(
                String.format(
                    context.getString(R.string.tts_trip_end),
                    fare.format(currency, context),
                    driverName,
                    vehicleId
                ),
                true,
                newUtteranceId(),
                true
        );
    }

    public Promise<Boolean> announceTripStart(Fare fare, final FareSource fareSource) {
        // Passes driver name, vehicle id and fare in that order; this differs from the order
        // announceTripEnd uses.
        return speakQueued(
                String.format(
                    context.getString(R.string.tts_trip_start),
                    driverName,
                    vehicleId,
                    fare.format(currency, context)
                ),
                true,
                newUtteranceId(),
                true
        ).onSuccess(new Promise.ValueCallback<Boolean>() {
            public void accept(Boolean value) {
                // If a trip is already running, startTripAnnouncements only logs a warning and the
                // existing worker continues.
                if (value) {
                    startTripAnnouncements(fareSource);
                }
            }
        });
    }
}
