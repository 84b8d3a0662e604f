/*
 * Forwards three callbacks to its owner d: data goes to d.access$10000, a result sends empty
 * message 3 via o, and exceptions are logged before calling b().
 */
package com.igexin.b.a.b.a.a;

import com.igexin.b.a.c.a;

class g implements com.igexin.b.a.b.a.a.a.c {
    final d a_4;

    g(d owner) {
        a_4 = owner;
    }

    @Override
    public void a(k data) {
        d.access$10000(a_4, data);
    }

    @Override
    public void a(com.igexin.b.a.b.e result) {
        a_4.o.sendEmptyMessage(3);
    }

    @Override
    public void a(Exception e) {
        a.b(d.e_3 + "|w ex = " + e.toString());
        a_4.b();
    }
}
