/*
 * Prefixes an outgoing ChannelBuffer with its readable length as a 4-byte little-endian fixed32,
 * the same framing DefaultFrameDecoder reads; objects that are not buffers pass through.
 */
package com.bravifen.net;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferFactory;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import com.google.protobuf.CodedOutputStream;

public class DefaultFrameEncoder implements PacketEncoder {

	/**
	 * Shared heap buffer factory used to allocate the small header buffers.
	 */
	private static ChannelBufferFactory cbf = HeapChannelBufferFactory
			.getInstance();

	public Object encode(Object msg) throws Exception {
		if(msg instanceof ChannelBuffer){
			ChannelBuffer buffer = (ChannelBuffer)msg;
			int length = buffer.readableBytes();
			// prepend the body length as a fixed32 header
			ChannelBuffer cb = cbf.getBuffer(buffer.order(),
					CodedOutputStream.computeFixed32SizeNoTag(length));
			// computeFixed32SizeNoTag is always 4, so the header buffer holds exactly the length
			// field.
			CodedOutputStream co = CodedOutputStream.newInstance(new ChannelBufferOutputStream(cb));
			// For example, a body of 10 readable bytes gets the header 0A 00 00 00.
			co.writeFixed32NoTag(length);
			co.flush();
			// Joins header and body without copying the body. The header was created with the
			// body's byte order, because Netty refuses to wrap buffers of differing orders
			// together.
			msg = ChannelBuffers.wrappedBuffer(cb,buffer);
		}
		return msg;
	}
}
