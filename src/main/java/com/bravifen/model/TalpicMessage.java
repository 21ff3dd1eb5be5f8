package com.bravifen.model;

import com.bravifen.model.protoBuf.TalpicModel;

/**
 * One row of TABLE_TALPIC_MESSAGE. msgType 10 is a chat message, 11 the last message of a
 * conversation and 12 a notice. keyId is "me,other" for chat and conversation rows and "me" for
 * notices. state is 1 (unread) or 0 on messages and notices, the unread count on a conversation.
 */
public class TalpicMessage {

	private long localId;
	private String mid;
	private int type;
	private long from;
	private long to;
	private String fromName;
	private String toName;
	private String message;
	private String attachId;
	private int attachType;
	private long date;
	private int state;
	private String keyId;
	private int msgType;
	private TalpicModel.TM_Item_Info tmItemInfo;

	/**
	 * Copies a received message. A chat gets msgType 10, anything else is a notice (12); the key
	 * and state are left to the caller. Attachment type is the TM_Payload type number (1 image,
	 * 2 audio), 0 without one.
	 */
	public static TalpicMessage cloneFrom(TalpicModel.TM_Message m) {
		TalpicMessage msg = new TalpicMessage();
		msg.setMid(m.getFMid());
		msg.setType(m.getFType().getNumber());
		msg.setFrom(m.getFFrom());
		msg.setFromName(m.getFFromName());
		msg.setTo(m.getFTo());
		msg.setToName(m.getFToName());
		msg.setMessage(m.getFMessage());
		msg.setDate(m.getFDate());
		if (m.hasFAttach()) {
			msg.setAttachId(m.getFAttach().getFFid());
			msg.setAttachType(m.getFAttach().getFType().getNumber());
		}
		if (m.hasFItem()) {
			msg.setTM_Item_Info(m.getFItem());
		}
		msg.setMsgType(m.getFType() == TalpicModel.TM_Message.Type.Chat ? 10 : 12);
		return msg;
	}

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAttachId() {
		return attachId;
	}

	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}

	public int getAttachType() {
		return attachType;
	}

	public void setAttachType(int attachType) {
		this.attachType = attachType;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * The commented item of a comment notice; null otherwise.
	 */
	public TalpicModel.TM_Item_Info getTM_Item_Info() {
		return tmItemInfo;
	}

	public void setTM_Item_Info(TalpicModel.TM_Item_Info tmItemInfo) {
		this.tmItemInfo = tmItemInfo;
	}
}
