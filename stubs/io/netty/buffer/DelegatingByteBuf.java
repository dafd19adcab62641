package io.netty.buffer;

/**
 * Stand-in helper for the packet buffer stand-in: makes Netty's package-private WrappedByteBuf, which
 * hands every call to another buffer, reachable from outside Netty's package.
 */
public class DelegatingByteBuf extends WrappedByteBuf {
    public DelegatingByteBuf(ByteBuf parent) {
        super(parent);
    }
}
