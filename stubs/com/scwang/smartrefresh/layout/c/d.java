/* Stand-in for SmartRefreshLayout's refresh listener. */
package com.scwang.smartrefresh.layout.c;

import com.scwang.smartrefresh.layout.a.h;

public interface d {
    void a_(h refreshlayout);
}
