/*
 * Adapts one day's reminders in NotifyDay to a ListView. Each row shows the time, greyed once it
 * has passed on that date, plus sms and call icons, a repeat icon, a text bubble and a voice
 * bubble sized by length. Tapping the voice bubble plays the recording through playVoice. Tapping
 * the content or more area opens NewActivity to edit that reminder. Row views are recycled through
 * a ViewHolder tag, so every visibility, colour and background is set on both branches for each
 * bind.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.utils.Tip;

import java.text.SimpleDateFormat;

public class NotifyAdapter extends BaseAdapter {
    /**
     * Request code passed to NewActivity when a reminder is opened for editing.
     */
    private static int EDIT_CODE = 12313;
    private NotifyDay mNotifyDay;
    private Activity mContext;

    public NotifyAdapter(NotifyDay data, Activity context) {
        this.mNotifyDay = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // The row count is read directly from notifyList; row data is read from that list by
        // position in getView.
        return mNotifyDay.notifyList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflate and look up the child views only for a new row; recycled rows get their cached
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_notify_item, parent, false);
            viewHolder = new NotifyAdapter.ViewHolder();
            viewHolder.time = convertView.findViewById(R.id.time_str);
            viewHolder.contentWrap = convertView.findViewById(R.id.content_wrap);
            viewHolder.moreWrap = convertView.findViewById(R.id.more_wrap);
            viewHolder.voiceWrap = convertView.findViewById(R.id.voice_wrap);
            viewHolder.voiceLength = convertView.findViewById(R.id.voice_length);
            viewHolder.message = convertView.findViewById(R.id.message);
            viewHolder.tel = convertView.findViewById(R.id.tel_icon);
            viewHolder.sms = convertView.findViewById(R.id.sms_icon);
            viewHolder.loop = convertView.findViewById(R.id.loop_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NotifyAdapter.ViewHolder) convertView.getTag();
        }
        NotifyDay.Notify notify = mNotifyDay.notifyList.get(position);
        try {
            // Joins the day's date with the reminder time and appends seconds. For example,
            // noticeTime "08:30" gives "<date> 08:30:00", parsed as yyyy-MM-dd HH:mm:ss. If the
            // parse fails, the exception is swallowed and the colour is left unchanged.
            String todayDate = mNotifyDay.date + " " + notify.noticeTime + ":00";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long timestamp = format.parse(todayDate).getTime();
            long now = System.currentTimeMillis();
            if (now > timestamp) {
                viewHolder.time.setTextColor(Color.parseColor("#CCCCCC"));
            } else {
                viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.color_333));
            }
        } catch (Exception e) {
        }
        // Both icons are hidden first because the view may be recycled. A receiver of 1 then shows
        // sms and 2 shows tel; other values are ignored.
        viewHolder.sms.setVisibility(View.GONE);
        viewHolder.tel.setVisibility(View.GONE);

        if (notify.receivers != null) {
            for (int receiver : notify.receivers) {
                if (receiver == 1) {
                    viewHolder.sms.setVisibility(View.VISIBLE);
                }
                if (receiver == 2) {
                    viewHolder.tel.setVisibility(View.VISIBLE);
                }
            }
        }
        // A noticeDateType above 1 shows the repeat icon. INVISIBLE keeps the icon's space, so the
        // row layout does not shift.
        if (notify.noticeDateType > 1) {
            viewHolder.loop.setVisibility(View.VISIBLE);
        } else {
            viewHolder.loop.setVisibility(View.INVISIBLE);
        }
        viewHolder.time.setText(notify.noticeTime);
        if (TextUtils.isEmpty(notify.message)) {
            viewHolder.message.setVisibility(View.GONE);
        } else {
            viewHolder.message.setVisibility(View.VISIBLE);
            viewHolder.message.setText(notify.message);
        }
        // The length is shown with a trailing apostrophe, for example 3 becomes "3'".
        viewHolder.voiceLength.setText(notify.voiceLength + "'");
        if (notify.voiceLength > 0) {
            viewHolder.voiceWrap.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = viewHolder.voiceWrap.getLayoutParams();
            // The width grows 50 per unit from a base of 100 and is capped at 500. For example, 3
            // gives 250, 8 gives 500, and 10 gives 600, which is capped to 500. The height is kept
            // from the existing layout params.
            int length = 100 + notify.voiceLength * 50;
            if (length > 500) {
                length = 500;
            }
            viewHolder.voiceWrap.setLayoutParams(new LinearLayout.LayoutParams(length, layoutParams.height));
        } else {
            viewHolder.voiceWrap.setVisibility(View.GONE);
        }
        Drawable voiceBackground;
        // A level above 0 gives both the message and the voice bubble the important style with
        // white text; otherwise they get the normal styles. voiceBackground is captured so
        // playVoice can restore it after playback.
        if (notify.level > 0) {
            voiceBackground = mContext.getResources().getDrawable(R.drawable.message_important);
            viewHolder.message.setBackground(mContext.getResources().getDrawable(R.drawable.message_important));
            viewHolder.message.setTextColor(mContext.getResources().getColor(R.color.color_white));
        } else {
            viewHolder.message.setBackground(mContext.getResources().getDrawable(R.drawable.message_style));
            viewHolder.message.setTextColor(mContext.getResources().getColor(R.color.color_333));
            voiceBackground = mContext.getResources().getDrawable(R.drawable.message_voice);
        }
        viewHolder.voiceWrap.setBackground(voiceBackground);
        viewHolder.voiceWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVoice(notify.voice, viewHolder.voiceWrap, voiceBackground);
            }
        });
        viewHolder.contentWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The content and more areas open the same edit screen with this day and reminder.
                NewActivity.startActivity(mContext, mNotifyDay, notify, NotifyAdapter.EDIT_CODE);
            }
        });
        viewHolder.moreWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewActivity.startActivity(mContext, mNotifyDay, notify, NotifyAdapter.EDIT_CODE);
            }
        });
        return convertView;
    }

    /**
     * Shows the playing background while the voice plays. On completion the player is released and
     * the level drawable is put back. Any exception is logged and shown as a tip, and the player is
     * released.
     */
    private void playVoice(String voicePath, LinearLayout voiceWrap, Drawable voiceBackground) {
        // A new player is created on each tap and belongs to this call; it is released on
        // completion or in the catch.
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            voiceWrap.setBackground(mContext.getResources().getDrawable(R.drawable.message_voice_play));
            mPlayer.setDataSource(voicePath);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    voiceWrap.setBackground(voiceBackground);
                }
            });
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                }
            });

        } catch (Exception e) {
            mPlayer.release();
            Log.e("XXX", "播放失败:" + e.getMessage());
            Tip.show("播放失败");
        }
    }


    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    static class ViewHolder {
        LinearLayout contentWrap;
        FrameLayout moreWrap;
        TextView time;
        LinearLayout voiceWrap;
        TextView voiceLength;
        TextView message;
        ImageView tel;
        ImageView sms;
        ImageView loop;
    }

}
