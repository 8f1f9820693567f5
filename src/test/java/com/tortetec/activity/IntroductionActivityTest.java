/*
 * Checks, for two locales and two page types, that IntroductionActivity loads the matching HTML
 * asset into its WebView and that its back button closes it. Each case first sets the locale
 * qualifier and then builds a new activity with the "type" extra. It reads the WebView's last
 * loaded URL, opens the same asset to check its language, and taps back.
 */
package com.tortetec.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.candid.aian.R;
import com.tortetec.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntroductionActivityTest extends AppTestBase {

    @Test
    public void showsThePolicyOrTheAgreementFromAssetsInTheLocalesLanguage() throws Exception {
        // Each row holds a resource qualifier, the "type" extra and the expected asset name; the
        // zh-rCN rows expect the -hans pages.
        String[][] cases = {{"en-rUS", "privacy", "privacy-en.html"}, {"en-rUS", "user", "useragreement-en.html"},
                {"zh-rCN", "privacy", "privacy-hans.html"}, {"zh-rCN", "user", "useragreement-hans.html"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroductionActivity.class)
                    .putExtra("type", c[1]);
            IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
            String url = Shadows.shadowOf((WebView) activity.findViewById(R.id.wv_faq)).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + c[2], url);
            // The page is one of the app's assets, in the chosen language.
            try (InputStream page = activity.getAssets().open(c[2])) {
                String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
                // For a zh-rCN case the page must hold at least one code point from 0x4E00 to
                // 0x9FFF, and for an en-rUS case none. The asset name is the failure message.
                assertEquals(c[2], c[0].startsWith("zh"), html.codePoints().anyMatch(ch -> ch >= 0x4E00 && ch <= 0x9FFF));
            }
            activity.findViewById(R.id.iv_faq_back).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
