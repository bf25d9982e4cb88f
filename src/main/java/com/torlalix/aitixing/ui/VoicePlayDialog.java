/*
 * Plays one audio file as soon as the dialog opens, with a frame animation running on the sound
 * icon. The constructor builds the view and starts the first playback. Tapping the icon restarts
 * the animation from its first frame and plays the file again through playAudio, which releases
 * any earlier player first. The retry button hands control back to the host activity and closes
 * the dialog. Every way of closing reaches onDismiss, which stops and releases the current player.
 */
package com.torlalix.aitixing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlalix.aitixing.R;
import com.torlalix.aitixing.utils.Tip;

import java.io.IOException;

public class VoicePlayDialog extends Dialog implements
        DialogInterface.OnDismissListener {

    public static String TAG = "XXX";
    
    private NewActivity activity;
    private String title;

    /**
     * The file path is kept only by the icon's click handler and the first playAudio call; a null
     * path logs an error and plays nothing.
     */
    public VoicePlayDialog(final NewActivity activity, String title, final String filePath) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;

        setOnDismissListener(this);

        LayoutInflater factory = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View parentView = factory.inflate(R.layout.dialog_voice_play, null);
        addContentView(parentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ((TextView)parentView.findViewById(R.id.title)).setText(title);

        // The activity acts first, then the dismiss stops the clip through onDismiss.
        parentView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.audioPlayCallback();
                dismiss();
            }
        });

        ImageView imageView = parentView.findViewById(R.id.sound);
        imageView.setBackgroundResource(R.drawable.sound_frame);
        // The background is read back and cast, so sound_frame must be an animation-list; anim is
        // set here, before the first playAudio, which uses it on completion and on failure.
        anim=(AnimationDrawable)imageView.getBackground();
        anim.start();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(anim.isRunning()) {
                    anim.stop();
                }
                // Stopping alone leaves the current frame showing; selecting frame 0 makes each
                // replay start the animation from the beginning.
                anim.selectDrawable(0);
                anim.start();
                playAudio(filePath);
            }
        });

        playAudio(filePath);
    }

    /**
     * The one player of this dialog, replaced on each playAudio call and released on dismiss.
     */
    private MediaPlayer mPlayer;

    private void playAudio(String audioFile) {
        if(audioFile == null) {
            Log.e(TAG, "播放失败, audioFile is null");
            return;
        }
        // A clip that is still playing is stopped before a new player replaces it, so two clips
        // never sound together, and the old player, finished or not, is released.
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(audioFile);
            // When the clip ends only the animation stops; the player stays until the next play or
            // the dismiss.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(anim != null && anim.isRunning()) {
                    	anim.stop();
                    }
                }
            });
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mPlayer.start();
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "播放失败");
            // Nothing plays: the player goes, so a dismiss has none to stop, the animation stops and
            // the user is told.
            mPlayer.release();
            mPlayer = null;
            anim.stop();
            Tip.show("播放失败");
        }
    }
    private AnimationDrawable anim;

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
    }
}
