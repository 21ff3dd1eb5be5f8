/*
 * Checks HTConnection's framing against a plain server socket. The test reads request frames off
 * the socket, writes answers encoded by the same encoders, and waits on the Futures returned by
 * send. These Futures complete when an answer with the matching packet id arrives. A second test
 * checks the range and wrap of packet ids.
 */
package com.bravifen.net;

import static org.junit.Assert.*;

import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_Login;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.model.protoBuf.TalpicModel;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Packets through HTConnection's encoder chain to a socket, and answers back through its decoder
 * chain: one split across two reads, then two in one read.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

	/**
	 * Runs a packet through the same two encoders the connection uses and copies out the readable
	 * bytes, giving the exact wire form.
	 */
	private static byte[] encode(ProtobufPacket p) throws Exception {
		ChannelBuffer b = (ChannelBuffer) new DefaultFrameEncoder().encode(new DefaultEncoder().encode(p));
		byte[] out = new byte[b.readableBytes()];
		b.readBytes(out);
		return out;
	}

	private static ProtobufPacket readFrame(DataInputStream in) throws Exception {
		// Each frame starts with a 4-byte length in little-endian order. readInt reads big-endian,
		// so the bytes are reversed, and then exactly that many bytes are read.
		int length = Integer.reverseBytes(in.readInt()); // little-endian
		byte[] data = new byte[length];
		in.readFully(data);
		return ProtobufPacket.decode(data);
	}

	private static byte[] answer(ProtobufPacket request, String name) throws Exception {
		// The answer reuses the request's id so the connection pairs it with the waiting Future,
		// and the name tells the answers apart.
		TM_User user = TM_User.newBuilder().setFUid(request.getId()).setFName(name).build();
		return encode(ProtobufPacket.newInstance(request.getId(),
				TCA_Login.newBuilder().setFCode(TalpicModel.TM_Result_Code.SUCCESS).setFUser(user).build()));
	}

	@Test
	public void packetsRoundTripSplitAndJoined() throws Exception {
		// Port 0 picks any free port.
		ServerSocket server = new ServerSocket(0);
		HTConnection conn = new HTConnection();
		conn.addEncoder(new DefaultEncoder());
		conn.addEncoder(new DefaultFrameEncoder());
		conn.addDecoder(new DefaultFrameDecoder());
		conn.addDecoder(new DefaultDecoder());
		conn.setHandler(new ConnectionHandler() {
			public void onException(Exception e) { }
			public void onConnected() { }
			public void onClosed() { }
			public void onReceivePushMessage(List<TalpicModel.TM_Message> mList) { }
		});
		conn.connect(new String[] { "localhost" }, server.getLocalPort());
		Socket peer = server.accept();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		OutputStream out = peer.getOutputStream();
		// Polls up to 100 times at 20 ms intervals, about 2 seconds, for the connection to finish.
		// The loop ends quietly if it never does.
		for (int i = 0; i < 100 && !conn.isConnected(); i++) Thread.sleep(20);

		TCQ_Login login = TCQ_Login.newBuilder().setFType(TCQ_Login.Type.Email).setFId("a@b.cn").setFPassword("pw").build();
		Future<ProtobufPacket> first = conn.send(ProtobufPacket.newInstance(login));
		ProtobufPacket got = readFrame(in);
		assertEquals(login, got.getData());

		// one answer split across two reads
		byte[] a = answer(got, "split");
		// Only 5 bytes go out, the 4-byte length and one byte of body, so the decoder must hold
		// the partial frame and the Future must still be pending after 200 ms.
		out.write(Arrays.copyOf(a, 5));
		out.flush();
		Thread.sleep(200);
		assertFalse(first.isDone());
		out.write(Arrays.copyOfRange(a, 5, a.length));
		out.flush();
		assertEquals("split", ((TCA_Login) first.get(5, TimeUnit.SECONDS).getData()).getFUser().getFName());

		// two answers in one read
		Future<ProtobufPacket> second = conn.send(ProtobufPacket.newInstance(login));
		Future<ProtobufPacket> third = conn.send(ProtobufPacket.newInstance(login));
		// Both requests are read before either answer is written, so the two answers can go out in
		// a single write.
		byte[] b = answer(readFrame(in), "second"), c = answer(readFrame(in), "third");
		// copyOf pads b to the combined length, and arraycopy fills the rest with c.
		byte[] both = Arrays.copyOf(b, b.length + c.length);
		System.arraycopy(c, 0, both, b.length, c.length);
		out.write(both);
		out.flush();
		assertEquals("second", ((TCA_Login) second.get(5, TimeUnit.SECONDS).getData()).getFUser().getFName());
		assertEquals("third", ((TCA_Login) third.get(5, TimeUnit.SECONDS).getData()).getFUser().getFName());
		conn.close();
		peer.close();
		server.close();
	}

	/** Answers are matched by packet id, so an id must not come twice in a row when the ids wrap. */
	@Test
	public void idsWrapAfter0x3FFFWithoutRepeating() throws Exception {
		TCQ_Login login = TCQ_Login.newBuilder().setFType(TCQ_Login.Type.Email).setFId("a@b.cn").setFPassword("pw").build();
		// Starts from the current id, since ids continue from packets created earlier.
		int last = ProtobufPacket.newInstance(login).getId();
		// 0x3FFF + 1 = 16384 ids make a full cycle, so the wrap is crossed wherever the sequence
		// starts. Each id must lie in 1..0x3FFF and differ from the one before it.
		for (int i = 0; i <= 0x3FFF; i++) {
			int id = ProtobufPacket.newInstance(login).getId();
			assertTrue(id >= 1 && id <= 0x3FFF);
			assertNotEquals(last, id);
			last = id;
		}
	}
}
