/*
 * Stand-in for the Talpic app's own server, which can't be had: not the real thing. Answers each
 * request the app sends from the in-memory StubStore.
 */
package com.bravifen.stubserver;

import com.bravifen.model.protoBuf.TalpicC2S_Item.*;
import com.bravifen.model.protoBuf.TalpicC2S_Message.*;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.*;
import com.bravifen.model.protoBuf.TalpicC2S_User.*;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_Role;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.stubserver.StubStore.Comment;
import com.bravifen.stubserver.StubStore.Follow;
import com.bravifen.stubserver.StubStore.Item;
import com.bravifen.stubserver.StubStore.User;
import com.bravifen.stubserver.TalpicStubServer.Conn;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code.*;

/**
 * One method per request. Reads work anonymously; writes need the connection's user, and answer
 * USER_NOT_EXIST without one. Every answer carries its fCode.
 */
class StubRequests {

	private static final int DEFAULT_LIMIT = 20;

	private final StubStore s;

	StubRequests(StubStore store) {
		this.s = store;
	}

	MessageLite handle(Conn c, MessageLite q) {
		User me = s.users.get(c.uid);
		long viewer = c.uid;
		// connection and account
		if (q instanceof TCQ_Ping) {
			return TCA_Ping.newBuilder().setFState(c.uid != 0 ? c.privilege : 0).build();
		} else if (q instanceof TCQ_Stream r) {
			c.privilege = r.getFPrivilege();
			return TCA_Stream.newBuilder().setFCode(SUCCESS).build();
		} else if (q instanceof TCQ_Login r) {
			return login(c, r);
		} else if (q instanceof TCQ_Register r) {
			return register(c, r);
		} else if (q instanceof TCQ_Logout) {
			s.server.bind(c, 0);
			return TCA_Logout.newBuilder().setFCode(SUCCESS).build();
		} else if (q instanceof TCQ_ForgetPwd r) {
			// A real server would mail a new password; the stand-in only says whether it could.
			boolean known = r.getFEmail().length() > 0 && s.find(r.getFEmail(), null, null, null) != null;
			return TCA_ForgetPwd.newBuilder().setFCode(known ? SUCCESS : USER_NOT_EXIST).build();
		}
		// users
		else if (q instanceof TCQ_GetUserInfos r) {
			TCA_GetUserInfos.Builder a = TCA_GetUserInfos.newBuilder().setFCode(SUCCESS);
			for (long uid : r.getFUidList()) {
				User u = s.users.get(uid);
				if (u == null) {
					a.setFCode(USER_NOT_EXIST);
				} else {
					a.addFUser(s.userView(u, viewer));
				}
			}
			return a.build();
		} else if (q instanceof TCQ_GetUserStatistics r) {
			TCA_GetUserStatistics.Builder a = TCA_GetUserStatistics.newBuilder().setFCode(SUCCESS);
			for (long uid : r.getFUidList()) {
				User u = s.users.get(uid);
				if (u == null) {
					a.setFCode(USER_NOT_EXIST);
				} else {
					a.addFStatistic(TCA_GetUserStatistics.UserStatistic.newBuilder()
							.setFWorks(s.userView(u, viewer).getFWorkCount()));
				}
			}
			return a.build();
		} else if (q instanceof TCQ_SetUserInfo r) {
			if (me != null) {
				me.sex = r.hasFSex() ? r.getFSex() : me.sex;
				me.birthday = r.hasFBirthday() ? r.getFBirthday() : me.birthday;
				me.signature = r.hasFSignature() ? r.getFSignature() : me.signature;
				me.interest = r.hasFInterest() ? r.getFInterest() : me.interest;
			}
			return TCA_SetUserInfo.newBuilder().setFCode(me == null ? USER_NOT_EXIST : SUCCESS).build();
		} else if (q instanceof TCQ_SetUserName r) {
			String name = r.hasFScreenName() ? r.getFScreenName().trim() : r.getFAccount().trim();
			TM_Result_Code rc = me == null ? USER_NOT_EXIST : name.isEmpty() ? PARAM_ERROR : SUCCESS;
			User other = rc == SUCCESS ? s.find(null, name, null, null) : null;
			if (other != null && other != me) {
				rc = KEY_DUPLICATE;
			} else if (rc == SUCCESS) {
				me.name = name;
			}
			return TCA_SetUserName.newBuilder().setFCode(rc).build();
		} else if (q instanceof TCQ_SetUserAvatar r) {
			TCA_SetUserAvatar.Builder a = TCA_SetUserAvatar.newBuilder().setFCode(upload(me, r.getFAvatar()));
			if (a.getFCode() == SUCCESS) {
				s.files.remove(me.avatarFid);
				me.avatarFid = s.putFile(r.getFAvatar()).getFFid();
				a.setFAvatarFid(me.avatarFid);
			}
			return a.build();
		} else if (q instanceof TCQ_SetUserAudio r) {
			return setAudio(me, r.getFAudio());
		} else if (q instanceof TCQ_GetUserAvatar r) {
			User u = s.users.get(r.getFUid());
			byte[] data = u == null ? null : s.files.get(u.avatarFid);
			TCA_GetUserAvatar.Builder a = TCA_GetUserAvatar.newBuilder()
					.setFCode(u == null ? USER_NOT_EXIST : data == null ? PARAM_ERROR : SUCCESS);
			return (data == null ? a : a.setFData(ByteString.copyFrom(data))).build();
		}
		// follows
		else if (q instanceof TCQ_GetUserFollowers r) {
			return TCA_GetUserFollowers.newBuilder().setFCode(s.users.containsKey(r.getFUid()) ? SUCCESS : USER_NOT_EXIST)
					.addAllFFollower(follows(r.getFUid(), true, r.getFOffset(), r.getFCount(), viewer)).build();
		} else if (q instanceof TCQ_GetUserFans r) {
			return TCA_GetUserFans.newBuilder().setFCode(s.users.containsKey(r.getFUid()) ? SUCCESS : USER_NOT_EXIST)
					.addAllFFan(follows(r.getFUid(), false, r.getFOffset(), r.getFCount(), viewer)).build();
		} else if (q instanceof TCQ_AddFollowers r) {
			return TCA_AddFollowers.newBuilder().setFCode(follow(me, r.getFFollowerIdList(), true)).build();
		} else if (q instanceof TCQ_RemoveFollowers r) {
			return TCA_RemoveFollowers.newBuilder().setFCode(follow(me, r.getFFollowerIdList(), false)).build();
		} else if (q instanceof TCQ_SearchUser r) {
			List<TM_User> found = new ArrayList<TM_User>();
			String kw = r.getFKeywords().trim().toLowerCase();
			for (User u : s.users.values()) {
				TM_Geo_Info geo = s.geoOf(u.uid);
				if ((!kw.isEmpty() && u.name.toLowerCase().contains(kw)) || (kw.isEmpty() && r.hasFGeo() && geo != null
						&& StubStore.distance(geo, r.getFGeo()) <= r.getFMaxDistance())) {
					found.add(s.userView(u, viewer).build());
				}
			}
			return TCA_SearchUser.newBuilder().setFCode(SUCCESS)
					.addAllFUser(page(found, r.getFOffset(), r.getFCount())).build();
		}
		// items
		else if (q instanceof TCQ_CreateItem r) {
			return createItem(me, r);
		} else if (q instanceof TCQ_UpdateItem r) {
			return updateItem(me, r);
		} else if (q instanceof TCQ_DeleteItem r) {
			Item i = s.items.get(r.getFItemId());
			TM_Result_Code rc = me == null ? USER_NOT_EXIST
					: i == null || (i.author != me.uid && me.role != TM_Role.Manager) ? PARAM_ERROR : SUCCESS;
			if (rc == SUCCESS) {
				s.removeItem(i);
			}
			return TCA_DeleteItem.newBuilder().setFCode(rc).build();
		} else if (q instanceof TCQ_LikeItem r) {
			Item i = s.items.get(r.getFItemId());
			TM_Result_Code rc = me == null ? USER_NOT_EXIST : i == null || !s.visible(i, viewer) ? PARAM_ERROR
					: i.likers.add(me.uid) ? SUCCESS : KEY_DUPLICATE;
			return TCA_LikeItem.newBuilder().setFCode(rc).build();
		} else if (q instanceof TCQ_QueryItem r) {
			return TCA_QueryItem.newBuilder().setFCode(me == null && r.getFSortType() == TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.FOLLOW
					? USER_NOT_EXIST : SUCCESS).addAllFItems(queryItems(r, viewer)).build();
		} else if (q instanceof TCQ_SearchItem r) {
			List<TM_Item_Info> found = new ArrayList<TM_Item_Info>();
			String kw = r.getFKeywords().trim().toLowerCase();
			for (Item i : newestFirst(viewer)) {
				if (i.title.toLowerCase().contains(kw) && (!r.hasFTag() || r.getFTag() == -1 || i.tags.contains(r.getFTag()))
						&& (!r.hasFGeo() || (i.geo != null && StubStore.distance(i.geo, r.getFGeo()) <= r.getFMaxDistance()))) {
					found.add(s.itemView(i));
				}
			}
			return TCA_SearchItem.newBuilder().setFCode(SUCCESS).addAllFItems(page(found, r.getFOffset(), r.getFLimit())).build();
		} else if (q instanceof TCQ_GetItemById r) {
			Item i = s.items.get(r.getFId());
			TCA_GetItemById.Builder a = TCA_GetItemById.newBuilder().setFCode(PARAM_ERROR);
			return (i == null || !s.visible(i, viewer) ? a : a.setFCode(SUCCESS).setFItem(s.itemView(i))).build();
		} else if (q instanceof TCQ_Item_Admin r) {
			return TCA_Item_Admin.newBuilder().setFCode(admin(me, r)).build();
		}
		// comments
		else if (q instanceof TCQ_CreateComment r) {
			return createComment(me, r);
		} else if (q instanceof TCQ_QueryComment r) {
			Item i = s.items.get(r.getFItemId());
			List<Comment> list = new ArrayList<Comment>();
			for (Comment cm : s.comments.values()) {
				if (cm.itemId.equals(r.getFItemId()) && (r.getFStartTime() <= 0
						|| (r.getFDirection() == 0 ? cm.cdate <= r.getFStartTime() : cm.cdate > r.getFStartTime()))) {
					list.add(0, cm);
				}
			}
			TCA_QueryComment.Builder a = TCA_QueryComment.newBuilder();
			if (i == null || !s.visible(i, viewer)) {
				return a.setFCode(PARAM_ERROR).build();
			}
			for (Comment cm : page(list, r.getFOffset(), r.getFLimit())) {
				a.addFComments(s.commentView(cm));
			}
			return a.setFCode(SUCCESS).build();
		}
		// messages
		else if (q instanceof TCQ_SendChat r) {
			return sendChat(me, r.getMessage());
		} else if (q instanceof TCQ_GetOfflineMessage) {
			List<TM_Message> queue = me == null ? null : s.offline.get(me.uid);
			c.offlineSent = queue == null ? new ArrayList<TM_Message>() : new ArrayList<TM_Message>(queue);
			return TCA_GetOfflineMessage.newBuilder().setFCode(me == null ? USER_NOT_EXIST : SUCCESS)
					.addAllMessage(c.offlineSent).build();
		} else if (q instanceof TCQ_CleanOfflineMessage) {
			// Deletes exactly what the last GetOfflineMessage on this connection returned.
			List<TM_Message> queue = me == null ? null : s.offline.get(me.uid);
			if (queue != null && c.offlineSent != null) {
				queue.removeAll(c.offlineSent);
			}
			c.offlineSent = null;
			return TCA_CleanOfflineMessage.newBuilder().setFCode(me == null ? USER_NOT_EXIST : SUCCESS).build();
		}
		// misc
		else if (q instanceof TCQ_GetTagList r) {
			TCA_GetTagList.Builder a = TCA_GetTagList.newBuilder().setFCode(NOT_CHANGED).setFVersion(s.tagVersion);
			return (r.getFCurrentVersion() == s.tagVersion ? a : a.setFCode(SUCCESS).addAllFTags(s.tags)).build();
		} else if (q instanceof TCQ_GetBanner r) {
			TCA_GetBanner.Builder a = TCA_GetBanner.newBuilder().setFCode(NOT_CHANGED).setFVersion(s.bannerVersion);
			return (r.getFCurrentVersion() == s.bannerVersion ? a : a.setFCode(SUCCESS).addAllFBanners(s.banners)).build();
		} else if (q instanceof TCQ_CheckVersion r) {
			TCA_CheckVersion.Builder a = TCA_CheckVersion.newBuilder().setFCode(NOT_CHANGED);
			return (r.getFCurrentVersion() >= s.newestVersion ? a : a.setFCode(SUCCESS).setFNewVersion(s.newestVersion)
					.setFNewVerStr(s.newestVersionName).setFUpdateUrl(s.updateUrl).setFExtra(s.newestVersionNotes)).build();
		} else if (q instanceof TCQ_GetFile r) {
			byte[] data = s.files.get(r.getFId());
			TCA_GetFile.Builder a = TCA_GetFile.newBuilder().setFCode(PARAM_ERROR);
			return (data == null ? a : a.setFCode(SUCCESS).setFData(ByteString.copyFrom(data))).build();
		}
		throw new IllegalArgumentException("not served: " + q.getClass().getSimpleName());
	}

