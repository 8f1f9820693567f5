/*
 * Shows a bundled HTML page in a WebView: the privacy page when the "type" extra is "privacy",
 * otherwise the user agreement. Each comes in a Chinese and an English version, picked from the
 * device locale, and the back image, the only registered click target, closes the screen.
 */
package com.tortetec.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.candid.aian.R;

import java.util.Locale;

public class IntroductionActivity extends FragmentActivity implements View.OnClickListener {

    private WebView mWebView;
    private ImageView ivBack;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        type = getIntent().getStringExtra("type");
        mWebView = (WebView) findViewById(R.id.wv_faq);
        ivBack = (ImageView) findViewById(R.id.iv_faq_back);
        webSetting();

        String language;
        // On Android N and later the first entry of the user's locale list is used, on older
        // versions the default Locale. Example: "zh_TW_#Hant" or "zh_CN" loads the hans page,
        // "en_US" the English one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = LocaleList.getDefault().get(0).toString();
        } else {
            language = Locale.getDefault().toString();
        }

        Log.e("tag","locale:" + language);
        if ("privacy"
                .equals(type)) {
            mWebView.loadUrl(language.contains("Hant") || language.contains("TW") || language.contains("HK") || language.contains("Hans") || language.contains("zh_CN") ? "file:///android_asset/privacy-hans.html" : "file:///android_asset/privacy-en.html");
        } else {
            mWebView.loadUrl(language.contains("Hant") || language.contains("TW") || language.contains("HK")|| language.contains("Hans") || language.contains("zh_CN")? "file:///android_asset/useragreement-hans.html" : "file:///android_asset/useragreement-en.html");
        }


        ivBack.setOnClickListener(this);
    }

    private void webSetting() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        //设置自适应屏幕，两者合用
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //将图片调整到适合webview的大小
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // 缩放操作
        mWebView.getSettings().setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        mWebView.getSettings().setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
