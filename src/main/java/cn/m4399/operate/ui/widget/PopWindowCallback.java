package cn.m4399.operate.ui.widget;

/**
 * Implemented by whatever shows the pop window; SDKPopContentView reports each change to it.
 */
public interface PopWindowCallback {

	void onExpand();

	void onCollapse();

	/**
	 * Screen position of the window's top left corner; a width or height of -1 keeps the current
	 * one.
	 */
	void updatePosition(int x, int y, int width, int height);
}
