/* Stand-in for HiPermission's callback: a() closed, b() all granted, a(p, i) denied, b(p, i) granted. */
package me.weyye.hipermission;

public interface d {
    void a();

    void b();

    void a(String permission, int position);

    void b(String permission, int position);
}
