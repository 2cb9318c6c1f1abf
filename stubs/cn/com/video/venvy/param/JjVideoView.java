/*
 * Stand-in for the venvy video SDK's player view (the SDK is not served by any registry), written
 * from this app's calls: plays a path on android.widget.VideoView and reports open start, open
 * success and buffering to the listeners; shows the buffering view while buffering. The SDK's
 * service settings (app key, page name, codec, exit time, type) are accepted and not used.
 */
package cn.com.video.venvy.param;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class JjVideoView extends VideoView {
    private View bufferingView;
    private OnJjOpenStartListener openStartListener;
    private OnJjOpenSuccessListener openSuccessListener;
    private OnJjBufferStartListener bufferStartListener;
    private OnJjBufferingUpdateListener bufferingUpdateListener;
    private OnJjBufferCompleteListener bufferCompleteListener;
    private int bufferPercentage;

    public JjVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in shows no outside-link ads, so the listener is never called. */
    public void setOnJjOutsideLinkClick(OnJjOutsideLinkClickListener listener) {
    }

    public void setMediaBufferingView(View view) {
        bufferingView = view;
    }

    public void setOnJjOpenStart(OnJjOpenStartListener listener) {
        openStartListener = listener;
    }

    public void setOnJjOpenSuccess(OnJjOpenSuccessListener listener) {
        openSuccessListener = listener;
    }

    public void setOnJjBufferStart(OnJjBufferStartListener listener) {
        bufferStartListener = listener;
    }

    public void setOnJjBufferingUpdateListener(OnJjBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnJjBufferComplete(OnJjBufferCompleteListener listener) {
        bufferCompleteListener = listener;
    }

    public void setVideoJjAppKey(String appKey) {
    }

    public void setVideoJjPageName(String pageName) {
    }

    public void setMediaCodecEnabled(boolean enabled) {
    }

    public void setVideoJjSaveExitTime(boolean save) {
    }

    public void setVideoJjType(int type) {
    }

    public void setVideoJjTitle(String title) {
        setContentDescription(title);
    }

    public void setResourceVideo(String path) {
        if (openStartListener != null) {
            openStartListener.onJjOpenStart("正在打开视频…");
        }
        setOnPreparedListener(mp -> {
            mp.setOnInfoListener(this::onInfo);
            mp.setOnBufferingUpdateListener((player, percent) -> {
                bufferPercentage = percent;
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onJjBufferingUpdate(percent);
                }
            });
            if (openSuccessListener != null) {
                openSuccessListener.onJjOpenSuccess();
            }
            start();
        });
        setVideoPath(path);
    }

    private boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setBufferingViewVisibility(VISIBLE);
            if (bufferStartListener != null) {
                bufferStartListener.onJjBufferStartListener(bufferPercentage);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setBufferingViewVisibility(GONE);
            if (bufferCompleteListener != null) {
                bufferCompleteListener.onJjBufferCompleteListener(bufferPercentage);
            }
        }
        return false;
    }

    private void setBufferingViewVisibility(int visibility) {
        if (bufferingView != null) {
            bufferingView.setVisibility(visibility);
        }
    }

    /** The percentage last reported by the player's buffering updates. */
    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }
}
