/*
 * Loads every language's texts from one JSON asset and keeps a current language code for lookups.
 * The constructor settles the language once, and setLanguage can change it later. Lookups go from
 * the current language to English and finally to the key itself.
 */
package com.fenroren.tsugunai;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The app's own texts from assets/localize.json, by language code. An empty language means the
 * device's language when the texts have it, else English.
 */
public class LocalizeModel {
    private JSONObject texts;
    private String language;

    public LocalizeModel(Context context, String language) {
        texts = ConfigModel.readJSONAsset(context, "localize.json");
        // A language given explicitly is kept even when the asset has no entry for it; getText
        // then falls back to English.
        if (language == null || language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
            // For example, a device set to "fr" with no "fr" object in the asset ends up using
            // "en".
            if (!texts.has(language)) {
                language = "en";
            }
        }
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The value is not checked against the loaded texts.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Falls back to the English text, then to the key itself.
     */
    public String getText(String key) {
        // For example, with language "de" and key "ok": if "de" has "ok", that text is returned.
        // Otherwise the "en" text is used, and if neither has it, "ok" itself is returned.
        JSONObject current = texts.optJSONObject(language);
        if (current != null && current.has(key)) {
            return current.optString(key);
        }
        JSONObject english = texts.optJSONObject("en");
        return english != null ? english.optString(key, key) : key;
    }
}
