package cn.m4399.operate;

/**
 * The user handed to the game by login, auto-login and getCurrentAccount. An empty User (all
 * fields "") stands for no user.
 */
public class User {

	private String uid;
	private String name;
	private String nick;
	private String state;

	public User() {
		this("", "", "", "");
	}

	public User(String uid, String name, String nick, String state) {
		this.uid = uid;
		this.name = name;
		this.nick = nick;
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return "User: [" + uid + ", " + name + ", " + nick + ", " + state + "]";
	}
}
