/*
 * Persists recently used account names as a single comma-joined string under the key "accounts",
 * with the newest name first and at most five names. init must be called before any other method,
 * because properties stays null until then.
 */
package cn.m4399.operate.store;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

/**
 * @description Saves the cached account names
 */
public class AccountStore {

	private PropertyUtils properties;

	private static AccountStore instance;

	private AccountStore() {
	}

	public static AccountStore getInstance() {
		synchronized (AccountStore.class) {
			if (instance == null) {
				instance = new AccountStore();
			}
		}

		return instance;
	}

	public AccountStore init(Context context) {
		properties = new PropertyUtils(context, "ope_sdk", "accounts");
		return this;
	}

	// The account list wouldn't to duplicate
	public void addAccount(String username) {
		String[] usernames = getAccounts();
		String tempName = username;

		// With nothing stored yet, the new name is saved by itself.
		if (usernames == null) {
			saveAccounts(username);
		} else {
			int length = usernames.length;
			// loop_to counts the older names kept. After four, the rest are skipped, so at most
			// five names are saved. Stored a,b,c,d,e plus c saves c,a,b,d,e; stored a,b,c,d,e plus
			// f saves f,a,b,c,d.
			int loop_to = 0;
			for (int i = 0; i < length; i++) {
				if (username.equals(usernames[i]) || loop_to >= 4) {
					continue;
				} else {
					loop_to++;
					tempName += "," + usernames[i];
				}
			}
			saveAccounts(tempName);
		}
	}

	/**
	 * Rebuilds the list without every entry equal to username and saves it even when nothing
	 * matched. Returns true when at least one entry matched.
	 */
	public boolean removeAccount(String username) {
		String[] usernames = getAccounts();
		if (usernames == null) {
			return false;
		}
		String tempName = "";
		int index = -1;
		for (int i = 0; i < usernames.length; i++) {
			if (username.equals(usernames[i])) {
				index = i;
			} else {
				if (tempName.length() != 0) {
					tempName += ("," + usernames[i]);
				} else {
					tempName = usernames[i];
				}
			}
		}
		// Removing the only name stores "", which getAccounts then splits into a one-element array
		// holding "".
		saveAccounts(tempName);
		return index != -1;
	}

	private void saveAccounts(String usernames) {
		properties.setProperty("accounts", usernames);
	}

	/**
	 * Returns null when nothing has ever been saved.
	 */
	public String[] getAccounts() {
		String tempStr = properties.getProperty("accounts", null);
		if (tempStr == null) {
			return null;
		}
		return tempStr.split(",");
	}

	public String getAccountsRaw() {
		return properties.getProperty("accounts");
	}
}
