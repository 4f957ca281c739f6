/*
 * Offers a one-button download of a sticker pack made of eight files named "Aa1-1.bin" to
 * "Aa1-8.bin". onStart inspects the files on disk and sets the button to not downloaded,
 * downloading or downloaded. A click asks for storage permission and then starts one
 * StickerZipDownloadTask per file, each holding the handler, which switches the button to
 * downloaded when a message arrives. onResume fetches missing files when a stored flag shows the
 * user started a download and no task is running.
 */
package ui.hidemode.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.config2.StoragePaths;
import app.telvivex.db.PreferenceStore;
import app.permission.PermissionManager;
import app.chat.background.FileUtil;
import app.chat.background.StickerZipDownloadTask;
import app.premium.util.PremiumFeatures;
import app.util.Logger;

import ws.cysano.burnerline.R;

public class StickerDownloadFragment extends Fragment implements View.OnClickListener {
    public ScrollView scrollView;
    public LayoutInflater inflater;
    public Button buttonView;
    /**
     * Any message, whatever its what code, marks the button as downloaded, but only while the
     * fragment is attached to an activity.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) {
                updateStateFromHandler(StickerDownloadFragment.this, 2);
            }
        }
    };

    /**
     * The state number follows setButtonState: 0 is not downloaded, 1 is downloading and 2 is
     * downloaded.
     */
    public static void updateStateFromHandler(StickerDownloadFragment fragment, int sticker) {
        fragment.setButtonState(sticker);
    }

    // The callback for the permission result.
    public static void onDownloadPermissionGranted(StickerDownloadFragment fragment) {
        // Reached from the permission callback, and re-enters startStickerDownload, which checks
        // the permission again before downloading.
        fragment.startStickerDownload();
    }

    public static void onRedownloadPermissionGranted(StickerDownloadFragment fragment) {
        fragment.redownloadStickers();
    }

    /**
     * Eight finished files mean downloaded, after unzipping them if the pack is not complete. One
     * to seven finished files, or none finished but some temporary files, mean downloading. No
     * files of either kind means not downloaded.
     */
    public final void checkStickerState() {
        int count = FileUtil.countStickerFiles();
        if (8 == count) {
            if (!FileUtil.isPackComplete()) {
                FileUtil.unzipAllStickers();
            }
            setButtonState(2);
        } else if (count == 0) {
            count = FileUtil.countTempStickerFiles();
            if (count > 0) {
                setButtonState(1);
            } else {
                setButtonState(0);
            }
        } else {
            setButtonState(1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stick_introduce_bottom_download_btn:
                startStickerDownload();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.chat_face_stick_gridview, null);
        scrollView = (ScrollView) view.findViewById(R.id.stick_introduce_scrollview);
        buttonView = (Button) view.findViewById(R.id.stick_introduce_bottom_download_btn);
        buttonView.setOnClickListener(this);
        // Visibility is decided once here from premium state; the label and clickability come
        // later from checkStickerState in onStart.
        updateButtonVisibility();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionManager can invoke the ResultCallback registered by
        // startStickerDownload or redownloadStickers.
        PermissionManager.getInstance().handleRequestResult(getActivity(), requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume scrolls the introduction back to the top.
        scrollView.smoothScrollTo(0, 0);

        // The task class's static downloading flag keeps a resume from launching a second set of
        // tasks while one is running.
        if (!StickerZipDownloadTask.downloading) {
            Logger.logInfo("AdvanceStickerFragment", "reDownloadAfterLoginAgain");
            //after login again ,continute download sticker zip.
            boolean downloadSticker = PreferenceStore.getFlag("click_sticker_download", getActivity());
            // The flag is written by startStickerDownload and is not cleared in this class, so
            // each resume with no running task checks for missing files.
            if (downloadSticker) {
                redownloadStickers();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkStickerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            // Drops pending messages with what code 0, so they do not reach handleMessage after
            // the fragment stops.
            handler.removeMessages(0);
        }
    }

    public final void startStickerDownload() {
        String[] permissions = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        boolean granted = PermissionManager.getInstance().checkAndRequest("StickerDownload", "storage", true, permissions, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                // Permission is granted. Now start downloading stickers.
                onDownloadPermissionGranted(StickerDownloadFragment.this);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {
            }
        }, getActivity());
        // If permission is not yet held, the request is shown and the download starts later from
        // onAllowed; a denial leaves the button as it was.
        if (!granted) return;

        PreferenceStore.putBoolean2("click_sticker_download", true, getActivity());
        setButtonState(1);
        // Resets the shared completion counter before launching eight tasks, one per file name.
        StickerZipDownloadTask.completedCount = 0;
        for (int i = 1; i <= 8; i++) {
            String filename = "Aa1-" + i + ".bin";
            StickerZipDownloadTask zipDownloadTask = new StickerZipDownloadTask(filename, handler);
            zipDownloadTask.execute(new String[]{filename});
        }
    }

    public final void redownloadStickers() {
        String[] permissions = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        boolean granted = PermissionManager.getInstance().checkAndRequest("StickerReDownload", "storage", true, permissions, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                // Permission is granted. Now start downloading stickers.
                onRedownloadPermissionGranted(StickerDownloadFragment.this);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {
            }
        }, getActivity());
        if (!granted) return;
        //sticker file no is 1---8
        FileUtil fu = new FileUtil();
        for (int i = 1; i <= 8; i++) {
            String fileName = "Aa1-" + i + ".bin";
            String fullPath = StoragePaths.stickerDirectory + fileName;
            if (!fu.fileExists(fullPath)) {
                StickerZipDownloadTask zipDownloadTask = new StickerZipDownloadTask(fileName, handler);
                zipDownloadTask.execute(new String[]{fileName});
            }
        }
    }

    /**
     * Clickability is set for each state. Text and background change only while attached, because
     * getResources needs a host. State 0 changes only the text and keeps any background set
     * earlier, and any other number changes nothing.
     */
    public final void setButtonState(int sticker) {
        switch (sticker) {
            case 2:
                //Download completed
                buttonView.setClickable(false);
                if (isAdded()) {
                    buttonView.setText(this.getResources().getString(R.string.settings_sticker_zip_downloaded));
                    buttonView.setBackgroundResource(R.drawable.bluebutton_no);
                }
                break;

            case 1:
                //Downloading
                buttonView.setClickable(false);
                if (isAdded()) {
                    buttonView.setText(this.getResources().getString(R.string.settings_sticker_zip_downloading));
                    buttonView.setBackgroundResource(R.drawable.bluebutton_no);
                }
                break;

            case 0:
                //Not Download
                buttonView.setClickable(true);
                if (isAdded()) {
                    buttonView.setText(this.getResources().getString(R.string.settings_sticker_zip_download));
                }
                break;
        }
    }

    /**
     * The button shows for purchasers and for trials that have not expired; in every other case it
     * is hidden.
     */
    public final void updateButtonVisibility() {
        boolean isPremiumInUse = PremiumFeatures.isPremiumInUse();
        boolean isPremiumExpired = PremiumFeatures.isTrialExpired();
        if (PremiumFeatures.isPremiumPurchased()) {
            buttonView.setVisibility(View.VISIBLE);
        } else if (isPremiumInUse) {
            if (!isPremiumExpired) {
                buttonView.setVisibility(View.VISIBLE);
            } else {
                buttonView.setVisibility(View.GONE);
            }
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }
}
