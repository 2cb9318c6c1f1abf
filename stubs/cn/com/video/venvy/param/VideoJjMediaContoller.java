/* Stand-in for the venvy SDK's player controller: the platform MediaController. */
package cn.com.video.venvy.param;

import android.content.Context;
import android.widget.MediaController;

public class VideoJjMediaContoller extends MediaController {
    public VideoJjMediaContoller(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