	private TCA_Login login(Conn c, TCQ_Login r) {
		String id = r.getFId().trim();
		User u = null;
		TM_Result_Code rc = SUCCESS;
		if (id.isEmpty()) {
			rc = PARAM_ERROR;
		} else if (r.getFType() == TCQ_Login.Type.Email || r.getFType() == TCQ_Login.Type.Account) {
			boolean email = r.getFType() == TCQ_Login.Type.Email;
			u = email ? s.find(id, null, null, null) : s.find(null, id, null, null);
			rc = u == null ? (email ? USER_NOT_EXIST : WRONG_ACCOUNT)
					: u.password == null || !u.password.equals(r.getFPassword()) ? WRONG_PASSWORD : SUCCESS;
		} else {
			// A QQ or Weibo id was vouched for by that site: find its user, or make one.
			boolean qq = r.getFType() == TCQ_Login.Type.Qq_Oid;
			u = qq ? s.find(null, null, id, null) : s.find(null, null, null, id);
			if (u == null) {
				u = s.newUser();
				u.qqOid = qq ? id : null;
				u.weiboOid = qq ? null : id;
			}
		}
		TCA_Login.Builder a = TCA_Login.newBuilder().setFCode(rc);
		if (rc == SUCCESS) {
			s.server.bind(c, u.uid);
			if (!r.getFConnect()) {
				a.setFUser(s.userView(u, u.uid));
			}
		}
		return a.build();
	}

