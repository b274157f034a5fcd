// Replacement for the part of ExoPlayer 2 that MusicPlayer uses: reads Base64 data: URIs.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private static final String BASE64_MARK = ";base64,";

    /**
     * Reads only Base64 data: URIs, ignoring both arguments; ExoPlayer's also opens file, asset,
     * content and HTTP URIs.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String dataString = uri.toString();
            int mark = dataString.indexOf(BASE64_MARK);
            if (!"data".equals(uri.getScheme()) || mark < 0) {
                throw new IOException("not a Base64 data URI: " + uri.getScheme());
            }
            try {
                return Base64.decode(dataString.substring(mark + BASE64_MARK.length()), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new IOException("bad Base64 in data URI", e);
            }
        };
    }
}
