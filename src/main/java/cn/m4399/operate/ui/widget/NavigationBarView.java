/*
 * A title bar that inflates its own layout into itself and exposes a settable title plus a
 * right-hand slot to which callers add views.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class NavigationBarView extends LinearLayout {

	LinearLayout rightViewGroup = null;
	TextView titleView = null;

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	private void init(Context context) {
		// Passing this as the root attaches the bar's layout as this LinearLayout's child in one
		// step.
		View navigationView = LayoutInflater.from(context).inflate(
				FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
		rightViewGroup = (LinearLayout) navigationView
				.findViewById(FtnnRes.RId("navigation_right_view_group"));
		titleView = (TextView) navigationView
				.findViewById(FtnnRes.RId("navigation_title"));
	}

	public void addRightView(View rightView, LinearLayout.LayoutParams layoutParamas) {
		if (rightViewGroup != null) {
			rightViewGroup.addView(rightView, layoutParamas);

		}
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}


}