	private TCA_Register register(Conn c, TCQ_Register r) {
		String email = r.getFEmail().trim().toLowerCase();
		TCA_Register.Builder a = TCA_Register.newBuilder();
		if (email.isEmpty() || r.getFPassword().isEmpty()) {
			return a.setFCode(PARAM_ERROR).build();
		}
		if (s.find(email, null, null, null) != null) {
			return a.setFCode(KEY_DUPLICATE).build();
		}
		User u = s.newUser();
		u.email = email;
		u.password = r.getFPassword();
		s.server.bind(c, u.uid);
		return a.setFCode(SUCCESS).setFUser(s.userView(u, u.uid)).build();
	}

	private static TM_Result_Code upload(User me, TM_Payload p) {
		return me == null ? USER_NOT_EXIST : p.getFData().isEmpty() ? PARAM_ERROR : SUCCESS;
	}

	/** A payload with data becomes the audio; one with only the current fid removes it. */
	private TCA_SetUserAudio setAudio(User me, TM_Payload p) {
		TCA_SetUserAudio.Builder a = TCA_SetUserAudio.newBuilder().setFCode(upload(me, p));
		if (a.getFCode() == PARAM_ERROR && !me.audioFid.isEmpty() && me.audioFid.equals(p.getFFid())) {
			s.files.remove(me.audioFid);
			me.audioFid = "";
			a.setFCode(SUCCESS);
		} else if (a.getFCode() == SUCCESS) {
			s.files.remove(me.audioFid);
			me.audioFid = s.putFile(p).getFFid();
			a.setFAudioFid(me.audioFid);
		}
		return a.build();
	}

