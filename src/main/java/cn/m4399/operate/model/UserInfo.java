/*
 * Carries one logged-in account: state, code, user name, nick, uid, bound phone, server, avatar,
 * access token and account type. It can be built from explicit values, from a login JSON object
 * plus a server name, or from a Parcel. The Parcel constructor reads the ten strings in exactly
 * the order writeToParcel writes them, so any change must touch both. Account types are normalised
 * to one of three recognised values or "unknow".
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.User;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 用户信息实体类。
 */
public class UserInfo implements Parcelable {
	private String accessToken;
	private String accountType;
	private String avatarMiddle;
	private String bindedPhone;
	private String code;
	private String nick;
	private String name;
	private String server;
	private String state;
	private String uid;

	/**
	 * 构造方法
	 * 
	 * @param state
	 *            登录状态
	 * @param code
	 *            code
	 * @param name
	 *            用户名
	 * @param nick
	 *            昵称
	 * @param uid
	 *            uid
	 * @param bindedPhone
	 *            绑定的手机号
	 * @param server
	 *            server
	 * @param avatarMiddle
	 *            头像
	 * @param token
	 *            access token
	 * @param accountType
	 *            账号类型
	 */
	public UserInfo(String state, String code, String name, String nick,
			String uid, String bindedPhone, String server,
			String avatarMiddle, String token, String accountType) {
		this.setState(state);
		this.setCode(code);
		this.setName(name);
		this.setNick(nick);
		this.setUid(uid);
		this.setBindedPhone(bindedPhone);
		this.setServer(server);
		this.setAvatarMiddle(avatarMiddle);
		this.setAccessToken(token);
		setAccountType(accountType);
	}

	public UserInfo(JSONObject jsonObject, String server) {
		state = jsonObject.optString("state");
		code = jsonObject.optString("code");
		// isNull treats both a missing key and JSON null as absent and stores empty text, whereas
		// optString alone would turn JSON null into the text "null".
		name = jsonObject.isNull("username") ? "" : jsonObject
				.optString("username");
		nick = jsonObject.isNull("nick") ? "" : jsonObject.optString(
				"nick", "");
		// uid, state, code and access_token have no such guard, so a JSON null in them becomes the
		// text "null".
		uid = jsonObject.optString("uid");
		bindedPhone = jsonObject.isNull("bindedphone") ? "" : jsonObject
				.optString("bindedphone");
		avatarMiddle = jsonObject.isNull("avatar_middle") ? "" : jsonObject
				.optString("avatar_middle");
		accessToken = jsonObject.optString("access_token");
		// A missing account_type gives empty text, which normalises to "unknow".
		accountType = parseAccountType(jsonObject.optString("account_type"));

		this.server = server;
	}

	@SuppressLint("DefaultLocale")
	private String parseAccountType(String accountType) {
		if (accountType.toLowerCase().equals("4399")) {
			return "4399";
		}

		if (accountType.toLowerCase().equals("qq")) {
			return "qq";
		}

		if (accountType.toLowerCase().equals("weibo")) {
			return "weibo";
		}

		return "unknow";
	}

	/**
	 * Reads in the same order as writeToParcel; accountType is taken as stored, without
	 * normalising again.
	 */
	public UserInfo(Parcel in) {
		state = in.readString();
		code = in.readString();
		name = in.readString();
		nick = in.readString();
		uid = in.readString();
		bindedPhone = in.readString();
		server = in.readString();
		avatarMiddle = in.readString();
		accessToken = in.readString();
		accountType = in.readString();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBindedPhone() {
		return bindedPhone;
	}

	public void setBindedPhone(String bindedphone) {
		this.bindedPhone = bindedphone;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * The public User gets only uid, name, nick and state; the token and other fields are not
	 * passed on.
	 */
	public User toUser() {
		return new User(uid, name, nick, state);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(state);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(nick);
		dest.writeString(uid);
		dest.writeString(bindedPhone);
		dest.writeString(server);
		dest.writeString(avatarMiddle);
		dest.writeString(accessToken);
		dest.writeString(accountType);
	}

  /**
   * Required by Parcelable so instances can be rebuilt from a Parcel; newArray only allocates the
   * array.
   */
  public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

    @Override
    public UserInfo createFromParcel(Parcel in) {
        return new UserInfo(in);
    }

      @Override
    public UserInfo[] newArray(int size) {
        return new UserInfo[size];
    }
  };

	public String getAvatarMiddle() {
		return avatarMiddle;
	}

	public void setAvatarMiddle(String avatarMiddle) {
		this.avatarMiddle = avatarMiddle;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Falls back to "unknow" when StringUtils reports the stored type empty, for example a null
	 * value read from a Parcel.
	 */
	public String getAccountType() {
		if (StringUtils.isEmpty(accountType)) {
			return "unknow";
		}
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = parseAccountType(accountType);
	}

	@Override
	public String toString() {
		return "UserInfo: [" + getState() + ", " + getCode() + ", " + getName()
				+ ", " + getNick() + ", " + getUid() + ", " + getBindedPhone()
				+ ", " + getServer() + ", " + getAvatarMiddle() + ", "
				+ getAccessToken() + "," + getAccountType() + "]";
	}

}
