/* Stand-in for SmartRefreshLayout's animated DeliveryHeader: a plain view, shown while refreshing. */
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DeliveryHeader extends View {
    public DeliveryHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
