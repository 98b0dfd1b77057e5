/*
 * Opens tel: links through the app's phone handling instead of the default URL span behaviour; any
 * other scheme is handled as a normal link.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Context;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.bravilin.utils.PhoneUtils;

public class QliqUrlSpan extends URLSpan {
	private Context mContext;

	public QliqUrlSpan(Context context, String url) {
		super(url);
		mContext = context;
	}

	@Override
	public void onClick(View widget) {
		Uri uri = Uri.parse(getURL());
		// The scheme check is case-sensitive, so only a lowercase "tel" scheme takes the phone
		// path.
		if ("tel".equals(uri.getScheme())){
			PhoneUtils.onPhoneUrlPressed(mContext, uri);
		}else{
			super.onClick(widget);
		}
	}
}
