/*
 * Shows recorded audio clips in a list, one clip per row, and plays a clip when its row is tapped.
 * A tap starts the player from MediaPlayUtil.getInstance() on the item's path, swaps the still
 * voice icon for an animated one, and posts a Runnable on the adapter's Handler that counts the
 * shown length down once a second. A second tap stops playback and restores the row. The playing
 * flag, remaining time and current animation are adapter fields rather than per-row state, so all
 * rows share one playback state. The untyped base-class hooks cast and forward to the typed holder
 * and bind methods.
 */
package com.example.record.b;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.record.beans.AudioBean;
import com.example.record.utils.AudioOSSUtils;
import com.example.record.utils.MediaPlayUtil;
import com.example.record.utils.TimeParser;
import com.fenvatec.yixuedabian.Activity.R;

import java.util.List;

public class AudioListAdapter extends BaseRecordAdapter {
    private MediaPlayUtil mediaPlayer;
    /**
     * Shared by every row; true from a start tap until a stop tap, or until the countdown goes
     * below zero.
     */
    private boolean playing = false;
    /**
     * Reset to the tapped item's length on each tap and reduced by 1000 on each one-second tick.
     */
    private long remainingTime;
    private AnimationDrawable voiceAnimation;
    /**
     * Used only to post and remove the countdown Runnable; its message handling adds nothing to
     * the default.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private AudioOSSUtils ossUtils;

    public AudioListAdapter(Context context, @LayoutRes int layoutId, List items) {
        super(context, layoutId, items);
        mediaPlayer = MediaPlayUtil.getInstance();
        ossUtils = new AudioOSSUtils(context);
    }

    protected AudioViewHolder createAudioViewHolder(ViewGroup parent, View view) {
        return new AudioViewHolder(view);
    }

    /**
     * Halts the shared player only if it reports playing; the playing flag, pending ticks and row
     * views are not touched here.
     */
    public void stopPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    protected void bindViewHolder(final AudioViewHolder holder, final AudioBean item, int position) {
        // Counts the shown remaining time down once a second while playing
        final Runnable updateTimer = new Runnable() {
            public void run() {
                if (playing) {
                    // Worked example: a length of 3000 shows 2000, 1000, 0 and then -1000 on four
                    // ticks. On the fourth tick the row is reset and playing is cleared, and the
                    // tick already posted above then takes the else branch once and stops
                    // reposting.
                    remainingTime -= 1000;
                    holder.lengthText.setText(TimeParser.formatDuration(remainingTime));
                    handler.postDelayed(this, 1000);

                    if (remainingTime < 0) {
                        playing = false;
                        holder.lengthText.setText(item.getAudioLenInList());
                        voiceAnimation.stop();
                        holder.voiceIcon.setVisibility(View.VISIBLE);
                        holder.voiceAnimView.setVisibility(View.GONE);
                    }
                } else {
                    voiceAnimation.stop();
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                    holder.voiceAnimView.setVisibility(View.GONE);
                    holder.lengthText.setText(item.getAudioLenInList());
                }
            }
        };

        holder.recordedLayout.setVisibility(View.VISIBLE);
        holder.voiceIcon.setBackgroundResource(R.drawable.voice);
        holder.lengthText.setText(item.getAudioLenInList());
        holder.recordedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the branch, so a stop tap also reloads it; the start branch relies on
                // it holding this item's length.
                remainingTime = item.getLength();
                if (!playing) {
                    playing = true;
                    // The view's background must be an AnimationDrawable or this cast throws; the
                    // reference is kept for the timer and the stop branch.
                    voiceAnimation = (AnimationDrawable) holder.voiceAnimView.getBackground();
                    holder.voiceAnimView.setVisibility(View.VISIBLE);
                    holder.voiceIcon.setVisibility(View.GONE);
                    voiceAnimation.start();

                    // play() stops whatever the shared player still plays first.
                    mediaPlayer.play(item.getPath());
                    // The first tick comes a full second after playback starts.
                    handler.postDelayed(updateTimer, 1000);
                } else {
                    playing = false;
                    voiceAnimation.stop();
                    holder.voiceIcon.setVisibility(View.VISIBLE);
                    holder.voiceAnimView.setVisibility(View.GONE);
                    mediaPlayer.stop();
                    holder.lengthText.setText(item.getAudioLenInList());
                    // Drops the pending tick, so a quick restart runs one countdown, then runs the
                    // timer once with playing false so the row is reset right away.
                    handler.removeCallbacks(updateTimer);
                    handler.post(updateTimer);
                }
            }
        });
    }

    /**
     * Bridges the raw base-class hook to the typed method; the list must hold only AudioBean items
     * or the cast throws.
     */
    @Override
    protected void bindViewHolder(ViewHolder holder, Object item, int position) {
        bindViewHolder((AudioViewHolder) holder, (AudioBean) item, position);
    }

    /**
     * Called on every getView, so a new holder is built even for a recycled row.
     */
    @Override
    protected ViewHolder createViewHolder(ViewGroup parent, View itemView) {
        return createAudioViewHolder(parent, itemView);
    }

    /**
     * Looks up the row's four child views once per holder; the row layout must contain all four
     * ids.
     */
    public class AudioViewHolder extends ViewHolder {
        private LinearLayout recordedLayout;
        private TextView lengthText;
        private ImageView voiceAnimView;
        private ImageView voiceIcon;

        public AudioViewHolder(View itemView) {
            super(itemView);
            voiceAnimView = (ImageView) itemView.findViewById(R.id.iv_voice_anim);
            recordedLayout = (LinearLayout) itemView.findViewById(R.id.layout_recorded);
            lengthText = (TextView) itemView.findViewById(R.id.tv_recorded_voice_length);
            voiceIcon = (ImageView) itemView.findViewById(R.id.iv_voice);
        }
    }
}
