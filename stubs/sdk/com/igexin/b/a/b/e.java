// Plain stand-in for the push service's SDK, which can't be had here; written from g.java's calls.
package com.igexin.b.a.b;

/** The result of one finished read; the callback only learns that the read is done. */
public class e {
}
