/*
 * Turns a received ChannelBuffer into a ProtobufPacket and passes any other object through
 * unchanged.
 */
package com.bravifen.net;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;

public class DefaultDecoder implements PacketDecoder {

	public Object decode(Object msg) throws Exception {
		if (msg instanceof ChannelBuffer) {
			ChannelBuffer buf = (ChannelBuffer) msg;
			// A buffer with a backing array is decoded straight from that array, starting at
			// arrayOffset plus readerIndex and spanning readableBytes. Otherwise the buffer is
			// read as an input stream.
			if (buf.hasArray()) {
				int offset = buf.readerIndex();
				msg = ProtobufPacket.decode(
						buf.array(),
						buf.arrayOffset() + offset,
						buf.readableBytes());
			} else {
				msg = ProtobufPacket.decode(new ChannelBufferInputStream(
						(ChannelBuffer) msg));
			}
		}
		return msg;
	}
}