	/** Whom uid follows (followers=true, dated by fFollowDate) or who follows uid, newest first. */
	private List<TM_User> follows(long uid, boolean followers, long before, int count, long viewer) {
		List<TM_User> list = new ArrayList<TM_User>();
		for (int k = s.follows.size() - 1; k >= 0; k--) {
			Follow f = s.follows.get(k);
			if ((followers ? f.from : f.to) == uid && (before <= 0 || f.date <= before)) {
				TM_User.Builder u = s.userView(s.user(followers ? f.to : f.from), viewer);
				list.add((followers ? u.setFFollowDate(f.date) : u.setFFanDate(f.date)).build());
			}
		}
		return page(list, 0, count);
	}

	private TM_Result_Code follow(User me, List<Long> ids, boolean add) {
		if (me == null) {
			return USER_NOT_EXIST;
		}
		TM_Result_Code rc = ids.isEmpty() ? PARAM_ERROR : SUCCESS;
		for (long id : ids) {
			if (!s.users.containsKey(id)) {
				rc = USER_NOT_EXIST;
			} else if (id == me.uid) {
				rc = PARAM_ERROR;
			} else if (s.following(me.uid, id) == add) {
				rc = NOT_CHANGED;
			} else if (add) {
				s.follows.add(new Follow(me.uid, id, s.now()));
				s.notice(TM_Message.Type.Notify, me, id, null);
			} else {
				s.follows.removeIf(f -> f.from == me.uid && f.to == id);
			}
		}
		return rc;
	}

