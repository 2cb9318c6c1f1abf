/* Stand-in for the venvy SDK's buffering end listener. */
package cn.com.video.venvy.param;

public interface OnJjBufferCompleteListener {
    void onJjBufferCompleteListener(int percent);
}
