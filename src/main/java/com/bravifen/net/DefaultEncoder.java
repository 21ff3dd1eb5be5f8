/*
 * Turns a ProtobufPacket into a ChannelBuffer that wraps its encoded bytes; any other object is
 * returned as is.
 */
package com.bravifen.net;

import org.jboss.netty.buffer.ChannelBuffers;

public class DefaultEncoder implements PacketEncoder {
	public Object encode(Object msg) throws Exception {
		if (msg instanceof ProtobufPacket) {
			return ChannelBuffers
					.wrappedBuffer(((ProtobufPacket) msg).encode());
		} else {
			return msg;
		}
	}
}
