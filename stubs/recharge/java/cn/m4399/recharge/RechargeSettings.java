// Part of the stand-in for the recharge library cn.m4399.recharge: a plain stand-in of the billing service.
package cn.m4399.recharge;

/** Settings of the billing service; Builder.create() makes them the current ones. */
public class RechargeSettings {

	/** The settings made by the last Builder.create(), null before. */
	public static RechargeSettings current;

	public final boolean debugEnabled;
	public final String gameName;
	public final String gameUnion;
	public final int orientation;
	public final boolean supportExcess;
	public final String currencyName;
	public final int currencyRate;

	private RechargeSettings(Builder builder) {
		debugEnabled = builder.debugEnabled;
		gameName = builder.gameName;
		gameUnion = builder.gameUnion;
		orientation = builder.orientation;
		supportExcess = builder.supportExcess;
		currencyName = builder.currencyName;
		currencyRate = builder.currencyRate;
	}

	public static class Builder {

		private boolean debugEnabled;
		private String gameName;
		private String gameUnion;
		private int orientation;
		private boolean supportExcess;
		private String currencyName;
		private int currencyRate;

		public Builder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}

		public Builder setGameName(String gameName) {
			this.gameName = gameName;
			return this;
		}

		public Builder setGameUnion(String gameUnion) {
			this.gameUnion = gameUnion;
			return this;
		}

		public Builder setOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}

		public Builder setGameCurrency(String name, int rate) {
			this.currencyName = name;
			this.currencyRate = rate;
			return this;
		}

		public RechargeSettings create() {
			RechargeSettings settings = new RechargeSettings(this);
			current = settings;
			return settings;
		}
	}
}
