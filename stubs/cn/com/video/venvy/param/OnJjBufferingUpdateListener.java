/* Stand-in for the venvy SDK's buffering update listener. */
package cn.com.video.venvy.param;

public interface OnJjBufferingUpdateListener {
    void onJjBufferingUpdate(int percent);
}
