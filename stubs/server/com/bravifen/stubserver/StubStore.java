/*
 * Stand-in for the Talpic app's own server, which can't be had: not the real thing. Its
 * in-memory store: users with passwords, items with their files, likes, comments, follows,
 * offline messages, and the few things no client can create (tags, a banner, a newest version,
 * and the images that tags and banners point at).
 */
package com.bravifen.stubserver;

import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetBanner.Banner;
import com.bravifen.model.protoBuf.TalpicModel.TM_Comment;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Role;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Not thread safe: the server handles every request under this object's lock.
 */
class StubStore {

	static final class User {
		long uid;
		String email, password, name = "", qqOid, weiboOid;
		String avatarFid = "", audioFid = "", interest = "", signature = "";
		TM_Sex sex = TM_Sex.None;
		long birthday;
		TM_Role role = TM_Role.Normal;
	}

	static final class Item {
		String id, title = "";
		long author, cdate;
		List<Integer> tags = new ArrayList<Integer>();
		List<TM_Payload> files = new ArrayList<TM_Payload>();
		TM_Geo_Info geo;
		int share, hot;
		Set<Long> likers = new HashSet<Long>();
	}

	static final class Comment {
		String id, itemId, text = "", replyToCommId;
		long author, replyTo, cdate;
		TM_Payload file;
	}

	static final class Follow {
		final long from, to, date;

		Follow(long from, long to, long date) {
			this.from = from;
			this.to = to;
			this.date = date;
		}
	}

	final TalpicStubServer server;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	final List<Follow> follows = new ArrayList<Follow>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<Long, List<TM_Message>> offline = new HashMap<Long, List<TM_Message>>();

	// Seeds: what no client can create. The images of activities and banners are fetched by the
	// app over HTTP, from the server's own HTTP port (seed).
	final int tagVersion = 1;
	int bannerVersion = 1;
	List<ItemTag> tags;
	List<Banner> banners;
	/** The seeded files by URL path: small solid PNGs and the newest version's package; filled once by seed. */
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final int newestVersion = 2;
	final String newestVersionName = "1.1", newestVersionNotes = "Talpic stand-in server's newest version";
	/** Where the newest version's package is served (seed). */
	String updateUrl;

	private long lastStamp, lastUid = 10000, lastId;

	StubStore(TalpicStubServer server) {
		this.server = server;
	}