	private List<Item> newestFirst(long viewer) {
		List<Item> list = new ArrayList<Item>();
		for (Item i : s.items.values()) {
			if (s.visible(i, viewer)) {
				list.add(0, i);
			}
		}
		return list;
	}

	/**
	 * HOT: admin boost, then likes, then newest, paged by offset. TIME: newest first, paged by
	 * fStartTime. FOLLOW: followed authors, as TIME (the app pages its list by the last item's time).
	 */
	private List<TM_Item_Info> queryItems(TCQ_QueryItem r, long viewer) {
		List<Item> list = new ArrayList<Item>();
		boolean time = r.getFSortType() != TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.HOT;
		for (Item i : newestFirst(viewer)) {
			if ((r.getFAuthor() == 0 || i.author == r.getFAuthor())
					&& (!r.hasFTag() || r.getFTag() == -1 || i.tags.contains(r.getFTag()))
					&& (r.getFSortType() != TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.FOLLOW || s.following(viewer, i.author))
					&& (!time || r.getFStartTime() <= 0
							|| (r.getFDirection() == 0 ? i.cdate < r.getFStartTime() : i.cdate > r.getFStartTime()))) {
				list.add(i);
			}
		}
		if (r.getFSortType() == TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.HOT) {
			Collections.sort(list, Comparator.comparingInt((Item i) -> -i.hot).thenComparingInt(i -> -i.likers.size()));
		}
		List<TM_Item_Info> views = new ArrayList<TM_Item_Info>();
		for (Item i : page(list, r.getFOffset(), r.getFLimit())) {
			views.add(s.itemView(i));
		}
		return views;
	}

