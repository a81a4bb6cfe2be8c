/*
 * An InputStream whose bytes are supplied by a Core handler rather than read directly. A read call
 * publishes the caller's array, offset and length, notifies waiters, lets any attached handler
 * process the stream, then waits in one-second steps until complete clears the buffer and records
 * how many bytes arrived. Per-request state lives in the objects and values arrays passed in by
 * the creator, with values slot 46 used as the cancel flag. Streams form a singly linked chain
 * through next. After terminate, reads end with -1 if markEndOfStream came first, otherwise with
 * an IOException.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResponseStream extends InputStream {
    private byte[] buffer;
    private boolean finished;
    private Core handler;
    private ResponseStream next;
    private Object[] objects;
    private int[] values;
    private java.util.Hashtable headers;
    private int handlerIndex;
    private int status;
    private boolean endOfStream;
    private int errorCode;
    private int offset;
    private int length;
    private int totalRead;
    private int requestType;
    private int redirectCount = 0;
    private byte[] singleByte = new byte[1];

    // Points the request at a new URL, at most three times
    final boolean redirect(String url) {
        // After three accepted redirects, further calls return false and change nothing.
        if (this.redirectCount >= 3)
            return false;
        this.redirectCount += 1;
        this.requestType = Core.requestTypeOf(url, null);
        // With no handler, read skips processing and isHandlerActive reports false until
        // setHandler attaches one again.
        this.handler = null;
        // Only the first redirect copies slot 53 into slot 90, so slot 90 keeps the value from
        // before any redirect.
        if (this.redirectCount == 1)
            this.objects[90] = this.objects[53];
        this.objects[53] = url;
        // Clears the cancel flag so the redirected request starts uncancelled.
        this.values[46] = 0;
        return true;
    }

    final void release() {
        // After this, isReleased reports true; the stream no longer holds the shared arrays.
        this.values = null;
        this.objects = null;
    }

    public final void close() {
        Core.releaseStream(this, false);
    }

    ResponseStream() {
    }

    public final boolean isFinished() {
        return this.finished;
    }

    ResponseStream(Object[] objects, int[] values, int requestType) {
        this.objects = objects;
        this.values = values;
        this.requestType = requestType;
        // The cancel flag is reset, and the header table is moved out of slot 9 so only this
        // stream holds it.
        values[46] = 0;
        this.headers = ((java.util.Hashtable) objects[9]);
        objects[9] = null;
    }

    final void addRead(int amount) {
        this.totalRead += amount;
    }

    final int getRequestType() {
        return this.requestType;
    }

    final Core getHandler() {
        return this.handler;
    }

    final void setHandler(Core core, int index) {
        this.handler = core;
        this.handlerIndex = index;
    }

    final void clearHandler() {
        this.handler = null;
    }

    final void setNext(ResponseStream stream) {
        this.next = stream;
    }

    final int getLength() {
        return this.length;
    }

    final ResponseStream getNext() {
        return this.next;
    }

    // Unlinks the given stream from the chain that starts here and returns the new head
    final ResponseStream remove(ResponseStream stream) {
        // For a chain A, B, C: A.remove(A) returns B, and A.remove(B) leaves A, C and returns A; a
        // stream not in the chain leaves it unchanged.
        if (stream == this) {
            ResponseStream following = this.next;
            this.next = null;
            return following;
        }
        for (ResponseStream current = this; current.next != null; current = current.next) {
            if (current.next != stream)
                continue;
            current.next = stream.next;
            stream.next = null;
            break;
        }
        return this;
    }

    final int getHandlerIndex() {
        return this.handlerIndex;
    }

    final Object[] getObjects() {
        return this.objects;
    }

    final int[] getValues() {
        return this.values;
    }

    final java.util.Hashtable getHeaders(boolean clear) {
        java.util.Hashtable headers = this.headers;
        // With clear set, the table is handed over once and later calls return null.
        if (clear)
            this.headers = null;
        return headers;
    }

    final byte[] getBuffer() {
        return this.buffer;
    }

    final int getOffset() {
        return this.offset;
    }

    final boolean isReleased() {
        return this.objects == null;
    }

    final boolean isCancelled() {
        return this.values[46] != 0;
    }

    final void cancel() {
        this.values[46] = 1;
    }

    public final int read(byte[] data, int off, int len)
            throws IOException {
        while (true) {
            // Each pass republishes the destination, so the handler writes into data starting at
            // off.
            this.offset = off;
            this.length = len;
            this.buffer = data;
            Core.notifyWaiters(this);
            while (true) {
                // Termination is checked before the buffer, so it overrides a pending read.
                if (this.finished) {
                    if (this.endOfStream)
                        return -1;
                    throw new IOException();
                }
                Core handler;
                if ((handler = this.handler) != null)
                    handler.process(this);
                // complete nulls the buffer and stores the delivered count, which becomes the
                // return value.
                if (this.buffer == null) {
                    if (this.length != 0)
                        return this.length;
                    // nothing was delivered, so the read is posted again
                    break;
                }
                // Waits up to 1000 ms, then checks termination again and gives the handler another
                // turn.
                Core.waitOn(this, 1000);
            }
        }
    }

    final synchronized void complete(int count) {
        // The count replaces the requested length; a zero count makes read post the request again.
        this.length = count;
        this.buffer = null;
        // Wakes every thread waiting on this stream's monitor.
        notifyAll();
    }

    final void markEndOfStream() {
        this.endOfStream = true;
        Core.notifyWaiters(this);
    }

    public final int read()
            throws IOException {
        // Masking with 0xFF maps the byte to 0..255, so -1 can only mean end of stream.
        return read(this.singleByte, 0, 1) < 0 ? -1 : this.singleByte[0] & 0xFF;
    }

    final void terminate(int code) {
        this.finished = true;
        this.errorCode = code;
        Core.notifyWaiters(this);
    }

    final void setStatus(int value) {
        this.status = value;
    }

    final int getStatus() {
        return this.status;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final int getTotalRead() {
        return this.totalRead;
    }

    public final boolean isHandlerActive() {
        // Returns false when no handler is attached.
        return this.handler == null ? false : this.handler.isActive();
    }

    final Core getHandlerOwner() {
        // Needs a handler to be set.
        return this.handler.getOwner();
    }
}
