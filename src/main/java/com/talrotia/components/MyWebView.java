package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The company information pages' WebView, inflated from their layouts (R.id.mywebview). */
public class MyWebView extends WebView {
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
