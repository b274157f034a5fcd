/*
 * Listener for push events: a received registration token, the results of enable and country
 * setting changes, local or remote notifications arriving in the foreground or background, and app
 * launches from a local or remote notification.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONObject;

public interface PushCallback {

    void onRegistrationTokenReceived(String token);

    /**
     * 通知の表示オプション変更時コールバック
     * @param result 結果
     */
    void onNotificationEnableChanged(Result result);

    /**
     * 通知の国設定変更時コールバック
     * @param result 結果
     */
    void onNotificationCountryChanged(Result result);

    void onLocalNotificationReceivedInForeground(PushLocalDataModel pushLocalDataModel);

    void onRemoteNotificationReceivedInForeground(PushRemoteDataModel pushRemoteDataModel);

    void onLocalNotificationReceivedInBackground(PushLocalDataModel pushLocalDataModel);

    void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushRemoteDataModel);

    void onLaunchFromLocalNotification(PushLocalDataModel localDataModel);

    void onLaunchFromRemotePushNotification(PushRemoteDataModel remoteDataModel, JSONObject Json);

    enum Result {

        RESULT_SUCCESS(1),

        RESULT_FAILURE(0);

        private final int mResult;

        Result(final int result) {
            mResult = result;
        }

        /**
         * Maps true to RESULT_SUCCESS (value 1) and false to RESULT_FAILURE (value 0).
         */
        public static Result getResult(boolean isSuccess){
            return (isSuccess) ? RESULT_SUCCESS : RESULT_FAILURE;
        }

        public int getResultValue() {
            return mResult;
        }

    }
}
