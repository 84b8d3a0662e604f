// Plain stand-in for the push service's SDK, which can't be had here; written from g.java's calls.
package com.igexin.b.a.b.a.a;

/** A frame the connection received: one message for the app. */
public class k {
    final String taskId;
    final String messageId;
    final byte[] payload;

    public k(String taskId, String messageId, byte[] payload) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.payload = payload;
    }
}
