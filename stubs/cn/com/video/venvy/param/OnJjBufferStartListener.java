/* Stand-in for the venvy SDK's buffering start listener. */
package cn.com.video.venvy.param;

public interface OnJjBufferStartListener {
    void onJjBufferStartListener(int percent);
}
