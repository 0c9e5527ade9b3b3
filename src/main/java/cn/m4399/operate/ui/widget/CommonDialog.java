/*
 * Builds a dialog without a window title from one fixed layout, holding a title row with an
 * optional logo, a message and up to two buttons. The caller creates it, sets any listeners, then
 * calls setParams, which inflates the layout, fills title, message, logo and cancelability from a
 * DialogParams, and shows, labels and binds buttons by how many texts it holds. Each setParams
 * call inflates a fresh contentView, so views found before it belong to the old one; subclasses
 * add their own views to contentView after it returns.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class CommonDialog extends Dialog {

	// populate dialog attributes and buttons and ui attributes
	protected DialogParams params;
	// dialog event listener
	protected OnRightClickListener rightListener;
	protected OnLeftClickListener leftListener;
	
	protected TextView messageText;
	protected TextView titleText;
	protected ImageView logoView;
	private LinearLayout titleContainer;

	protected Context mContext;
	protected Button leftButton;
	protected Button rightButton;
	protected View contentView;
	
	/**
	 * indirect initialize CommonDialog in this way, then call setParams and bind events
	 */
	public CommonDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}


	/**
	 * Stores both listeners before building, because setupButtons reads them to decide which
	 * single button to show.
	 */
	public void setParams(DialogParams params, OnRightClickListener rightListener,
			OnLeftClickListener leftListener) {
		this.params = params;
		this.rightListener = rightListener;
		this.leftListener = leftListener;
		
		init();
		fillContent();
		setupButtons();
	}
	
	/**
	 * Keeps the listeners set earlier, so set them first: the one-button case picks its button
	 * from them during this call.
	 */
	public void setParams(DialogParams params) {
        this.params = params;
        
        init();
        fillContent();
        setupButtons();
    }
	
	public void setRightListener(OnRightClickListener listener) {
		this.rightListener = listener;
	}
	
	public void setLeftListener(OnLeftClickListener listener) {
		this.leftListener = listener;
	}
	
	/**
	 * The int overload is empty, so a layout id passed here shows nothing; content goes in through
	 * the View overload that init calls.
	 */
	@Override
	public void setContentView(int layoutResID) {
	}


	private void init() {

		contentView = LayoutInflater.from(mContext).inflate(
				FtnnRes.RLayout("m4399_ope_dialog_common"), null);
		// inflate layout and use it as the dialog content
		setContentView(contentView);
	}
	
	private void fillContent() {
		titleContainer = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_title_container"));
		messageText = (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));
		titleText = (TextView) titleContainer.findViewById(FtnnRes.RId("tv_dialog_title"));
		logoView = (ImageView) titleContainer.findViewById(FtnnRes.RId("iv_dialog_title_logo"));
		messageText.setText(params.message);
		titleText.setText(params.title);
		setCancelable(params.cancelable);
		// A logo id of 0, the field's default, hides the logo slot.
		if(params.logoResId == 0) {
			logoView.setVisibility(View.GONE);
		} else {
			logoView.setVisibility(View.VISIBLE);
			logoView.setImageResource(params.logoResId);
		}
	}

	/**
	 * set up button visibility, texts and click listeners
	 */
	protected void setupButtons() {
		int btnLen = params.buttonTexts.length;
		
		leftButton = (Button) contentView
				.findViewById(FtnnRes.RId("btn_dialog_left"));
		rightButton = (Button) contentView
				.findViewById(FtnnRes.RId("btn_dialog_right"));

		// Two texts show both buttons. One text uses the left button if a left listener exists,
		// else the right one if a right listener exists, else leaves both as inflated. Any other
		// length leaves the buttons as inflated.
		switch(btnLen) {
		case 0:
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			break;
		case 1:
			if (leftListener != null) {
				rightButton.setVisibility(View.GONE);
				leftButton.setText(params.buttonTexts[0]);
				bindLeftButton();
			} else if(rightListener != null) {// rightListener != null
				leftButton.setVisibility(View.GONE);
				rightButton.setText(params.buttonTexts[0]);
				bindRightButton();
			}
			break;
		case 2:
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setText(params.buttonTexts[0]);
			rightButton.setText(params.buttonTexts[1]);

			bindRightButton();
			bindLeftButton();
		}
		

	}

	private void bindLeftButton() {
		// The listener field is read at click time, so a later setLeftListener changes what this
		// button calls.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftListener.onLeftClick();
			}
		});
	}

	private void bindRightButton() {
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightListener.onRightClick();
			}
		});
	}


	public static class DialogParams{

		/**
		 * Must be non-null, since setupButtons takes its length.
		 */
		public String[] buttonTexts;
		public String message;
        public boolean cancelable = true;
        public String title;
        public int logoResId;
	}


	public interface OnRightClickListener {

		public void onRightClick();
	}
	
	public interface OnLeftClickListener {

		public void onLeftClick();
	}
}
