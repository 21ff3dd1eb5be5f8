/*
 * Extends the base DAO with TalpicMessage access: paged reads driven by a start local id and an
 * offset, deletion by mid or local id, state resets, saving under an account, and unread counts
 * per user id.
 */
package com.bravifen.data.database.inter;

import com.bravifen.model.TalpicMessage;

import java.util.List;

public interface TalpicMessageDAO extends TalpicDAO {
	public List<TalpicMessage> getLastChat(String account,Integer startLocalId,Integer offset);
	
	public List<TalpicMessage> getMessages(String account,Integer mfrom,Integer groupMsgId,Integer startLocalId,Integer offset);
	
	public int deleteMessageByMid(String mid);
	
	public int deleteMessageByLocalId(long localId);
	
	public void clearLastChatState(long chatId,long userId,int state);
	
	public void clearMessageState(long localId);
	
	public long saveMessage(String account, TalpicMessage talpicMessage);
	
	public int getNoReadNoticeCount(long userId);
	
	public int getNoReadMessageCount(long userId);
}
