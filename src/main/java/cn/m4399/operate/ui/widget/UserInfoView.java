/*
 * Shows the signed-in account: avatar, nickname, prefixed username, an account-type icon, and an
 * InquiryBar that fetches or shows a balance between fixed prefix and unit labels. The layout is
 * inflated into this view at construction, and the switch-user button forwards taps to a listener
 * set later.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UserInfoView extends LinearLayout {

	private ImageView avatarView = null;
	private TextView nicknameView = null;
	private TextView usernameView = null;
	private ImageView accountTypeView = null;
	private InquiryBar inquiryBar = null;

	/**
	 * May stay null, in which case switch-user taps are ignored.
	 */
	private OnSwitchUserListener switchUserListener;

	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View userInfoView = LayoutInflater.from(context).inflate(
				FtnnRes.RLayout("m4399_ope_view_user_info"), this);
		avatarView = (ImageView) userInfoView
				.findViewById(FtnnRes.RId("userinfo_avatar"));
		nicknameView = (TextView) userInfoView
				.findViewById(FtnnRes.RId("userinfo_nickname"));
		usernameView = (TextView) userInfoView
				.findViewById(FtnnRes.RId("userinfo_username"));
		Button switchUserBtn = (Button) userInfoView
        		.findViewById(FtnnRes.RId("userinfo_switch_user"));
		accountTypeView = (ImageView) userInfoView
				.findViewById(FtnnRes.RId("userinfo_account_type"));
		inquiryBar = (InquiryBar) userInfoView
				.findViewById(FtnnRes.RId("inquiry_bar"));
		// Prefix and unit are fixed here at construction; callers later supply only the inquiry
		// inputs or a balance.
		inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
		inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
		switchUserBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(switchUserListener == null) {
					return;
				}
				switchUserListener.onSwitchUser();
			}
		});
	}
	


	public void setNickname(String nickname) {
		if (nicknameView != null) {
			nicknameView.setText(nickname);
		}
	}

	/**
	 * The null check guards only the bar. uid, token and gameUnion are passed to it as given.
	 */
	public void startInquiry(String uid, String token,
			String gameUnion, InquiryBar.OnInquiryFinihsedListener listener) {
		if (inquiryBar != null)
			inquiryBar.startInquiry(uid, token, gameUnion, listener);
	}

	public void setYoubiBalance(String balance) {
		if (inquiryBar != null)
			inquiryBar.setYoubiBalance(balance);
	}

	/**
	 * The label is prepended directly, so any separator must be part of the label string.
	 */
	public void setUsername(String username) {
		if (usernameView != null)
			usernameView.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label")+ username);
	}

	/**
	 * Exposed so callers can load the avatar image; this class never sets it.
	 */
	public ImageView getAvatar() {
		return avatarView;
	}

	public void setSwitchUserListener(OnSwitchUserListener listener) {
		this.switchUserListener =  listener; 
	}


	public interface OnSwitchUserListener {

		public void onSwitchUser();
	}

	/**
	 * value must be non-null. "4399" hides both the username and the type icon. Any other value
	 * shows them, with "qq" and "weibo" mapped to their own icons and everything else to the
	 * unknown icon.
	 */
	public void setAccountType(String value) {
		if(value.equals("4399")) {
			usernameView.setVisibility(View.GONE);
			accountTypeView.setVisibility(View.GONE);
		} else {
			usernameView.setVisibility(View.VISIBLE);
			accountTypeView.setVisibility(View.VISIBLE);
			if(value.equals("qq")) {
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_qq"));
			} else if(value.equals("weibo")) {
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo"));
			} else {
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_unknow"));
			}
		}
	}
}
