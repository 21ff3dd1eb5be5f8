/*
 * Splits incoming buffer data into frames, each a 4-byte little-endian fixed32 length followed by
 * that many body bytes. It returns the body slice, or null when a whole frame has not arrived yet.
 */
package com.bravifen.net;

import org.jboss.netty.buffer.ChannelBuffer;
import com.google.protobuf.CodedInputStream;

public class DefaultFrameDecoder implements PacketDecoder {

	public Object decode(Object msg) throws Exception {
		if (msg instanceof ChannelBuffer) {
			ChannelBuffer buffer = (ChannelBuffer) msg;
			buffer.markReaderIndex();
			if (buffer.readableBytes() < 4) {
				return null;
			}
			// frame starts with a 4-byte fixed32 length prefix
			byte[] data = new byte[] { buffer.readByte(), buffer.readByte(),
					buffer.readByte(), buffer.readByte() };
			int length = CodedInputStream.newInstance(data).readFixed32();
			// Length values at or above 2^31 read back as negative ints and are rejected here.
			if (length < 0) {
				throw new Exception("negative length: " + length);
			}
			// For example, header bytes 05 00 00 00 give a length of 5. With only 3 body bytes
			// readable, the reader index is rewound to the mark, so the header is read again on
			// the next call.
			if (buffer.readableBytes() < length) {
				buffer.resetReaderIndex();
				return null;
			}
			return buffer.readBytes(length);
		} else {
			return msg;
		}
	}
}
