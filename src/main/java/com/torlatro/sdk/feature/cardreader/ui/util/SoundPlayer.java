/*
 * Plays a raw sound resource for a transaction outcome on one MediaPlayer that is reused across
 * calls. playSound stops and resets the player, then opens the outcome's resource and prepares it
 * asynchronously. The prepared listener starts playback. Errors from the player or from preparing
 * are logged, not thrown.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import cardreader.Sounds;
import kotlin.NoWhenBranchMatchedException;
import app.logging.Logger2;
import log.CardReaderLog;

public final class SoundPlayer {
    /**
     * Set on each playSound call. The completion listener reads it to decide whether to release
     * the player after this sound.
     */
    private boolean releaseOnCompletion = false;
    private final MediaPlayer player;

    public SoundPlayer() {
        final MediaPlayer player = new MediaPlayer();
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            CardReaderLog.getCardReader(Logger2.Companion).d("mediaplayer error: " + what + ":" + extra, null);
            return true;
        });
        // Playback begins only once asynchronous preparation finishes.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> {
            if (releaseOnCompletion) {
                mp.release();
            }
        });
        player.setLooping(false);
        player.setVolume(1.0f, 1.0f);
        this.player = player;
    }

    public void playSound(Context context, TransactionOutcome transactionOutcome, boolean releaseOnCompletion) {
        try {
            // Stopping and then resetting returns the player to its idle state, which
            // setDataSource requires, even when a sound is still playing.
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            this.releaseOnCompletion = releaseOnCompletion;
            final AssetFileDescriptor afd;
            switch (transactionOutcome) {
                case TRANSACTION_CANCELLED: {
                    afd = context.getResources().openRawResourceFd(Sounds.transactionCancelled);
                    break;
                }
                case TRANSACTION_COMPLETE: {
                    afd = context.getResources().openRawResourceFd(Sounds.transactionComplete);
                    break;
                }
                // Any outcome not listed throws. The catch below logs it, so nothing plays. A null
                // outcome also throws inside the switch and is logged the same way.
                default: throw new NoWhenBranchMatchedException();
            }

            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Preparation finishes in the background, and the prepared listener then starts
            // playback.
            player.prepareAsync();

            afd.close();
        } catch (Exception e) {
            CardReaderLog.getCardReader(Logger2.Companion).d("Error when preparing and playing sound", e);
        }
    }
}
