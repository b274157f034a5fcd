package jp.zenvanex.omotenashi.core;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Class that gets the version of the FCM SDK contained in the project.
 */
public class PlatformDefaultInfoProvider implements PlatformInfoProvider {

    /**
     * Method to get the current version of FCM in the project.
     * Reads the version from the firebase-messaging properties file,
     * falling back to the SDK's BuildConfig when the file is missing.
     *
     * @param context context
     * @return version string
     */
    @Override
    public String getFcmVersion(Context context) {
        // Uses the Firebase Messaging class loader, so the properties file is looked up among that
        // library's resources.
        ClassLoader cl = FirebaseMessaging.class.getClassLoader();
        if (cl == null) {
            OmoteLog.e("ClassLoader not found.");
            return "";
        }
        Properties prop = new Properties();

        // Java skips close() for a null resource, so a missing file reaches the null check below
        // instead of throwing.
        try (InputStream is = cl.getResourceAsStream("firebase-messaging.properties")) {
            if (is == null) {
                OmoteLog.e("Property file not found.");
                // Only a missing file falls back to BuildConfig. A load error, or a file without
                // "version", returns "" without trying it.
                return getFCMVersionFromBuildConfig();
            }
            prop.load(is);
        } catch (IOException e) {
            OmoteLog.e("Property file load exception.");
            OmoteLog.printStackTrace(e);
            return "";
        }
        String version = prop.getProperty("version");
        if (version == null) {
            OmoteLog.e("no version info in Property file");
            return "";
        }
        return version;
    }

    /**
     * Reads VERSION_NAME from the Firebase Messaging BuildConfig class by reflection.
     *
     * @return version string, or an empty string on failure
     */
    private String getFCMVersionFromBuildConfig() {
        try {
            final Field field;
            Class<?> cls = Class.forName("com.google.firebase.messaging.BuildConfig");
            field = cls.getField("VERSION_NAME");
            // VERSION_NAME must be declared as String. Any other declared type yields "".
            @SuppressWarnings({"NullAway"}) Class<String> type = String.class;
            if (type.equals(field.getType())) {
                // Read as a static field, for which the object argument is ignored.
                Object o = field.get(cls);
                if (o == null) {
                    OmoteLog.e(
                            "can not get field : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
                    return "";
                }
                return o.toString();
            } else {
                OmoteLog.e(
                        "field is not string : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
                return "";
            }
        } catch (ClassNotFoundException e) {
            OmoteLog.e("class not found : com.google.firebase.messaging.BuildConfig");
            return "";
        } catch (NoSuchFieldException e) {
            OmoteLog.e("field not found : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
            return "";
        } catch (IllegalAccessException e) {
            OmoteLog.e("Illegal Access : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
            return "";
        }
    }
}
