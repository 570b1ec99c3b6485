/*
 * A row view that inflates the help_row layout into itself and lets callers set its icon, text and
 * text alignment.
 */
package com.elvarix.selfiepro;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpRow extends LinearLayout {

	ImageView helpRowLayout;
	TextView textView;

	public HelpRow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If no inflater is returned, the child views stay null and the setters would throw
		// NullPointerException.
		if (inflater != null) {

			inflater.inflate(R.layout.help_row, this, true);
			textView = findViewById(R.id.helpRowText);
			helpRowLayout = findViewById(R.id.helpRowLayout);
		}
	}
	
	public void setImage(int resId){
		helpRowLayout.setImageResource(resId);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setTextGravity(int gravity) {
		textView.setGravity(gravity);
	}
}
