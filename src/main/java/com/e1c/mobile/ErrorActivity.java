/*
 * Shows a fixed error message with three buttons: OK closes the screen, More hides itself, reveals
 * Copy and replaces the message with the "stack" extra from the launching intent, and Copy puts
 * the displayed text on the clipboard.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ErrorActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.error_btn_ok)
			finish();
		else if (view.getId() == R.id.error_btn_copy)
			Clipboard.copyText(this, ((TextView)findViewById(R.id.error_text)).getText().toString());
		else if (view.getId() == R.id.error_btn_more)
		{
			view.setVisibility(View.GONE);
			findViewById(R.id.error_btn_copy).setVisibility(View.VISIBLE);
			String text = getIntent().getStringExtra("stack");
			((TextView)findViewById(R.id.error_text)).setText(text);
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// setFinishOnTouchOutside exists from API 11; false keeps a touch outside the window from
		// closing it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setFinishOnTouchOutside(false);
		
		setContentView(R.layout.show_error);
		
		((TextView)findViewById(R.id.error_text)).setText(R.string.error_text);
		findViewById(R.id.error_btn_ok).setOnClickListener(this);
		findViewById(R.id.error_btn_copy).setOnClickListener(this);
		findViewById(R.id.error_btn_more).setOnClickListener(this);
	}
}
