/* Stand-in for the venvy SDK's outside-link ad listener. */
package cn.com.video.venvy.param;

public interface OnJjOutsideLinkClickListener {
    void onJjOutsideLinkClose();

    void onJjOutsideLinkClick(String url);
}
