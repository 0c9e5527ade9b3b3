/*
 * Exercises the SDK's screens: the floating pop window (open, close, drag, edge snap, silent logo,
 * back key), the forum page and user center it opens, and the web screen's history, sms and
 * download handling. The pop window is found among the window manager's views after an init with
 * the pop option on. Screens started by the game or by the user center are built from the intent
 * that was started last. User-center actions are clicked by list position, so the tests rely on
 * the order: bind phone, change password, logout.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.OperateActivity;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends SdkTestBase {

	private SDKPopContentView pop;

	private void showPopWindow() throws Exception {
		init("40027", true);
		// A measured width means layout has run, so the drag and snap checks below work on real
		// sizes.
		waitFor(() -> popView() != null && popView().getMeasuredWidth() > 0);
		pop = popView();
	}

	private void touch(int action, int x, int y) {
		// Both event times are the current uptime, so each event looks fresh; x and y are the
		// pointer position the drag follows.
		pop.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				action, x, y, 0));
	}

	private boolean listShown() {
		return pop.findViewById(id("pop_window_list")).getVisibility() == View.VISIBLE;
	}

	private int logoImage() {
		// The logo's drawable is compared by the resource id it was created from, which tells
		// which logo image is showing.
		return shadowOf(((ImageView) pop.findViewById(id("pop_window_logo"))).getDrawable()).getCreatedFromResId();
	}

	private OperateActivity openUserCenter() throws Exception {
		showPopWindow();
		pop.findViewById(id("pop_window_logo")).performClick();
		pop.findViewById(id("pop_window_list_user")).performClick();
		OperateActivity center = nextScreen(game);
		return center;
	}

	private String text(View root, String id) {
		return ((TextView) root.findViewById(id(id))).getText().toString();
	}

	private void clickAction(OperateActivity center, int position) {
		ListView actions = (ListView) center.findViewById(id("usercenter_action_list_view"));
		// performItemClick needs a row view, so the adapter makes one for the same position, and
		// the position is passed as the row id too.
		actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, position);
	}

	@Test
	public void thePopWindowOpensDragsSnapsSilencesAndCloses() throws Exception {
		showPopWindow();

		pop.findViewById(id("pop_window_logo")).performClick();
		assertTrue(listShown());
		pop.findViewById(id("pop_window_logo")).performClick();
		assertFalse(listShown());
		// A touch outside the window must leave the closed list closed.
		pop.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(listShown());

		touch(MotionEvent.ACTION_DOWN, 20, 20);
		touch(MotionEvent.ACTION_MOVE, 80, 120);
		touch(MotionEvent.ACTION_MOVE, 280, 200);
		// The window is dragged from (20,20) to (280,200) and released. The expected x below, 320
		// less half the logo's width, leaves half the logo past x 320 at the right edge.
		touch(MotionEvent.ACTION_UP, 280, 200);
		// Runs pending main-looper work so the snap has been applied before the layout params are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) pop.getLayoutParams();
		assertEquals(320 - pop.findViewById(id("pop_window_logo")).getWidth() / 2, params.x);

		int width = pop.getWidth();
		// After 3 s without use the logo switches to the silent right-side image. Its left padding
		// plus the image width fill the window's former width.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(FtnnRes.RDrawable("m4399_ope_pop_logo_slient_right"), logoImage());
		ImageView logo = (ImageView) pop.findViewById(id("pop_window_logo"));
		assertEquals(width, logo.getPaddingLeft() + logo.getDrawable().getIntrinsicWidth());

		// The first click on a silent logo only restores the normal image; the second opens the
		// list.
		pop.findViewById(id("pop_window_logo")).performClick();
		assertEquals(FtnnRes.RDrawable("m4399_ope_pop_logo"), logoImage());
		pop.findViewById(id("pop_window_logo")).performClick();
		assertTrue(listShown());
		// With the list open the window must be focusable, so the back key reaches it; the key is
		// consumed and closes the list.
		assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		assertTrue(pop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(listShown());
	}

	@Test
	public void theCircleItemOpensTheForumPage() throws Exception {
		showPopWindow();
		pop.findViewById(id("pop_window_logo")).performClick();
		pop.findViewById(id("pop_window_list_circle")).performClick();

		OperateActivity forum = nextScreen(game);
		// The forum URL is built from forums_id 77 in the config, and opening it closes the list.
		assertEquals("http://mobi.sdk-api.example/forums-mtag-77.html", shadowOf(webView(forum)).getLastLoadedUrl());
		assertFalse(listShown());
	}

	@Test
	public void theUserCenterShowsTheUserAndOpensTheServersPages() throws Exception {
		init("40027", false);
		login("alice", "pw");
		OperateActivity center = openUserCenter();

		assertEquals("Alice", text(center.getWindow().getDecorView(), "userinfo_nickname"));
		assertEquals(View.GONE, center.findViewById(id("userinfo_account_type")).getVisibility());
		ViewGroup bar = (ViewGroup) center.findViewById(id("inquiry_bar"));
		// The balance (12 in the data) arrives asynchronously and must be shown as 12, not 12.00.
		waitFor(() -> ((TextView) bar.getChildAt(0)).getText().toString().contains("12"));
		assertFalse(((TextView) bar.getChildAt(0)).getText().toString().contains("12.00"));

		clickAction(center, 0);
		waitFor(() -> shadowOf(center).peekNextStartedActivity() != null);
		// Taking the bind-phone intent here consumes it, so nextScreen below builds the
		// change-password page that action 1 starts.
		Intent bind = shadowOf(center).getNextStartedActivity();
		assertTrue(bind.getStringExtra("url").contains("page-BindPhone.html"));
		clickAction(center, 1);
		waitFor(() -> shadowOf(center).peekNextStartedActivity() != null);
		OperateActivity page = nextScreen(center);
		assertTrue(shadowOf(webView(page)).getLastLoadedUrl().contains("page-ChangePassword.html"));

		clickAction(center, 2);
		// The logout action calls the game's logout listener once, closes the center and signs the
		// user out.
		assertEquals(1, logouts);
		assertTrue(center.isFinishing());
		assertFalse(OperateCenter.getInstance().isLogin());
	}

	@Test
	public void aThirdPartyAccountGetsItsBadgeAndToastsAndSwitchesUser() throws Exception {
		init("40027", false);
		login("bob", "pw2");
		User[] switched = new User[1];
		OperateCenter.getInstance().setSwitchUserAccountListener(user -> switched[0] = user);
		OperateActivity center = openUserCenter();

		assertEquals("bob", text(center.getWindow().getDecorView(), "userinfo_nickname"));
		// This account's type is not the default one, so its badge is shown. Its first action
		// gives a warning toast instead of opening a page.
		assertEquals(View.VISIBLE, center.findViewById(id("userinfo_account_type")).getVisibility());
		clickAction(center, 0);
		assertEquals(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"), ShadowToast.getTextOfLatestToast());

		// Switching user closes the center and starts the sign-in page from the game. The listener
		// set above receives the newly signed-in user.
		center.findViewById(id("userinfo_switch_user")).performClick();
		assertTrue(center.isFinishing());
		signIn(nextScreen(game), "alice", "pw");
		waitFor(() -> switched[0] != null);
		assertEquals("1001", switched[0].getUid());
	}

	@Test
	public void theWebScreenFollowsHistoryHandsSmsAndDownloadsToTheSystemAndCloses() throws Exception {
		init("40027", false);
		OperateActivity.show(game, OperateActivity.SCREEN_WEB, "https://mobi.sdk-api.example/openapi/page-Help.html", "帮助");
		OperateActivity page = nextScreen(game);
		WebView webView = webView(page);

		ViewGroup bar = (ViewGroup) page.findViewById(id("webview_navigation_bar"));
		assertEquals("帮助", text(bar, "navigation_title"));
		// History is pushed onto the shadow so the back and forward buttons have entries; only the
		// calls are counted.
		shadowOf(webView).pushEntryToHistory("https://mobi.sdk-api.example/openapi/page-Help.html");
		shadowOf(webView).pushEntryToHistory("https://mobi.sdk-api.example/openapi/page-Next.html");
		page.findViewById(id("webview_go_back")).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		page.findViewById(id("webview_go_forward")).performClick();
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());

		// An sms: link is not loaded in the page. It is handed on as an activity start with the
		// same data.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:10086"));
		assertEquals("sms:10086", shadowOf(page).getNextStartedActivity().getDataString());
		// A download is handed to the system as an ACTION_VIEW start.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://mobi.api.example/files/x.apk", "", "", "", 1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
		// checkActivities(true) makes starts fail when no activity resolves. The sms link must
		// still be reported as handled, without throwing.
		shadowOf(page.getApplication()).checkActivities(true);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:10086"));

		page.findViewById(id("webview_close")).performClick();
		assertTrue(page.isFinishing());
	}
}
