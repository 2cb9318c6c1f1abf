/* Stand-in for the youth Banner's click listener: receives the index of the image shown. */
package com.youth.banner.a;

public interface b {
    void a(int position);
}
