/*
 * Shows the signed-in user's account screen: a header with nickname, account type, username, youbi
 * balance and avatar; a navigation-bar button that finishes the activity; and a three-row action
 * list for binding a phone, changing the password and logging out. All data comes from the
 * SessionManager singleton's user info. The balance is fetched once through the header's inquiry
 * and cached in youbiBalance, where "-1" means not fetched yet, and it is carried through the
 * saved-state bundle. Taps on the rows are decided by accountType and hasPhoneBound. Bind-phone
 * and change-password post to a server and pass the returned result to the UserCenterListener, and
 * the other taps call it directly. refresh rereads the session and rebuilds the list.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.operate.ui.widget.UserInfoView;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.thirdparty.imageloader.core.DisplayImageOptions;
import cn.m4399.recharge.thirdparty.imageloader.core.ImageLoader;
import cn.m4399.recharge.thirdparty.imageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment {

	ListView				actionList		= null;
	UserInfoView 			userInfoView	= null;

	private UserCenterListener 	listener		= null;
	private MyProgressDialog 	progressDialog	= null;
	private NavigationBarView navigationBar = null;
	/**
	 * "-1" marks a balance not yet fetched; any other value is the fetched balance with a trailing
	 * ".00" removed.
	 */
	private String youbiBalance = "-1";
	/**
	 * Replaced by the session's account type in loadUserInfo; it is read only when a row is
	 * tapped.
	 */
	private String accountType = "4399";
	/**
	 * Set by initActionList: whether a "4399" account has a bound phone; false for other types.
	 */
	private Boolean hasPhoneBound = false;

	/**
	 * onPhoneBound and onPasswordChanged get the "result" string from a server reply whose code is
	 * "100".
	 */
	public interface UserCenterListener {
		public void onUserInfoClick();
		public void onPhoneBound(String uri);
		public void onPasswordChanged(String uri);
		public void onLogout();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the cached balance lets loadUserInfo skip a new inquiry after the fragment is
		// recreated.
		if(savedInstanceState != null) {
			youbiBalance = savedInstanceState.getString("youbi_balance", youbiBalance);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("youbi_balance", youbiBalance);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// When a balance is known, the bundle's entry is overwritten with the current value before
		// the superclass restores view state.
		if(!youbiBalance.equals("-1") && savedInstanceState != null) {
			savedInstanceState.remove("youbi_balance");
			savedInstanceState.putString("youbi_balance", youbiBalance);
		}
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentForm = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_usercenter"), container, false);

		// Navigation-bar
		navigationBar = (NavigationBarView)fragmentForm.findViewById(FtnnRes.RId("usercenter_navigation_bar"));
		navigationBar.setTitle(getString(FtnnRes.RString("m4399_ope_usercenter_nav_title")));
		
		// Action list 
		actionList = (ListView)fragmentForm.findViewById(FtnnRes.RId("usercenter_action_list_view"));
		// initActionList reads the account type from the session itself, so it does not depend on
		// loadUserInfo having set accountType first.
		initActionList();
		
		// User-info view
		userInfoView = (UserInfoView)fragmentForm.findViewById(FtnnRes.RId("usercenter_userinfo_view"));
		initBackButton();
		// The header is loaded before the progress dialog exists; the balance inquiry does not use
		// that dialog.
		loadUserInfo(getActivity());
		setUserInfoListener();
		
		// Init loading progress
		progressDialog = MyProgressDialog.create(getActivity(), FtnnRes.RStringStr("m4399_ope_loading_page"));
		
		return fragmentForm;
	}

	/**
	 * Load user info
	 * @param context
	 */
	private void loadUserInfo(Context context) {
		UserInfo userInfo = SessionManager.getInstance().getUserInfo();
		String nickName = userInfo.getNick();
		String userName = userInfo.getName();
		// The nickname falls back to the user name; if both are empty, the nickname view is left
		// unchanged.
		if(!StringUtils.isEmpty(nickName)) {
			userInfoView.setNickname(nickName);
		} else if(!StringUtils.isEmpty(userName)) {
			userInfoView.setNickname(userName);
		}
		
		// load account type
		userInfoView.setAccountType(userInfo.getAccountType());
		accountType = userInfo.getAccountType();
		
		// load user name
		userInfoView.setUsername(userName);
		
		// load youbi balance
		if(youbiBalance.equals("-1")) {
			// The inquiry runs only while no balance is cached. On success, "25.00" is stored as
			// "25", while "25.50" is kept as it is. A failed inquiry leaves "-1", so the next
			// refresh tries again.
			userInfoView.startInquiry(
							userInfo.getUid(), 
							userInfo.getAccessToken(), 
							SessionManager.getInstance().getGameInfo().getGameUnion(), 
							new InquiryBar.OnInquiryFinihsedListener() {
								@Override
								public void onInquiryFinished(boolean isSuccessful, String message, String value) {
									if(isSuccessful) {
										youbiBalance = value.replace(".00", "");
										userInfoView.setYoubiBalance(youbiBalance);
									}
								}
			});
		} else {
			userInfoView.setYoubiBalance(youbiBalance);
		}

		// Load avatar
		DisplayImageOptions options = new DisplayImageOptions.Builder()
								.displayer(new RoundedBitmapDisplayer(360))
								.showImageForEmptyUri(FtnnRes.RDrawable("m4399_ope_avatar_default"))
								.showImageOnFail(FtnnRes.RDrawable("m4399_ope_avatar_default"))
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.build();
		ImageLoader.getInstance().displayImage(userInfo.getAvatarMiddle(), userInfoView.getAvatar(), options);
	}
	
	/**
	 * Init back button
	 */
	private void initBackButton() {
		Button backButton = new Button(getActivity());
		backButton.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_nav_btn_selector"));
		backButton.setText(FtnnRes.RString("m4399_ope_usercenter_back_to_game"));
		
		// Padding is 17 by 10 dp scaled by screen density and truncated: at density 1.5 that gives
		// 25 and 15 px.
		float density = getResources().getDisplayMetrics().density;
		int buttonPaddingHorizontal = (int)(17 * density);
		int buttonPaddingVertical 	= (int)(10 * density);
		backButton.setPadding(	buttonPaddingHorizontal, buttonPaddingVertical, 
								buttonPaddingHorizontal, buttonPaddingVertical);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		backButton.setTextColor(0xff8f5005);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the hosting activity itself, not only this fragment.
				getActivity().finish();
			}
		});
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		navigationBar.addRightView(backButton, layoutParams);
	}
	
	/**
	 * Set listener
	 */
	private void setUserInfoListener() {
		if(userInfoView != null) {
			userInfoView.setSwitchUserListener(new UserInfoView.OnSwitchUserListener() {
				
				@Override
				public void onSwitchUser() {
					if(listener != null) {
						listener.onUserInfoClick();
					}
				}
			});
		}
	}
	
	/**
	 * Init action list
	 */
	@SuppressLint("NewApi")
	private void initActionList() {
		// Any account type other than the one in accountType's initializer counts as third-party.
		Boolean isLoginByThirdParty = !SessionManager.getInstance().getUserInfo().getAccountType().equals("4399");
		// data
		List<Map<String, String>> dataList = new ArrayList<>();
		// Row order 0 bind phone, 1 change password, 2 logout must match the positions handled in
		// onItemClick.
		for(int i = 0; i < 3; i++) {
			Map<String, String> viewData = new HashMap<>();
			switch(i) {
			case 0:
				// Third-party rows fill gray_title instead of title, so the layout shows that
				// row's text in its gray view and leaves the normal title empty.
				if(isLoginByThirdParty) {
					hasPhoneBound = false;
					viewData.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
					viewData.put("title", "");
					viewData.put("subTitle", "");
				} else {
					viewData.put("title", getString(FtnnRes.RString("m4399_ope_usercenter_action_bind_phone")));
					String phone = SessionManager.getInstance().getUserInfo().getBindedPhone();
					// A non-empty bound phone is shown as the subtitle and marks the row as
					// already bound; a null or empty one shows the prompt subtitle.
					if(phone != null && !phone.equals("")) {
						hasPhoneBound = true;
						viewData.put("subTitle", phone);
					} else {
						hasPhoneBound = false;
						viewData.put("subTitle", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_sub_title"));
					}

				}
				break;
			case 1:
				if(isLoginByThirdParty) {
					viewData.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				} else {
					viewData.put("title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				}
				break;
			case 2:
				viewData.put("title", getString(FtnnRes.RString("m4399_ope_usercenter_action_logout")));
				break;
			}
			
			dataList.add(viewData);
		}
		
		// adapter
		SimpleAdapter adapter = new SimpleAdapter(	
				getActivity(), 
				dataList,
				FtnnRes.RLayout("m4399_ope_view_usercenter_action_list"),
				new String[] { "title", "gray_title", "subTitle" },
				new int[] { FtnnRes.RId("usercenter_action_item_title"), FtnnRes.RId("usercenter_action_item_gray_title"), FtnnRes.RId("usercenter_action_item_sub_title") }	);
		
		// actions
		actionList.setAdapter(adapter);
		actionList.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		actionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position) {
					case 0:
						// hasPhoneBound is checked before the account type; it can be true only
						// for the default account type.
						if(hasPhoneBound) {
							showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_exist"));
						} else {
							// The default type starts the server flow. The two other known types
							// each get their own warning, and any other type gets the generic one.
							if(accountType.equals("4399")) {
								bindPhone();
							} else if(accountType.equals("qq")) {
								showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
							} else if(accountType.equals("weibo")) {
								showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
							} else {
								showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
							}
						}
						break;
					case 1:
						if(accountType.equals("4399")) {
							changePassword();
						} else if(accountType.equals("qq")) {
							showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
						} else if(accountType.equals("weibo")) {
							showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
						} else {
							showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
						}
						break;
					case 2:
						if(listener != null) {
							listener.onLogout();
						}						
						break;
				}
			}

			private void changePassword() {
				// A new client is made for each tap. The request sends the session as JSON, the
				// user's state and topbar=true.
				AsyncHttpClient httpClient = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SessionManager.getInstance().toJson());
				params.put("state", SessionManager.getInstance().getUserInfo().getState());
				params.put("topbar", "true");

				httpClient.post("https://mobi.sdk-api.example/openapi/oauth-ChangePassword.html", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							// Only code "100" calls the listener with the "result" url; other
							// codes end silently. A missing key throws JSONException, which shows
							// the error toast.
							String code = response.getString("code");
							if(code.equals("100")) {
								String uri = response.getString("result");
								listener.onPasswordChanged(uri);
							}
						} catch (JSONException e) {
							showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
					}

					// The dialog is shown when the request starts and hidden in onFinish, which
					// runs after success or failure.
					@Override
					public void onStart() {
						super.onStart();
						showProgress();
					}

					@Override
					public void onFinish() {
						hideProgress();
						super.onFinish();
					}
				});
			}

			private void bindPhone() {
				AsyncHttpClient httpClient = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SessionManager.getInstance().toJson());
				params.put("state", SessionManager.getInstance().getUserInfo().getState());
				params.put("topbar", "true");

				// Same request and reply handling as changePassword, but the result url goes to
				// onPhoneBound.
				httpClient.post("https://mobi.sdk-api.example/openapi/oauth-BindPhone.html", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							String code = response.getString("code");
							if(code.equals("100")) {
								String uri = response.getString("result");
								listener.onPhoneBound(uri);
							}
						} catch (JSONException e) {
							showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						showToast(FtnnRes.RStringStr("m4399_ope_error_known"));
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgress();
					}

					@Override
					public void onFinish() {
						hideProgress();
						super.onFinish();
					}
				});
			}
		});
	}
	
	/**
	 * Set listener
	 * @param listener
	 */
	public void setListener(UserCenterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Refresh
	 */
	public void refresh() {
		// The balance is queried again only if it is still "-1". initBackButton is not called
		// here, so refreshing adds no second back button.
		loadUserInfo(getActivity());
		initActionList();
	}

	/**
	 * Show progress dialog
	 */
	private void showProgress() {
		if (progressDialog != null && progressDialog.isShowing() == false) {
			progressDialog.show();
		}
	}

	/**
	 * Hide progress dialog
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing() == true) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Show toast
	 * @param msg
	 */
	private void showToast(String msg) {
		// Uses getActivity, so the toast needs the fragment to be attached when a reply arrives.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
