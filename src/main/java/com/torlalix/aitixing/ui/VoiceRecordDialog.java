/*
 * Records a voice clip while the user holds a circular progress bar, for at most 20 seconds, and
 * hands the file and its duration to the host activity. A finger-down starts a linear countdown
 * animator and then the MediaRecorder. A finger-up, or the countdown reaching its end, calls
 * finishRecord, which stops the recorder and reads the clip's length with a MediaPlayer. The
 * fields animator, mediaRecorder and audioFile are shared by these steps and cleared once used, so
 * a second finish finds nothing to hand on.
 */
package com.torlalix.aitixing.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.utils.Tip;

import java.io.File;
import java.io.IOException;

public class VoiceRecordDialog extends Dialog {

    public static String TAG = "XXX";
    
    private NewActivity activity;
    /**
     * Progress units at 100 ms each: 200 units make 20000 ms, the 20 second limit.
     */
    int maxProgress = 200;
    private String title;

    public VoiceRecordDialog(final NewActivity activity, String title) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;

        LayoutInflater factory = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View parentView = factory.inflate(R.layout.dialog_voice_record, null);
        addContentView(parentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ((TextView)parentView.findViewById(R.id.title)).setText(title);

        mLineProgressBar = findViewById(R.id.line_progress);
        mLineProgressBar.setMax(maxProgress);
        mLineProgressBar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
            @Override
            public CharSequence format(int progress, int max) {
                // Whole seconds left, with the fraction dropped: progress 0 reads (200 - 0) / 10 =
                // "20s", progress 195 reads 5 / 10 = "0s".
                return (maxProgress - progress) / 10 + "s";
            }
        });
        mLineProgressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for the down event keeps the up event coming to this listener;
                // other actions, such as a move, are passed on.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        simulateProgress();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(animator != null) {
                            animator.cancel();
                        }
                        finishRecord();
                        return true;
                }
                return false;
            }
        });
    }

    private CircleProgressBar mLineProgressBar;
    ValueAnimator animator;

    MediaRecorder mediaRecorder;

    File audioFile;
    private void simulateProgress() {
        animator = ValueAnimator.ofInt(0, maxProgress);
        // An identity interpolator makes the value grow evenly with time, so each unit stands for
        // the same 100 ms and the seconds label stays right.
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int progress = (int) valueAnimator.getAnimatedValue();
                // Frames may skip values, so 199 or more already counts as the end: the bar is
                // filled to 200 and the recording finished without waiting for the finger-up.
                if(progress >= maxProgress - 1) {
                    animator.cancel();
                    mLineProgressBar.setProgress(maxProgress);
                    finishRecord();
                    return ;
                }
                // Shown one unit ahead of the animated value, so the bar reaches its last unit
                // together with the end check above.
                mLineProgressBar.setProgress(progress+1);
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(maxProgress * 100);
        animator.start();
        // The countdown starts before the recorder does. If recorder setup throws, the countdown
        // is cancelled, the message is shown to the user, and the recorder is released, so the
        // finger-up finds nothing to stop or read.
        try {
            recordAudio();
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            Tip.show(e.getMessage());
            animator.cancel();
            if(mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            audioFile = null;
        }
    }

    /**
     * Stops the recorder, then opens the recorded file in a MediaPlayer to read its duration. A
     * recording is handed on once: a later finger-up, after the countdown ended it, finds none.
     */
    private void finishRecord() {
        if(mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded, as after a brief tap: there is no recording
                audioFile.delete();
                audioFile = null;
            }
            mediaRecorder.release();
            // released recorders must not be stopped again on a later finger-up
            mediaRecorder = null;
        }
        final MediaPlayer mPlayer;
        // The field is cleared before the file is read, so the listener below keeps its own
        // reference and a later call sees no recording.
        final File recorded = audioFile;
        audioFile = null;
        if(recorded != null) {
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(recorded.getAbsolutePath());
                mPlayer.prepare();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

                    @Override
                    public void onPrepared(MediaPlayer player) {
                        int duration = mPlayer.getDuration();
                        mPlayer.release();
                        activity.audioCallback(recorded.getAbsolutePath(), duration);
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "播放失败");
            }
        }
    }

    /**
     * MediaRecorder takes these calls in this order: source, output format, then encoder and
     * output file, then prepare before start. The AMR_WB audio goes to a new temp file named
     * itx_record_ with an .amr suffix.
     */
    private void recordAudio() throws IOException{
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        audioFile = File.createTempFile("itx_record_", ".amr");
        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
        mediaRecorder.prepare();
        mediaRecorder.start();
    }
}
