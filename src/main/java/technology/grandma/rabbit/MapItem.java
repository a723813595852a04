package technology.grandma.rabbit;

import d.a.a.b.c_2;

/**
 * An item placed on the map at a position, with a size and an anchor.
 * */

interface MapItem {
    c_2 b();
    float d();
    float g();
    String c();
    String getTitle();
    int a();
    int f();
    boolean h();
    void e(d.a.a.b.g position);
 }
