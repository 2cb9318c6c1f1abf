/* Stand-in for the venvy SDK's open start listener: receives the text to show while opening. */
package cn.com.video.venvy.param;

public interface OnJjOpenStartListener {
    void onJjOpenStart(String progress);
}
