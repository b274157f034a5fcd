/*
 * Builds the popup dialog for a push notification: a full-screen Dialog with no title and a
 * transparent background. Its layout and view ids are looked up by resource name through
 * PushInternal.getIdentifier. The title, message and icon come from the fragment arguments under
 * the BUNDLE_KEY_ constants and are filled in after the layout is set. The positive button starts
 * the activity built from the nested launch bundle and then finishes the host activity. The
 * negative button and the back key only finish the host.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PushNotificationDialogFragment extends DialogFragment {

    public static final String BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE = "dialog_launch_extra_bundle";
    public static final String BUNDLE_KEY_ICON_ID = "dialog_icon_id";
    public static final String BUNDLE_KEY_TITLE = "dialog_title";
    public static final String BUNDLE_KEY_MESSAGE = "dialog_message";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // jp_co_zenvanex_sdk_notification_popup レイアウトをセットする
        final int layoutId = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup", "layout");
        // requestFeature above must come before this call, and the set* helpers below need this
        // layout in place to find their views.
        dialog.setContentView(layoutId);
        // Color 0 is fully transparent, so only the layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setMessage(dialog);
        setTitle(dialog);
        setIcon(dialog);

        // 正常ボタン: アプリ側のActivityを起動する
        int positiveButtonId = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup_button_positive", "id");
        dialog.findViewById(positiveButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from the launch bundle nested inside the arguments, not from
                // the arguments themselves.
                Intent intent = AppLaunchIntentFactory.getIntentFromBundleExtra(getActivity().getApplicationContext(), getArguments().getBundle(BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE));
                startActivity(intent);
                getActivity().finish();
            }
        });

        // 中止ボタン
        int negativeButtonId = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup_button_negative", "id");
        dialog.findViewById(negativeButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Touching outside does nothing; the popup is left through the buttons or the back key,
        // and each of these finishes the host activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                }
                // Returning true consumes every key, so apart from back, no key reaches the
                // dialog's default handling.
                return true;
            }
        });


        return dialog;
    }

    private void setIcon(@NonNull Dialog dialog) {
        // getInt yields 0 when no icon id was put in the arguments.
        int icon = getArguments().getInt(BUNDLE_KEY_ICON_ID);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), icon);

        final int id = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup_icon", "id");
        ImageView imageView = (ImageView) dialog.findViewById(id);
        imageView.setImageBitmap(bmp);
    }

    private void setTitle(@NonNull Dialog dialog) {
        final int id = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup_name", "id");
        TextView messageView = (TextView) dialog.findViewById(id);
        messageView.setText(getArguments().getString(BUNDLE_KEY_TITLE));
    }

    private void setMessage(@NonNull Dialog dialog) {
        // メッセージ表示欄
        final int id = PushInternal.getIdentifier(getActivity().getApplicationContext(), "jp_co_zenvanex_sdk_notification_popup_text", "id");
        TextView messageView = (TextView) dialog.findViewById(id);
        messageView.setText(getArguments().getString(BUNDLE_KEY_MESSAGE));
    }
}
