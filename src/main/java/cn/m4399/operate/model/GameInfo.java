package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnLog;

public class GameInfo {
	private String name;
	private String pkgName;
	private String version;
	private String gameKey;
	private String gameUnion;
	private String gameSecret;
	private int versionCode;
	private String md5File;
	private String gameNotice;
	private int forumId = -1;
	private String forumUrl;

	public GameInfo(String name, String pkgName, String version, String gameKey, String gameSecret) {
		this.setName(name);
		this.setPkgName(pkgName);
		this.setVersion(version);
		this.setGameKey(gameKey);
		this.setGameSecret(gameSecret);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getGameKey() {
		return gameKey;
	}

	public void setGameKey(String gameKey) {
		this.gameKey = gameKey;
	}

	public String getGameUnion() {
		return gameUnion;
	}

	public void setGameUnion(String gameUnion) {
		this.gameUnion = gameUnion;
	}

	public String getGameSecret() {
		return gameSecret;
	}

	public void setGameSecret(String gameSecret) {
		this.gameSecret = gameSecret;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getMd5File() {
		return md5File;
	}

	public void setMd5File(String md5File) {
		this.md5File = md5File;
	}

	public String getGameNotice() {
		return gameNotice;
	}

	public void setGameNotice(String gameNotice) {
		this.gameNotice = gameNotice;
	}

	@Override
	public String toString() {
		return "GameInfo: [" + getName() + ", " + getPkgName() + ", " + getVersion() + ", "
				+ getGameKey() + ", " + getGameUnion() + ", " + getGameSecret()
				+ ", " + hasForum() + ", " + getForumUrl() + ", "
				+ "]";
	}

	public void setForumId(int forumId) {
		FtnnLog.d("GameInfo", "setForcums ID " + forumId);
		this.forumId = forumId;
	}

	public int getForumId() {
		return forumId;
	}

	public boolean hasForum() {
		if (forumId > 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getForumUrl() {
		return forumUrl;
	}

	public void setForumUrl(String url) {
		this.forumUrl = url;
	}
}
