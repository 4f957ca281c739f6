package app.util;

import android.app.Activity;
import android.view.View;

import java.util.List;

import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;

/**
 * Says which kinds of permission (storage, location, microphone, ...) the next step asks for,
 * before the system asks; its button goes on to the request through OnAllowListener.
 */
public class PermissionGuideDialog extends MessageDialog {

    public interface OnAllowListener {
        void onAllow();
    }

    /** the keywords of the entries of R.array.permission_setting_names, in its order */
    private static final String[][] GROUPS = {
            {"STORAGE", "MEDIA_"}, {"LOCATION"}, {"RECORD_AUDIO"}, {"PHONE", "CALL"},
            {"CAMERA"}, {"SMS"}, {"CONTACTS"}};

    public PermissionGuideDialog(Activity activity, List<String> deniedPermissions, final OnAllowListener listener) {
        super(activity);
        setTitle(R.string.permission_dialog_des_title);
        setMessageText(activity.getString(R.string.permission_dialog_des_permission) + "\n"
                + groupNames(activity, deniedPermissions));
        setCancelable(false);
        setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAllow();
                }
            }
        });
    }

    static String groupNames(Activity activity, List<String> permissions) {
        String[] names = activity.getResources().getStringArray(R.array.permission_setting_names);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < GROUPS.length && i < names.length; i++) {
            boolean asked = false;
            for (String permission : permissions) {
                for (String keyword : GROUPS[i]) {
                    if (permission.toUpperCase(java.util.Locale.US).contains(keyword)) {
                        asked = true;
                    }
                }
            }
            if (asked) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }
}
