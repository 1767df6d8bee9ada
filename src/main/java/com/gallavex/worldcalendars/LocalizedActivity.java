/*
 * Records the saved language tag at attach time and wraps the base context through AppLanguage;
 * before Android 13, onResume recreates the activity when the saved tag has changed since then.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/** Keeps full-screen Android views aligned with the saved app-localized language. */
abstract class LocalizedActivity extends Activity {
    private String attachedLanguage;

    @Override protected void attachBaseContext(Context base) {
        attachedLanguage = AppLanguage.tag(base);
        super.attachBaseContext(AppLanguage.context(base));
    }
    @Override protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !AppLanguage.tag(this).equals(attachedLanguage)) recreate();
    }
}
