/*
 * Wraps a protobuf message with an integer type code and a request id, and turns it into or out of
 * bytes laid out as two fixed 32-bit little-endian ints (code, then id) followed by the serialized
 * message. A static registry, filled by the static initializer, holds two maps: code to default
 * instance, used by decode to build a message of the right type, and message class to code, used
 * by newInstance to stamp outgoing packets. Ids come from one counter shared by the whole process
 * unless the caller passes one. Both maps must hold a type before it can be built or parsed.
 */
package com.bravifen.net;

import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicC2S_Message;
import com.bravifen.model.protoBuf.TalpicC2S_Misc;
import com.bravifen.model.protoBuf.TalpicC2S_User;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 协议数据包的实现
 * 
 * ProtobufPacket中维护了code与具体protobuf model type的关系
 *
 */
public class ProtobufPacket {
	/**
	 * Shared by all instances and threads; starts at 1, so the first generated id is 1.
	 */
	private static AtomicInteger auto = new AtomicInteger(1);
	/**
	 * Upper bound for generated ids; with this cap they always fit in 14 bits.
	 */
	private final static int MAX_AUTO = 0x3FFF;

	/**
	 * Registered type code; it is written first on the wire and picks the message type when
	 * decoding.
	 */
	private final int code;

	private final MessageLite data;

	/**
	 * The only mutable field; setId can replace the generated value before encode is called.
	 */
	private int id;

	private ProtobufPacket(int code, int id, MessageLite data) {
		this.code = code;
		this.id = id;
		this.data = data;
	}

	/**
	 * A fresh id is taken from the counter before the type lookup, so the id is used up even when
	 * the lookup throws.
	 */
	public static ProtobufPacket newInstance(MessageLite data)
			throws InvalidProtocolBufferException {
		return newInstance(createId(), data);
	}

	public static ProtobufPacket newInstance(int id, MessageLite data)
			throws InvalidProtocolBufferException {

		// The lookup uses the exact runtime class, so only a class registered through registerType
		// matches. An unknown class is reported as InvalidProtocolBufferException even though
		// nothing is parsed.
		Integer type = protoTypes2.get(data.getClass());
		if (type == null) {
			throw new InvalidProtocolBufferException(
					"This type of protobuf model has never registered!");
		}
		return new ProtobufPacket(type, id, data);
	}

