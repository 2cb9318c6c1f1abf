/* Stand-in for the youth Banner's click listener: receives the index of the image shown. */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
