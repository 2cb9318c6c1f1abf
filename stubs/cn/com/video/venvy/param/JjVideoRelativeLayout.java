/* Stand-in for the venvy SDK's player layout: brings the given popup layout to the front. */
package cn.com.video.venvy.param;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class JjVideoRelativeLayout extends RelativeLayout {
    public JjVideoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJjToFront(View popups) {
        popups.bringToFront();
    }
}
