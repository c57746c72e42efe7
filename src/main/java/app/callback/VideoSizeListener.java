/*
 * Size-change listener that passes each new video width and height to the activity's resizeVideo.
 * Both switch branches make the same call, so index does not change the result.
 */
package app.callback;

import android.media.MediaPlayer;

import com.thinkelution.mugamstudy.MainActivity;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final int index;
    public final MainActivity activity;

    public VideoSizeListener(MainActivity mainActivity, int index) {
        this.index = index;
        this.activity = mainActivity;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        int index = this.index;
        MainActivity mainActivity = this.activity;
        switch (index) {
            case 0: {
                mainActivity.resizeVideo(width, height);
                return;
            }
            default: {
                mainActivity.resizeVideo(width, height);
                return;
            }
        }
    }
}
