/*
 * For each element directly under the root (depth 2), keeps its trimmed text under its tag name,
 * and a later duplicate replaces an earlier one. For example, <config><ServerUrl> a
 * </ServerUrl></config> gives ServerUrl -> "a". A missing resource or an element holding child
 * elements is logged, and whatever was gathered is returned.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML config resource whose root holds one element a setting: name -> text.
 */
public final class ConfigReader {
    private ConfigReader() {
    }

    public static Map<String, String> read(Context context, int xmlResId) {
        Map<String, String> config = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String name = parser.getName();
                    config.put(name, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            CyPushLog.error(e);
        }
        return config;
    }
}
