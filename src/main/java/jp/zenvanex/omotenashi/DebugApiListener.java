package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * 文字列を返すAPIの内部実装が利用する、APIコールバックインターフェースです。
 */
public interface DebugApiListener {
    /**
     * 文字列が返された時に呼び出されるコールバックです。
     *
     * @param requestHeader Header と Body をマージしたリクエスト。
     * @param response   レスポンスを JSONObject に変更したオブジェクト。
     * @param url        API の URL。
     * @param method     Http Method("GET" or "POST")
     */
    void onRequestResult(@NonNull JSONObject requestHeader, @NonNull JSONObject response, @NonNull String url, @NonNull String method);
}