	public int getCode() {
		return this.code;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public MessageLite getData() {
		return this.data;
	}

	/**
	 * Returns ids in 1..0x3FFF. After 0x3FFF is handed out the counter wraps to 1 instead of
	 * growing toward int overflow.
	 */
	private static int createId() {
		// Compare-and-set loop: if another thread moved the counter between get and compareAndSet,
		// the attempt fails and is retried with the new value. As a result, concurrent callers get
		// distinct ids until the counter wraps. Example: with auto at 0x3FFF, 0x3FFF is returned
		// and 1 is stored.
		for (;;) {
			int i = auto.get();
			int next = i >= MAX_AUTO ? 1 : i + 1;
			if (auto.compareAndSet(i, next)) {
				return i;
			}
		}
	}

	/**
	 * A null instance is ignored. Registering an existing code replaces its instance, and
	 * registering an existing class replaces its code. The old entry in the other map is left as
	 * it was.
	 */
	public static void registerType(int type, MessageLite defaultInstance) {
		if (defaultInstance != null) {
			protoTypes1.put(type, defaultInstance);
			protoTypes2.put(defaultInstance.getClass(), type);
		}
	}

	/**
	 * Removes every mapping, including those added by the static initializer. Until types are
	 * registered again, newInstance and decode throw for every type.
	 */
	public static void clearTypes() {
		protoTypes1.clear();
		protoTypes2.clear();
	}

	public static ProtobufPacket decode(byte[] data)
			throws InvalidProtocolBufferException {
		// Decodes the whole array as exactly one packet.
		return decode(data, 0, data.length);
	}

	public static ProtobufPacket decode(byte[] data, int offset, int length)
			throws InvalidProtocolBufferException {
		CodedInputStream input = CodedInputStream.newInstance(data, offset,
				length);
		ProtobufPacket result = decode(input);
		// mergeFrom stops at tag 0 (end of input) or at an end-group tag. This check throws unless
		// parsing ended because the input ran out.
		input.checkLastTagWas(0);
		return result;
	}

	public static ProtobufPacket decode(InputStream input)
			throws InvalidProtocolBufferException {
		// The message parse reads to the end of the stream, so the stream must hold exactly one
		// packet and nothing after it.
		CodedInputStream codedInput = CodedInputStream.newInstance(input);
		ProtobufPacket result = decode(codedInput);
		codedInput.checkLastTagWas(0);
		return result;
	}

	public static ProtobufPacket decode(CodedInputStream input)
			throws InvalidProtocolBufferException {
		try {
			// The header order must mirror encode: code first, then id, each taking 4 bytes.
			int type = input.readFixed32();
			int id = input.readFixed32();
			MessageLite protoType = protoTypes1.get(type);
			if (protoType == null) {
				throw new InvalidProtocolBufferException(
						"This type of protobuf model has never registered!");
			}
			// The default instance supplies a builder of the registered type; mergeFrom consumes
			// everything after the 8-byte header.
			MessageLite protoData = protoType.newBuilderForType()
					.mergeFrom(input).build();
			return new ProtobufPacket(type, id, protoData);
		} catch (InvalidProtocolBufferException e) {
			throw e;
		} catch (IOException e) {
			// Any other IOException, including one raised by an underlying InputStream, is
			// rethrown unchecked.
			throw new RuntimeException(
					"Reading from a byte array threw an IOException (should never happen).",
					e);
		}
	}
	
	public byte[] encode() {
		// The exact buffer size is the payload plus 4 bytes each for code and id. For example, a
		// 10-byte message gives an 18-byte array.
		int length = getData().getSerializedSize();
		length += CodedOutputStream.computeFixed32SizeNoTag(code);
		length += CodedOutputStream.computeFixed32SizeNoTag(id);

		byte[] result = new byte[length];
		try {
			CodedOutputStream output = CodedOutputStream.newInstance(result);
			output.writeFixed32NoTag(code);
			output.writeFixed32NoTag(id);
			data.writeTo(output);
			// Throws if fewer bytes were written than the size computed above, so the array never
			// carries unused trailing bytes.
			output.checkNoSpaceLeft();
		} catch (IOException e) {
			throw new RuntimeException(
					"Serializing to a byte array threw an IOException (should never happen).",
					e);
		}
		return result;
	}

	@Override
	public String toString() {
		// Includes the message's own string form after a line break, so the output spans several
		// lines.
		return "[ProtobufPacket: " + code + " - " + id + " - "
				+ getData().getClass().getName() + ":\n" + getData() + "]";
	}

	/**
	 * Code to default instance; decode reads this map.
	 */
	private static final Map<Integer, MessageLite> protoTypes1 = new HashMap<Integer, MessageLite>();
	/**
	 * Message class to code; newInstance reads this map.
	 */
	private static final Map<Class<?>, Integer> protoTypes2 = new HashMap<Class<?>, Integer>();
	static {
	    // -- c2s --
		// user
		registerType(0x0001,
				TalpicC2S_User.TCQ_Ping.getDefaultInstance());
		// Push flow
		registerType(0x044D,
				TalpicC2S_User.TCQ_Stream.getDefaultInstance());
		registerType(0x044E,
				TalpicC2S_User.TCQ_Login.getDefaultInstance());
		registerType(0x044F,
				TalpicC2S_User.TCQ_Register.getDefaultInstance());
		registerType(0x0450,
				TalpicC2S_User.TCQ_Logout.getDefaultInstance());
		registerType(0x0451,
				TalpicC2S_User.TCQ_ModifyPwd.getDefaultInstance());
		registerType(0x0452,
				TalpicC2S_User.TCQ_ForgetPwd.getDefaultInstance());
		registerType(0x0453,
				TalpicC2S_User.TCQ_GetUserInfos.getDefaultInstance());
		registerType(0x0454,
				TalpicC2S_User.TCQ_GetUserStatistics.getDefaultInstance());
		registerType(0x0455,
				TalpicC2S_User.TCQ_SetUserInfo.getDefaultInstance());
		registerType(0x0456,
				TalpicC2S_User.TCQ_SetUserAvatar.getDefaultInstance());
		registerType(0x0457,
				TalpicC2S_User.TCQ_SetUserAudio.getDefaultInstance());
		registerType(0x0458,
				TalpicC2S_User.TCQ_GetUserFollowers.getDefaultInstance());
		registerType(0x0459,
				TalpicC2S_User.TCQ_GetUserFans.getDefaultInstance());
		registerType(0x045A,
				TalpicC2S_User.TCQ_AddFollowers.getDefaultInstance());
		registerType(0x045B,
				TalpicC2S_User.TCQ_RemoveFollowers.getDefaultInstance());
		registerType(0x045C,
				TalpicC2S_User.TCQ_RemoveFans.getDefaultInstance());
		registerType(0x045D,
				TalpicC2S_User.TCQ_SetUserName.getDefaultInstance());
		registerType(0x045E,
				TalpicC2S_User.TCQ_SetUserGeo.getDefaultInstance());
		registerType(0x045F,
				TalpicC2S_User.TCQ_SearchUser.getDefaultInstance());
		registerType(0x0460,
				TalpicC2S_User.TCQ_GetUserAvatar.getDefaultInstance());
		// Message
		registerType(0x0C1D,
				TalpicC2S_Message.TCQ_SendChat.getDefaultInstance());
		registerType(0x0C1E,
				TalpicC2S_Message.TCQ_GetOfflineMessage.getDefaultInstance());
		registerType(0x0C1F,
				TalpicC2S_Message.TCQ_CleanOfflineMessage.getDefaultInstance());
		// item
		registerType(0x0835,
				TalpicC2S_Item.TCQ_CreateItem.getDefaultInstance());
		registerType(0x0836,
				TalpicC2S_Item.TCQ_UpdateItem.getDefaultInstance());
		registerType(0x0837,
				TalpicC2S_Item.TCQ_DeleteItem.getDefaultInstance());
		registerType(0x0838,
				TalpicC2S_Item.TCQ_LikeItem.getDefaultInstance());
		registerType(0x0839,
				TalpicC2S_Item.TCQ_QueryItem.getDefaultInstance());
		registerType(0x083A,
				TalpicC2S_Item.TCQ_SearchItem.getDefaultInstance());
		registerType(0x083B,
				TalpicC2S_Item.TCQ_Item_Admin.getDefaultInstance());
		registerType(0x083C,
				TalpicC2S_Item.TCQ_GetItemById.getDefaultInstance());
		registerType(0x0849,
				TalpicC2S_Item.TCQ_CreateComment.getDefaultInstance());
		registerType(0x084A,
				TalpicC2S_Item.TCQ_DeleteComment.getDefaultInstance());
		registerType(0x084B,
				TalpicC2S_Item.TCQ_QueryComment.getDefaultInstance());
		registerType(0x0853,
				TalpicC2S_Item.TCQ_GetTagList.getDefaultInstance());
		registerType(0x0854,
				TalpicC2S_Misc.TCQ_GetBanner.getDefaultInstance());
		// service
		registerType(0x1005,
				TalpicC2S_Misc.TCQ_CheckVersion.getDefaultInstance());
		registerType(0x1006,
				TalpicC2S_Misc.TCQ_GetFile.getDefaultInstance());

	    // -- s2c --
		// user
		registerType(0x0002,
				TalpicC2S_User.TCA_Ping.getDefaultInstance());
		// Push flow
		registerType(0x04B1,
				TalpicC2S_User.TCA_Stream.getDefaultInstance());
		// Each response code registered below is its request code plus 0x64. For example, login is
		// 0x044E to 0x04B2 and version check is 0x1005 to 0x1069. Ping (0x0001 to 0x0002) is the
		// exception, and the notify code 0x0BB8 has no request counterpart.
		registerType(0x04B2,
				TalpicC2S_User.TCA_Login.getDefaultInstance());
		registerType(0x04B3,
				TalpicC2S_User.TCA_Register.getDefaultInstance());
		registerType(0x04B4,
				TalpicC2S_User.TCA_Logout.getDefaultInstance());
		registerType(0x04B5,
				TalpicC2S_User.TCA_ModifyPwd.getDefaultInstance());
		registerType(0x04B6,
				TalpicC2S_User.TCA_ForgetPwd.getDefaultInstance());
		registerType(0x04B7,
				TalpicC2S_User.TCA_GetUserInfos.getDefaultInstance());
		registerType(0x04B8,
				TalpicC2S_User.TCA_GetUserStatistics.getDefaultInstance());
		registerType(0x04B9,
				TalpicC2S_User.TCA_SetUserInfo.getDefaultInstance());
		registerType(0x04BA,
				TalpicC2S_User.TCA_SetUserAvatar.getDefaultInstance());
		registerType(0x04BB,
				TalpicC2S_User.TCA_SetUserAudio.getDefaultInstance());
		registerType(0x04BC,
				TalpicC2S_User.TCA_GetUserFollowers.getDefaultInstance());
		registerType(0x04BD,
				TalpicC2S_User.TCA_GetUserFans.getDefaultInstance());
		registerType(0x04BE,
				TalpicC2S_User.TCA_AddFollowers.getDefaultInstance());
		registerType(0x04BF,
				TalpicC2S_User.TCA_RemoveFollowers.getDefaultInstance());
		registerType(0x04C0,
				TalpicC2S_User.TCA_RemoveFans.getDefaultInstance());
		registerType(0x04C1,
				TalpicC2S_User.TCA_SetUserName.getDefaultInstance());
		registerType(0x04C2,
				TalpicC2S_User.TCA_SetUserGeo.getDefaultInstance());
		registerType(0x04C3,
				TalpicC2S_User.TCA_SearchUser.getDefaultInstance());
		registerType(0x04C4,
				TalpicC2S_User.TCA_GetUserAvatar.getDefaultInstance());
		// push notify
		registerType(0x0BB8,
				TalpicC2S_Message.TCS_Notify.getDefaultInstance());
		// Message
		registerType(0x0C81,
				TalpicC2S_Message.TCA_SendChat.getDefaultInstance());
		registerType(0x0C82,
				TalpicC2S_Message.TCA_GetOfflineMessage.getDefaultInstance());
		registerType(0x0C83,
				TalpicC2S_Message.TCA_CleanOfflineMessage.getDefaultInstance());
		// item
		registerType(0x0899,
				TalpicC2S_Item.TCA_CreateItem.getDefaultInstance());
		registerType(0x089A,
				TalpicC2S_Item.TCA_UpdateItem.getDefaultInstance());
		registerType(0x089B,
				TalpicC2S_Item.TCA_DeleteItem.getDefaultInstance());
		registerType(0x089C,
				TalpicC2S_Item.TCA_LikeItem.getDefaultInstance());
		registerType(0x089D,
				TalpicC2S_Item.TCA_QueryItem.getDefaultInstance());
		registerType(0x089E,
				TalpicC2S_Item.TCA_SearchItem.getDefaultInstance());
		registerType(0x089F,
				TalpicC2S_Item.TCA_Item_Admin.getDefaultInstance());
		registerType(0x08A0,
				TalpicC2S_Item.TCA_GetItemById.getDefaultInstance());
		registerType(0x08AD,
				TalpicC2S_Item.TCA_CreateComment.getDefaultInstance());
		registerType(0x08AE,
				TalpicC2S_Item.TCA_DeleteComment.getDefaultInstance());
		registerType(0x08AF,
				TalpicC2S_Item.TCA_QueryComment.getDefaultInstance());
		registerType(0x08B7,
				TalpicC2S_Item.TCA_GetTagList.getDefaultInstance());
		registerType(0x08B8,
				TalpicC2S_Misc.TCA_GetBanner.getDefaultInstance());
		// service
		registerType(0x1069,
				TalpicC2S_Misc.TCA_CheckVersion.getDefaultInstance());
		registerType(0x106A,
				TalpicC2S_Misc.TCA_GetFile.getDefaultInstance());
	}
}