	private TCA_CreateItem createItem(User me, TCQ_CreateItem r) {
		TCA_CreateItem.Builder a = TCA_CreateItem.newBuilder();
		if (me == null) {
			return a.setFCode(USER_NOT_EXIST).build();
		}
		for (TM_Payload p : r.getFFilesList()) {
			if (p.getFData().isEmpty()) {
				return a.setFCode(PARAM_ERROR).build();
			}
		}
		Item i = new Item();
		i.id = s.newId("i");
		i.author = me.uid;
		i.cdate = s.now();
		i.title = r.getFTitle();
		i.tags.addAll(r.getFTagsList());
		i.geo = r.hasFGeo() ? r.getFGeo() : null;
		i.share = r.getFShareStatus();
		for (TM_Payload p : r.getFFilesList()) {
			i.files.add(s.putFile(p));
			a.addFFileId(i.files.get(i.files.size() - 1).getFFid());
		}
		s.items.put(i.id, i);
		return a.setFCode(SUCCESS).setFItemId(i.id).build();
	}

	/** Unchanged payloads come with their fid and no data; the new lists replace the old. */
	private TCA_UpdateItem updateItem(User me, TCQ_UpdateItem r) {
		TCA_UpdateItem.Builder a = TCA_UpdateItem.newBuilder();
		Item i = s.items.get(r.getFId());
		if (me == null || i == null || i.author != me.uid) {
			return a.setFCode(me == null ? USER_NOT_EXIST : PARAM_ERROR).build();
		}
		List<TM_Payload> kept = new ArrayList<TM_Payload>();
		for (TM_Payload p : r.getFFilesList()) {
			TM_Payload old = null;
			for (TM_Payload o : i.files) {
				old = o.getFFid().equals(p.getFFid()) ? o : old;
			}
			if (p.getFData().isEmpty() && old == null) {
				return a.setFCode(PARAM_ERROR).build();
			}
			kept.add(p.getFData().isEmpty() ? old : null);
		}
		if (r.getFFilesCount() > 0) {
			for (TM_Payload o : i.files) {
				if (!kept.contains(o)) {
					s.files.remove(o.getFFid());
				}
			}
			for (int k = 0; k < kept.size(); k++) {
				kept.set(k, kept.get(k) != null ? kept.get(k) : s.putFile(r.getFFiles(k)));
			}
			i.files = kept;
		}
		for (TM_Payload p : i.files) {
			a.addFFileId(p.getFFid());
		}
		if (r.hasFTitle()) {
			i.title = r.getFTitle();
		}
		if (r.getFTagsCount() > 0) {
			i.tags = new ArrayList<Integer>(r.getFTagsList());
		}
		i.geo = r.hasFGeo() ? r.getFGeo() : null;
		i.share = r.getFShareStatus();
		return a.setFCode(SUCCESS).build();
	}

