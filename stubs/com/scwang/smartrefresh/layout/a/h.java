/* Stand-in for SmartRefreshLayout's refresh layout interface, as the app's listeners receive it. */
package com.scwang.smartrefresh.layout.a;

public interface h {
    void l(int delayed);

    void k(int delayed);
}
