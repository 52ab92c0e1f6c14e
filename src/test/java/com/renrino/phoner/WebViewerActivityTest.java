package com.renrino.phoner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewerActivityTest {
    @Test
    public void loadsTheUrlItWasStartedWith() {
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1/faq.html";
        WebViewerActivity activity = Robolectric.buildActivity(WebViewerActivity.class,
                WebViewerActivity.createIntent(context, url)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
