// Plain stand-in for the push service's SDK, which can't be had here; written from g.java's calls.
package com.igexin.b.a.b.a.a.a;

import com.igexin.b.a.b.a.a.k;
import com.igexin.b.a.b.e;

/** What a connection's reader reports: a received frame, a finished read, or a read error. */
public interface c {
    void a(k frame);

    void a(e result);

    void a(Exception e);
}
