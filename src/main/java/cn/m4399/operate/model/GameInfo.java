/*
 * Mutable record of the running game. Name, package, version string, key and channel are set at
 * construction; version code, file MD5, installed APK path, union, client id and forum id are
 * filled in later through setters. GameUpdateController reads versionCode and md5File for the
 * upgrade check and apkPath as the base file for patching.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnLog;

public class GameInfo {
	private String name;
	private String pkgName;
	private String version;
	private String gameKey;
	private String gameUnion;
	private String gameChannel;
	private int versionCode;
	private String md5File;
	private String apkPath;
	/**
	 * -1 marks no forum; hasForum is true only above 0, so 0 also counts as none.
	 */
	private int forumId = -1;
	private String clientId;

	/**
	 * gameUnion, versionCode, md5File, apkPath and clientId are not set here and stay null or 0
	 * until their setters run.
	 */
	public GameInfo(String name, String pkgName, String version, String gameKey, String gameChannel) {
		this.setName(name);
		this.setPkgName(pkgName);
		this.setVersion(version);
		this.setGameKey(gameKey);
		this.setGameChannel(gameChannel);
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

	public String getGameChannel() {
		return gameChannel;
	}

	public void setGameChannel(String gameChannel) {
		this.gameChannel = gameChannel;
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

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	/**
	 * Prints hasForum rather than the raw forum id, and leaves out versionCode, md5File and
	 * apkPath.
	 */
	@Override
	public String toString() {
		return "GameInfo: [" + getName() + ", " + getPkgName() + ", " + getVersion() + ", "
				+ getGameKey() + ", " + getGameUnion() + ", " + getGameChannel()
				+ ", " + hasForum() + ", " + getClientId() + ", "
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

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