	/** Editors may recommend to hot; Managers may also remove items and comments. */
	private TM_Result_Code admin(User me, TCQ_Item_Admin r) {
		if (me == null) {
			return USER_NOT_EXIST;
		}
		boolean recommend = r.getFOp() == TCQ_Item_Admin.TCQ_Admin_OP.ADD_TO_HOT;
		if (me.role != TM_Role.Manager && !(recommend && me.role == TM_Role.Editor)) {
			return PARAM_ERROR;
		}
		if (r.getFOp() == TCQ_Item_Admin.TCQ_Admin_OP.REMOVE_COMMENT) {
			Comment cm = s.comments.get(r.getFId());
			if (cm == null) {
				return PARAM_ERROR;
			}
			s.removeComment(cm);
			return SUCCESS;
		}
		Item i = s.items.get(r.getFId());
		if (i == null) {
			return PARAM_ERROR;
		}
		if (recommend) {
			i.hot = r.getFExtra() > 0 ? r.getFExtra() : 1;
		} else {
			s.removeItem(i);
		}
		return SUCCESS;
	}

	/** Notifies the item's author (Comment) and the replied-to user (Comment_Reply), never oneself. */
	private TCA_CreateComment createComment(User me, TCQ_CreateComment r) {
		TCA_CreateComment.Builder a = TCA_CreateComment.newBuilder();
		Item i = s.items.get(r.getFItemId());
		Comment to = r.hasFReplyToCommId() ? s.comments.get(r.getFReplyToCommId()) : null;
		long replyTo = to != null ? to.author : r.getFReplyToUserId();
		if (me == null) {
			return a.setFCode(USER_NOT_EXIST).build();
		}
		if (i == null || !s.visible(i, me.uid) || (r.getFText().isEmpty() && r.getFFile().getFData().isEmpty())
				|| (r.hasFReplyToCommId() && (to == null || !to.itemId.equals(i.id)))
				|| (replyTo != 0 && !s.users.containsKey(replyTo))) {
			return a.setFCode(PARAM_ERROR).build();
		}
		Comment cm = new Comment();
		cm.id = s.newId("c");
		cm.itemId = i.id;
		cm.author = me.uid;
		cm.cdate = s.now();
		cm.text = r.getFText();
		cm.file = r.hasFFile() && !r.getFFile().getFData().isEmpty() ? s.putFile(r.getFFile()) : null;
		cm.replyTo = replyTo;
		cm.replyToCommId = to != null ? to.id : null;
		s.comments.put(cm.id, cm);
		if (replyTo != 0 && replyTo != me.uid) {
			s.notice(TM_Message.Type.Comment_Reply, me, replyTo, i);
		}
		if (i.author != me.uid && i.author != replyTo) {
			s.notice(TM_Message.Type.Comment, me, i.author, i);
		}
		return a.setFCode(SUCCESS).setFCommId(cm.id).build();
	}

	/** The copy the receiver gets carries the mid and an attachment without data, under its own fid. */
	private TCA_SendChat sendChat(User me, TM_Message m) {
		TCA_SendChat.Builder a = TCA_SendChat.newBuilder();
		User to = s.users.get(m.getFTo());
		if (me == null || to == null) {
			return a.setFCode(USER_NOT_EXIST).build();
		}
		boolean attach = !m.getFAttach().getFData().isEmpty();
		if (m.getFMessage().isEmpty() && !attach) {
			return a.setFCode(PARAM_ERROR).build();
		}
		TM_Message.Builder b = TM_Message.newBuilder(m).setFMid(s.newId("m")).setFType(TM_Message.Type.Chat)
				.setFFrom(me.uid).setFFromName(me.name.isEmpty() ? m.getFFromName() : me.name).setFToName(to.name)
				.setFDate(m.getFDate() > 0 ? m.getFDate() : s.now()).clearFAttach().clearFItem();
		if (attach) {
			b.setFAttach(s.putFile(m.getFAttach()));
		}
		TM_Message copy = b.build();
		s.deliver(copy);
		return a.setFCode(SUCCESS).setFMid(copy.getFMid()).build();
	}

	private static <T> List<T> page(List<T> list, int offset, int limit) {
		int from = Math.min(Math.max(offset, 0), list.size());
		int to = Math.min(from + (limit > 0 ? limit : DEFAULT_LIMIT), list.size());
		return new ArrayList<T>(list.subList(from, to));
	}
}
