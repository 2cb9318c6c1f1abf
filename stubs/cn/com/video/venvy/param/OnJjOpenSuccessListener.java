/* Stand-in for the venvy SDK's open success listener. */
package cn.com.video.venvy.param;

public interface OnJjOpenSuccessListener {
    void onJjOpenSuccess();
}