	/** Seeds tags and banners, with image URLs under base (the server's HTTP address). */
	void seed(String base) {
		tags = Arrays.asList(tag(1, "风景", "Scenery", null), tag(2, "美食", "Food", null),
				tag(3, "宠物", "Pets", null), tag(4, "旅行", "Travel", null),
				tag(5, "春日随拍", "Spring snapshots", image(base, "/talpic/act/5.png", 0x7CB342)),
				tag(6, "声音日记", "Voice diary", image(base, "/talpic/act/6.png", 0x29B6F6)));
		banners = Arrays.asList(Banner.newBuilder()
				.setFUrl(image(base, "/talpic/banner/1.png", 0xFB8C00)).setFExtra(5).build());
		// a stand-in package: 64 KB of text, so that a download shows its progress
		byte[] apk = new byte[64 * 1024];
		byte[] line = ("Talpic " + newestVersionName + " stand-in package\n").getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < apk.length; i++) {
			apk[i] = line[i % line.length];
		}
		images.put("/talpic/android/talpic.apk", apk);
		updateUrl = base + "/talpic/android/talpic.apk";
	}

	/** Makes a 160x64 PNG of one colour, served at path; returns its URL. */
	private String image(String base, String path, int rgb) {
		BufferedImage img = new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		images.put(path, out.toByteArray());
		return base + path;
	}

	private static ItemTag tag(int id, String cn, String en, String actUrl) {
		ItemTag.Builder b = ItemTag.newBuilder().setFId(id).setFNameCn(cn).setFNameEn(en);
		return (actUrl == null ? b : b.setFIsAct(true).setFActUrl(actUrl)).build();
	}

	/** A strictly increasing time in ms, so that time cursors never skip a row. */
	long now() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	String newId(String prefix) {
		return prefix + (++lastId);
	}

	User newUser() {
		User u = new User();
		u.uid = ++lastUid;
		users.put(u.uid, u);
		return u;
	}

	User user(long uid) {
		User u = users.get(uid);
		if (u == null) {
			throw new IllegalArgumentException("no user " + uid);
		}
		return u;
	}

	User find(String email, String name, String qq, String weibo) {
		for (User u : users.values()) {
			if ((email != null && email.equalsIgnoreCase(u.email)) || (name != null && name.equalsIgnoreCase(u.name))
					|| (qq != null && qq.equals(u.qqOid)) || (weibo != null && weibo.equals(u.weiboOid))) {
				return u;
			}
		}
		return null;
	}

	/** Stores the payload's bytes under a new fid; returns the payload without data. */
	TM_Payload putFile(TM_Payload p) {
		String fid = newId("f");
		files.put(fid, p.getFData().toByteArray());
		return TM_Payload.newBuilder(p).clearFData().setFSize(p.getFData().size()).setFFid(fid).build();
	}

	boolean following(long from, long to) {
		for (Follow f : follows) {
			if (f.from == from && f.to == to) {
				return true;
			}
		}
		return false;
	}

	boolean visible(Item i, long viewer) {
		return i.share == 0 || i.author == viewer;
	}

	/** The latest position a user published from; users send no position of their own. */
	TM_Geo_Info geoOf(long uid) {
		TM_Geo_Info geo = null;
		for (Item i : items.values()) {
			if (i.author == uid && i.geo != null) {
				geo = i.geo;
			}
		}
		return geo;
	}

	/** Great-circle distance in km. */
	static double distance(TM_Geo_Info a, TM_Geo_Info b) {
		double la1 = Math.toRadians(a.getFLatitude()), la2 = Math.toRadians(b.getFLatitude());
		double dla = la2 - la1, dlo = Math.toRadians(b.getFLongitude() - a.getFLongitude());
		double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** A user as the viewer sees it: counts, and whether the viewer follows this user. */
	TM_User.Builder userView(User u, long viewer) {
		int works = 0, followerCount = 0, fanCount = 0;
		for (Item i : items.values()) {
			if (i.author == u.uid && visible(i, viewer)) {
				works++;
			}
		}
		for (Follow f : follows) {
			followerCount += f.from == u.uid ? 1 : 0;
			fanCount += f.to == u.uid ? 1 : 0;
		}
		return TM_User.newBuilder().setFUid(u.uid).setFName(u.name).setFSex(u.sex).setFAvatarFid(u.avatarFid)
				.setFAuidoFid(u.audioFid).setFBirthday(u.birthday).setFInterest(u.interest)
				.setFSignature(u.signature).setFRole(u.role).setFFollowed(following(viewer, u.uid))
				.setFWorkCount(works).setFFollowerCount(followerCount).setFFanCount(fanCount);
	}

	/** An item with its author's name and avatar and its comment count; files carry no data. */
	TM_Item_Info itemView(Item i) {
		User a = user(i.author);
		int commCount = 0;
		for (Comment c : comments.values()) {
			commCount += c.itemId.equals(i.id) ? 1 : 0;
		}
		TM_Item_Info.Builder b = TM_Item_Info.newBuilder().setFItemId(i.id).setFTitle(i.title)
				.setFShareStatus(i.share).addAllFTags(i.tags).addAllFFiles(i.files).setFAuthorId(a.uid)
				.setFAuthorName(a.name).setFAuthorAvatar(a.avatarFid).setFCdate(i.cdate)
				.setFCommCount(commCount).setFPosCount(i.likers.size());
		return (i.geo == null ? b : b.setFGeo(i.geo)).build();
	}

	TM_Comment commentView(Comment c) {
		User a = user(c.author);
		TM_Comment.Builder b = TM_Comment.newBuilder().setFId(c.id).setFItemId(c.itemId).setFAuthorId(a.uid)
				.setFAuthorName(a.name).setFAuthorAvatar(a.avatarFid).setFCdate(c.cdate).setFText(c.text);
		if (c.file != null) {
			b.setFFile(c.file);
		}
		if (c.replyTo != 0) {
			b.setFReplyToId(c.replyTo).setFReplyToName(user(c.replyTo).name);
		}
		if (c.replyToCommId != null) {
			b.setFReplyToCommId(c.replyToCommId);
		}
		return b.build();
	}

	/** Removes an item with its comments and every file they hold. */
	void removeItem(Item i) {
		items.remove(i.id);
		for (TM_Payload p : i.files) {
			files.remove(p.getFFid());
		}
		for (Comment c : new ArrayList<Comment>(comments.values())) {
			if (c.itemId.equals(i.id)) {
				removeComment(c);
			}
		}
	}

	void removeComment(Comment c) {
		comments.remove(c.id);
		if (c.file != null) {
			files.remove(c.file.getFFid());
		}
	}

	/** Pushes a message to its receiver, or keeps it as an offline message while they are away. */
	void deliver(TM_Message m) {
		if (!server.push(m.getFTo(), m)) {
			List<TM_Message> queue = offline.get(m.getFTo());
			if (queue == null) {
				offline.put(m.getFTo(), queue = new ArrayList<TM_Message>());
			}
			queue.add(m);
		}
	}

	/** A notice from one user to another (follow, comment, reply), with the item it is about. */
	void notice(TM_Message.Type type, User from, long to, Item item) {
		TM_Message.Builder b = TM_Message.newBuilder().setFMid(newId("m")).setFType(type).setFFrom(from.uid)
				.setFFromName(from.name).setFTo(to).setFToName(user(to).name).setFDate(now());
		if (item != null) {
			b.setFMessage(item.title).setFItem(itemView(item));
		}
		deliver(b.build());
	}
}
