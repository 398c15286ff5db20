package com.tormetec.smartHome.WeighScale;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tormetec.smartHome.R;

/**
 * Fills the title bar of a scale screen (title_bar_left, title_bar_title, title_bar_right in its
 * layout). A tap on the left text calls onLeft, or closes the screen when onLeft is null.
 */
public class TitleBar
{
	public static void setTitleBar(final Activity activity, String left, String title, String right,
								   final ITitleBarLeftClick onLeft)
	{
		TextView leftView = (TextView) activity.findViewById(R.id.title_bar_left);
		((TextView) activity.findViewById(R.id.title_bar_title)).setText(title);
		((TextView) activity.findViewById(R.id.title_bar_right)).setText(right);
		leftView.setText(left);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onLeft != null) {
					onLeft.click();
				} else {
					activity.finish();
				}
			}
		});
	}
}
