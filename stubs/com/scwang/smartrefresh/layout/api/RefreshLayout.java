/* Stand-in for SmartRefreshLayout's refresh layout interface, as the app's listeners receive it. */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh(int delayed);

    void finishLoadmore(int delayed);
}
