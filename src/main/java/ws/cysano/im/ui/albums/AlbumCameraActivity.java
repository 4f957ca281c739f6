/*
 * Runs a full-screen camera screen. It shows a live preview, takes one JPEG shot, shows it rotated
 * and scaled for review, then saves it, sends it or uses it as a chat background. The surface
 * callbacks drive the camera: surfaceCreated opens it, surfaceChanged configures it and starts the
 * preview, and surfaceDestroyed releases it. onStop, onDestroy, the back button and the camera
 * switch also release it. onPictureTaken fills photoBytes, photoBitmap and photoName, and the
 * save, send and background paths read them. Those paths work on worker threads and post message 1
 * or 2 to the handler for the steps that need the main thread.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatPersonalSettings;
import app.session.UserSession;
import j.a.a.g.model.NumberInfo;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.permission.PermissionManager;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AlbumCameraActivity extends BaseActivity implements OnClickListener {

    public String logTag = "AlbumCameraActivity";
    /**
     * Shown with photoPreviewLayout once a photo is in review, hidden again by the return button,
     * and faded out by toggleOverlay.
     */
    public RelativeLayout topLayout;
    /**
     * Holds the capture controls; hidden while a photo is in review and shown again by the return
     * button.
     */
    public RelativeLayout belowLayout;
    /**
     * Holds the review buttons (use, save, send); toggleOverlay fades it out together with
     * topLayout.
     */
    public RelativeLayout photoPreviewLayout;
    public Button belowBackButton;
    public Button takePhotoButton;
    public Button useButton;
    public Button saveButton;
    public Button returnButton;
    public Button sendButton;
    public Button transpositionButton;
    public Button flashButton;

    public RecyclingImageView previewImage;
    public RelativeLayout imageLayout;
    public Button closeButton;
    /**
     * Raw JPEG bytes of the last shot, kept so savePhoto and sendPhoto can decode their own
     * thumbnails from full resolution; set to null by the return button.
     */
    public byte[] photoBytes;
    public SurfaceView previewView;
    public SurfaceHolder surfaceHolder;
    /**
     * The one open camera, or null when none is held. Every release path sets it back to null, so
     * surfaceCreated knows to open a camera again and the other paths can skip a second release.
     */
    public Camera camera;
    public Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Either "back" or "front". It picks the camera id to open and the 270 degree photo rotation
     * used for front shots.
     */
    public String cameraFacing;
    public PhotoCallback pictureCallback;
    public ShutterListener shutterCallback;
    /**
     * Set only in onCreate and read by initViews; when false the surface callback is never
     * registered, so no camera is ever opened.
     */
    public boolean sdCardMounted;
    public boolean extraFlag = false;

    /**
     * Downsampled and rotated for display. The save, send and background paths copy it before
     * their threads start, so recycling this field does not touch their copies.
     */
    public Bitmap photoBitmap;// 预览图
    /**
     * Millisecond timestamp of the shot as a string, used as the base name of every file for that
     * shot; for example 12345 gives 12345.dat and 12345_2.dat.
     */
    public String photoName;
    /**
     * Only the user's choice; takePicture applies it to the camera just before each shot.
     */
    public boolean flashOn = false;// 闪光灯状态
    /**
     * Display size in pixels, read once in onCreate. It is the target size for the review decode
     * and the base for thumbnail sizes (screenWidth / 4 - 5).
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Filled by sendPhoto with a single entry for the current shot and passed on as the "datas"
     * extra in onActivityResult.
     */
    public ArrayList<AlbumData> albumDatas;
    /**
     * Read from the "chatbg" extra. When true, review shows only the use button, and savePhoto and
     * sendPhoto write nothing.
     */
    public boolean chatBgMode = false;
    /**
     * Read from the "isSinglePath" extra; saveChatBackground uses it to choose between updating
     * the global background setting and returning the path to the caller.
     */
    public boolean singlePath = false;
    /**
     * Whether the review overlay is showing; toggleOverlay flips it on each tap of the image.
     */
    public boolean previewVisible = true;

    /**
     * Created as a field, so it is bound to the main thread's looper. Worker threads send 1 after
     * sendPhoto and 2 after savePhoto so that dialogs, activity starts and view changes run on the
     * main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:// 发送图片
                // With at least one friend, opens the friend chooser with request code 9, which
                // onActivityResult handles. With none, a warning dialog appears whose OK button
                // closes this screen.
                if (UserSession.getInstance().getOwnFriends().size() > 0) {
                    Intent intent = new Intent(AlbumCameraActivity.this, ChooseFriendActivity.class);
                    intent.putExtra("from", "AlbumCameraActivity");
                    startActivityForResult(intent, 9);
                } else {
                    MessageDialog dialog = new MessageDialog(AlbumCameraActivity.this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.any_cysano_friends_photos);
                    dialog.setPositiveButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    dialog.show();
                }
                break;
            case 2:
                // After a successful save the save button is hidden; onPictureTaken shows it again
                // for the next shot unless in chat background mode.
                saveButton.setVisibility(View.GONE);
                ToastUtils.showToastResId(AlbumCameraActivity.this, R.string.camera_save_photo_success);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // cameraFacing and sdCardMounted must be set before initViews, because initViews reads
        // sdCardMounted and surfaceCreated reads cameraFacing. initFromIntent runs last because it
        // changes the visibility of buttons that initViews looks up.
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albumcamera);

        cameraFacing = "back";
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Only a mounted external storage lets initViews attach the camera to the preview surface.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 如果存在SD卡.
            sdCardMounted = true;
        }
        initViews();
        initFromIntent();
    }

    // 判断是否有前置摄像头
    public final boolean hasFrontCamera() {
        // Scans camera ids in order and returns true at the first front-facing one. With zero
        // cameras the loop does not run and the result is false. A RuntimeException from
        // getCameraInfo logs and returns false at once, even if a later id is a front camera.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            } catch (RuntimeException e) {
                Logger.logError(logTag, e.getMessage());
                return false;
            }
        }
        return false;
    }

    public final void initFromIntent() {
        // Chat background mode swaps the save and send buttons for the use button. albumDatas is
        // created whether or not an intent is present.
        Intent intent = getIntent();
        if (intent != null) {
            chatBgMode = intent.getBooleanExtra("chatbg", false);
            singlePath = intent.getBooleanExtra("isSinglePath", false);
            if (chatBgMode) {
                saveButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                useButton.setVisibility(View.VISIBLE);
            }
        }
        albumDatas = new ArrayList<AlbumData>();

    }

    public final void initViews() {
        // This activity is the click listener for every button and the image layout, and onClick
        // dispatches by view id. The picture and shutter callbacks are created once here and
        // reused for every shot.
        pictureCallback = new PhotoCallback();
        shutterCallback = new ShutterListener();
        previewView = (SurfaceView) this.findViewById(R.id.camera_preview);
        belowLayout = (RelativeLayout) this.findViewById(R.id.camera_below_relativelayout);
        photoPreviewLayout = (RelativeLayout) this.findViewById(R.id.camera_photo_preview_relativelayout);
        topLayout = (RelativeLayout) this.findViewById(R.id.camera_top_relativelayout);
        useButton = (Button) this.findViewById(R.id.camera_preview_use_btn);
        useButton.setOnClickListener(this);
        saveButton = (Button) this.findViewById(R.id.camera_preview_save_btn);
        saveButton.setOnClickListener(this);
        sendButton = (Button) this.findViewById(R.id.camera_preview_send_btn);
        sendButton.setOnClickListener(this);
        returnButton = (Button) this.findViewById(R.id.camera_return_btn);
        returnButton.setOnClickListener(this);
        closeButton = (Button) this.findViewById(R.id.camera_close_btn);
        closeButton.setOnClickListener(this);
        transpositionButton = (Button) this.findViewById(R.id.camera_transposition_imageview);
        transpositionButton.setOnClickListener(this);
        flashButton = (Button) this.findViewById(R.id.camera_flashlamp_btn);
        flashButton.setOnClickListener(this);

        // The switch-camera button is offered only when a front camera exists; the return button
        // repeats this check.
        boolean hasFrontCamera = hasFrontCamera();
        if (hasFrontCamera) {
            transpositionButton.setVisibility(View.VISIBLE);
        } else {
            transpositionButton.setVisibility(View.GONE);
        }

        belowBackButton = (Button) this.findViewById(R.id.camera_below_back_btn);
        belowBackButton.setOnClickListener(this);
        previewImage = (RecyclingImageView) this.findViewById(R.id.imageview_preview);
        imageLayout = (RelativeLayout) this.findViewById(R.id.camera_imageView_relativelayout);
        imageLayout.setOnClickListener(this);
        takePhotoButton = (Button) this.findViewById(R.id.camera_paizhao_btn);
        takePhotoButton.setOnClickListener(this);
        // The surface callback is registered only with storage mounted and camera permission not
        // denied. Without it the camera stays null and no preview ever starts.
        if (sdCardMounted && !PermissionManager.isPermissionDenied(this, Manifest.permission.CAMERA)) {
            surfaceHolder = previewView.getHolder();
            // Push buffers are required for a camera preview surface on older Android versions;
            // newer versions set this type on their own.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(new SurfaceCallback());
        }
    }

    /**
     * Ties the camera's life to the preview surface. Hiding previewView after a shot drops the
     * surface, and surfaceDestroyed then releases the camera. Showing it again through the return
     * button brings surfaceCreated back, which reopens the camera.
     */
    public class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Logger.logInfo(logTag, "camera----------------surfaceChanged");
            // No camera open yet, nothing to configure
            if (camera == null) {
                return;
            }
            boolean frontCamera = !cameraFacing.equals("back");

            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPictureFormat(ImageFormat.JPEG);
                // The rotation value 90 is only a hint for the JPEG output. onPictureTaken still
                // turns any landscape decode itself.
                parameters.set("orientation", "portrait");
                parameters.set("rotation", 90);
                parameters.set("jpeg-quality", 85);
                // Passes id 1 for the front camera and 0 for the back camera, the same ids
                // surfaceCreated opens.
                setCameraDisplayOrientation(AlbumCameraActivity.this, frontCamera ? 1 : 0, camera);

                camera.setParameters(parameters);
                camera.startPreview();
            } catch (RuntimeException e) {
                Logger.logError(logTag, "RuntimeException " + e.getCause() + e.getMessage());
                finish();
            } catch (Exception e) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                e.printStackTrace();

                Toast.makeText(AlbumCameraActivity.this, R.string.camera_error, Toast.LENGTH_SHORT).show();

                AlbumCameraActivity.this.finish();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // On the first surface, or after onStop released the camera, camera is null and a
            // fresh one is opened here.
            Logger.logInfo(logTag, "camera----------------surfaceCreated");
            try {
                if (camera == null) {
                    // Opens the camera matching cameraFacing when none is open. An already-open camera is kept.
                    camera = Camera.open(cameraFacing.equals("back") ? 0 : 1);
                }
                Logger.logInfo(logTag, "camera----------------open");

                // The preview display must be attached before surfaceChanged calls startPreview.
                camera.setPreviewDisplay(holder);
                Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                // The flash toggle is offered only when the open camera lists at least one flash
                // mode.
                if (flashModes != null && flashModes.size() > 0) {
                    flashButton.setVisibility(View.VISIBLE);
                } else {
                    flashButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                e.printStackTrace();
                Toast.makeText(AlbumCameraActivity.this, R.string.camera_error, Toast.LENGTH_SHORT).show();
                AlbumCameraActivity.this.finish();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // This is the release point when the surface goes away, either because the preview is
            // hidden for review or because the activity leaves the screen.
            Logger.logInfo(logTag, "camera----------------surfaceDestroyed");
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Only logs the shutter moment; takePicture passes it as the shutter callback.
     */
    public class ShutterListener implements ShutterCallback {
        @Override
        public void onShutter() {
            Logger.logInfo("Camera", "onShutter-------------");
        }
    }

    /**
     * Receives the JPEG bytes of a shot and switches the screen from capture to review. The bitmap
     * is decoded twice: first for bounds only, then downsampled toward the screen size.
     */
    public class PhotoCallback implements PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.logInfo("Camera", "camera----------------onPictureTaken");
            if (data != null) {

                // Hiding the SurfaceView drops its surface, so surfaceDestroyed releases the
                // camera while a photo is in review.
                previewView.setVisibility(View.GONE);
                photoBytes = data;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, opts);

                // inSampleSize N keeps one pixel in N along each side. For example, N = 2 turns
                // 3264x2448 into 1632x1224, which keeps a full-size photo out of memory for
                // display.
                opts.inSampleSize = BitmapUtils.calculateSampleSize(opts.outWidth, opts.outHeight, screenWidth,
                        screenHeight);
                opts.inJustDecodeBounds = false;
                photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, opts);

                // 图片旋转
                if (photoBitmap == null) {
                    Logger.logError("Camera", "tempBit is null----------------onPictureTaken");
                    return;
                }
                int degree = 0;
                // A landscape decode is turned 90 degrees to portrait. For the front camera the
                // angle is 270 instead.
                if (photoBitmap.getHeight() < photoBitmap.getWidth()) {
                    degree = 90;
                    if (cameraFacing.equals("front")) {
                        degree = 270;
                    }
                }
                // Square or portrait decodes keep degree 0 and are shown without rotation; for
                // example, 1224x1632 stays as it is.
                if (degree != 0) {
                    photoBitmap = BitmapUtils2.rotateBitmap(photoBitmap, degree);
                }

                // Review state: the image and the review buttons are shown, while the capture
                // controls, the camera switch and the flash toggle are hidden.
                BitmapDrawable bdp = new BitmapDrawable(photoBitmap);
                previewImage.setImageDrawable(bdp);
                imageLayout.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.VISIBLE);
                transpositionButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.GONE);

                previewView.setVisibility(View.GONE);
                belowLayout.setVisibility(View.GONE);
                photoPreviewLayout.setVisibility(View.VISIBLE);

                topLayout.setVisibility(View.VISIBLE);
                // Re-enables the shutter that onClick disabled when the capture started.
                takePhotoButton.setClickable(true);
                takePhotoButton.setEnabled(true);
                if (!chatBgMode) {
                    saveButton.setVisibility(View.VISIBLE);
                }
                long currentTime = System.currentTimeMillis();
                // A new name for each shot, so files from earlier shots are not overwritten.
                photoName = String.valueOf(currentTime);
            }
        }
    }

    // 保存会话背景，并设置为当前会话背景。
    // 如果singlePath为false，表示进行全局聊天背景设置。
    // 如果singlePath为true，表示进行单张聊天背景设置。背景路径通过Intent返回到调用Activity处。
    public final void saveChatBackground() {
        // Runs for the use button in chat background mode and finishes the activity when done,
        // whether or not the writes succeed.
        Logger.logInfo(logTag, "camera----------------saveChatBg");
        // The immutable copy is made on the main thread before the worker starts. A recycle of the
        // field by onDestroy or the return button cannot reach the bitmap the worker compresses.
        final Bitmap photoBitmap = this.photoBitmap.copy(this.photoBitmap.getConfig(), false);

        new Thread() {
            @Override
            public void run() {
                String path1 = StoragePaths.chatBgDir;
                File fileDir = new File(path1);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // The JPEG is written at quality 90 to <photoName>.dat and then reloaded scaled to
                // the session's screen size. If the scaled copy is saved under a new name, the
                // first file is deleted and path moves to the new file.
                String path = path1 + photoName + ".dat";
                String newPath = "";
                File temp = new File(path);
                try {
                    FileOutputStream fos = new FileOutputStream(temp);
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    Bitmap tmp = BitmapUtils.loadScaledBitmap(path, UserSession.screenWidth, UserSession.screenHeight);
                    if (tmp != null) {
                        // Named from the current time plus 10; for example, a clock of 20000 ms
                        // gives 20010.dat.
                        newPath = path1 + String.valueOf(System.currentTimeMillis() + 10) + ".dat";
                        if (BitmapUtils2.saveBitmap(tmp, newPath)) {
                            // 删除原始背景文件
                            temp = new File(path);
                            temp.delete();
                            path = newPath;
                        }
                    }

                    // In global mode the path is stored as the label of the current user's
                    // settings record, with count reset to 0. In single-path mode the path goes
                    // back to the caller as the "bgPath" extra with RESULT_OK.
                    if (!singlePath) {
                        NumberInfo info = ChatPersonalSettings.getOrCreate(AlbumCameraActivity.this, UserSession
                                .getInstance().getCurrentUserId());
                        info.count = 0;
                        info.label = path;
                        ChatPersonalSettings.updateBackground(info, AlbumCameraActivity.this);
                        Logger.logInfo(logTag, "已经保存全局聊天背景图片");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("bgPath", path);
                        setResult(RESULT_OK, intent);
                        Logger.logInfo(logTag, "已经传递单张聊天背景图片");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AlbumCameraActivity.this.finish();
            }
        }.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the review bitmap and any camera that an earlier path did not release.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logInfo(logTag, "***AlbumCameraActivity******onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.logInfo(logTag, "***AlbumCameraActivity******onPause");

    }

    @Override
    public void onStop() {
        // surfaceDestroyed may already have released the camera; the null check avoids a second
        // release.
        super.onStop();
        Logger.logInfo(logTag, "***AlbumCameraActivity******onStop");
        if (camera != null) {

            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap that comes too soon after the last one is dropped before any button action
        // runs.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.camera_below_back_btn:
            // Releases before finishing, so the camera is free for other apps at once.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            finish();
            break;
        case R.id.camera_close_btn:
            finish();
            break;
        case R.id.camera_paizhao_btn:
            // The shutter stays disabled until onPictureTaken re-enables it, so repeated taps
            // cannot start another capture while one is in progress.
            takePhotoButton.setClickable(false);
            takePhotoButton.setEnabled(false);
            takePicture();
            break;
        case R.id.camera_preview_use_btn:
            // 使用
            saveChatBackground();
            break;
        case R.id.camera_preview_save_btn:// 保存
            savePhoto();
            break;
        case R.id.camera_preview_send_btn: // 发送
            sendPhoto();
            break;
        case R.id.camera_return_btn: // 返回

            BitmapUtils2.recycleBitmap(photoBitmap);
            photoBytes = null;
            if (hasFrontCamera()) {
                transpositionButton.setVisibility(View.VISIBLE);
            } else {
                transpositionButton.setVisibility(View.GONE);
            }
            topLayout.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            previewView.setVisibility(View.VISIBLE);
            belowLayout.setVisibility(View.VISIBLE);
            photoPreviewLayout.setVisibility(View.GONE);
            break;
        // 翻转摄像头
        case R.id.camera_transposition_imageview:
            // Releases the current camera and opens the other one, sets up the same JPEG
            // parameters as surfaceChanged, attaches the existing surfaceHolder and starts the
            // preview directly, without waiting for surface callbacks.
            if (hasFrontCamera()) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                if (cameraFacing.equals("back")) {
                    try {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        // cameraFacing changes only after open succeeds, so a failed open leaves
                        // the old facing recorded.
                        cameraFacing = "front";
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.set("rotation", 90);
                        parameters.setPictureFormat(ImageFormat.JPEG);
                        // Many front cameras have no auto focus; setParameters refuses a mode the
                        // camera does not list.
                        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        parameters.set("orientation", "portrait");
                        parameters.set("jpeg-quality", 85);
                        setCameraDisplayOrientation(AlbumCameraActivity.this, Camera.CameraInfo.CAMERA_FACING_FRONT,
                                camera);
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    } catch (RuntimeException e) {
                        Logger.logError(logTag, "RuntimeException " + e.getCause() + e.getMessage());
                        finish();
                    } catch (Exception e) {
                        Logger.logError(logTag, "Exception " + e.getCause() + e.getMessage());
                        if (camera != null) {
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                        }
                    }
                } else {
                    try {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                        cameraFacing = "back";
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.set("rotation", 90);
                        parameters.set("orientation", "portrait");
                        parameters.setPictureFormat(ImageFormat.JPEG);
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        parameters.set("jpeg-quality", 85);
                        setCameraDisplayOrientation(AlbumCameraActivity.this, Camera.CameraInfo.CAMERA_FACING_BACK,
                                camera);
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    } catch (RuntimeException e) {
                        Logger.logError(logTag, "RuntimeException " + e.getCause() + e.getMessage());
                        finish();
                    } catch (Exception e) {
                        Logger.logError(logTag, "Exception " + e.getCause() + e.getMessage());
                        if (camera != null) {
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                        }
                    }
                }
            }
            break;
        case R.id.camera_flashlamp_btn:
            // Changes only the stored choice and its icon; takePicture applies it to the camera at
            // the next shot.
            if (flashOn == false) {
                flashOn = true;
                flashButton.setBackgroundResource(R.drawable.flash_mode_on);
            } else {
                flashOn = false;
                flashButton.setBackgroundResource(R.drawable.flash_mode_off);
            }
            break;
        case R.id.camera_imageView_relativelayout:
            // Tapping the reviewed image hides or shows the review controls.
            toggleOverlay();
            break;
        }
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        // Sets the preview rotation from the sensor's mounting angle and the screen rotation;
        // cameraId is used as a camera index for getCameraInfo.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        // Any other rotation value leaves degrees at 0.
        default:
            break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera, sensor at 270, screen at ROTATION_0: (270 + 0) % 360 = 270, then (360
            // - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // Back camera, sensor at 90, screen at ROTATION_0: (90 - 0 + 360) % 360 = 90. Adding
            // 360 keeps the value from going negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        // A result of 0 is replaced with 90. For example, a back sensor at 90 with the screen at
        // ROTATION_90 gives (90 - 90 + 360) % 360 = 0, which is then shown as 90.
        if (result == 0) {
            result = 90;
        }
        camera.setDisplayOrientation(result);
    }

    public final void takePicture() {
        // Applies the flash choice and starts a capture; the JPEG arrives later in PhotoCallback.
        // Any Throwable, including one from a null camera, releases the camera and finishes the
        // activity.
        try {
            Camera.Parameters params = camera.getParameters();
            // The front camera's flash mode is never set, nor a mode the camera does not list:
            // setParameters refuses it (a back camera without flash lists none).
            List<String> flashModes = params.getSupportedFlashModes();
            if (cameraFacing.equals("back") && flashModes != null
                    && flashModes.contains(flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF)) {
                if (flashOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    camera.setParameters(params);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            }
            // No raw callback is passed; only the shutter and JPEG callbacks are used.
            camera.takePicture(shutterCallback, null, pictureCallback);
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (camera != null) {
                camera.release();
            }
            camera = null;
            finish();
        }
    }

    public final void toggleOverlay() {
        // Hiding waits 500 ms, then fades both layouts from fully opaque to clear over 500 ms, and
        // FadeOutListener hides them at the end. Showing is immediate and has no animation.
        if (this.previewVisible) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(500L);
            fadeOut.setStartOffset(500L);
            fadeOut.setAnimationListener(new FadeOutListener());
            this.topLayout.startAnimation(fadeOut);
            // One animation instance runs on both layouts, so its single end callback hides both.
            this.photoPreviewLayout.startAnimation(fadeOut);
            this.previewVisible = false;
        } else {
            this.topLayout.setVisibility(View.VISIBLE);
            this.photoPreviewLayout.setVisibility(View.VISIBLE);
            this.previewVisible = true;
        }
    }

    /**
     * Without fill-after, an alpha animation returns the views to full opacity when it ends.
     * Changing visibility here is what keeps them hidden.
     */
    public class FadeOutListener implements AnimationListener {
        public FadeOutListener() {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The top bar becomes INVISIBLE and keeps its space, while the review buttons become
            // GONE.
            AlbumCameraActivity.this.topLayout.setVisibility(View.INVISIBLE);
            AlbumCameraActivity.this.photoPreviewLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void savePhoto() {
        // Copies the bytes and the bitmap on the main thread, then the worker writes three
        // encrypted files and an album row, and finally sends message 2.
        Logger.logInfo(logTag, "camera----------------savePhoto");
        final byte[] photoBytes = this.photoBytes;
        final Bitmap photoBitmap = this.photoBitmap.copy(this.photoBitmap.getConfig(), false);
        new Thread() {
            @Override
            public void run() {
                if (!chatBgMode) {
                    // Thumbnail edge length; for example, a screen 1080 wide gives 1080 / 4 - 5 =
                    // 265.
                    int size = screenWidth / 4 - 5;
                    Options coverOpts = new Options();
                    Options photoOpts = new Options();
                    Bitmap coverBitmap, tempBitmap;
                    coverOpts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, coverOpts);
                    photoOpts.inJustDecodeBounds = true;
                    // Both bounds decodes read the same bytes, so both Options hold the same full
                    // size.
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, photoOpts);

                    coverOpts.inSampleSize = BitmapUtils.computeDefaultSampleSize(coverOpts.outWidth,
                            coverOpts.outHeight, size, size);
                    coverOpts.inJustDecodeBounds = false;
                    coverBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, coverOpts);

                    // The height target keeps the aspect ratio. For example, a 3264x2448 photo
                    // with size 265 gives 265 * 2448 / 3264 = 198 in integer division.
                    photoOpts.inSampleSize = BitmapUtils.computeDefaultSampleSize(photoOpts.outWidth,
                            photoOpts.outHeight, size, (size * photoOpts.outHeight) / photoOpts.outWidth);
                    photoOpts.inJustDecodeBounds = false;
                    tempBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, photoOpts);

                    int degree = 0;
                    // As in the preview, rotation here applies only to landscape decodes, and
                    // front-camera 270 only in that case. The angle is decided from coverBitmap
                    // and applied to both bitmaps.
                    if (coverBitmap.getHeight() < coverBitmap.getWidth()) {
                        degree = 90;
                        if (cameraFacing.equals("front")) {
                            degree = 270;
                        }
                    }
                    if (degree != 0) {
                        coverBitmap = BitmapUtils2.rotateBitmap(coverBitmap, degree);
                        tempBitmap = BitmapUtils2.rotateBitmap(tempBitmap, degree);
                    }
                    LocalCrypto localCrypto = new LocalCrypto();

                    // Files for one shot: THUMBNAIL_DIR/<photoName>.dat holds this cover thumbnail,
                    // THUMBNAIL_DIR/<photoName>_2.dat holds the aspect-kept thumbnail, and
                    // albumDir/<photoName>.dat holds the full image. The album path is the one
                    // recorded as the title.
                    byte[] frontJpegClip = BitmapUtils.toJpegBytes(coverBitmap);

                    // Each file is encrypted with the current user's id.
                    localCrypto.encryptThumb(frontJpegClip, StoragePaths.THUMBNAIL_DIR + photoName + ".dat", UserSession
                            .getInstance().getCurrentUserId());

                    // Each thumbnail is recycled as soon as it has been encoded to bytes.
                    BitmapUtils2.recycleBitmap(coverBitmap);
                    byte[] coverJpegClip = BitmapUtils.toJpegBytes(tempBitmap);
                    localCrypto.encryptThumb(coverJpegClip, StoragePaths.THUMBNAIL_DIR + photoName + "_2.dat", UserSession
                            .getInstance().getCurrentUserId());
                    BitmapUtils2.recycleBitmap(tempBitmap);
                    AlbumData albumData = new AlbumData();
                    // The title is the path of the full encrypted image. coverWidth, coverHeight
                    // and sortOrder get the fixed values 0, 1 and 0, and flag holds the user id
                    // that saveAlbum queries by.
                    albumData.title = StoragePaths.albumDir + photoName + ".dat";
                    albumData.coverWidth = 0;
                    albumData.coverHeight = 1;
                    albumData.sortOrder = 0;
                    albumData.flag = UserSession.getInstance().getCurrentUserId();
                    byte[] jpegYuan = BitmapUtils.toJpegBytes(photoBitmap);
                    localCrypto.encryptBytesToFile(jpegYuan, StoragePaths.albumDir + photoName + ".dat", UserSession
                            .getInstance().getCurrentUserId());

                    // Runs the database query and insert on this worker thread.
                    saveAlbum(albumData);

                    // Message 2 hides the save button and shows the success toast on the main
                    // thread.
                    handler.sendEmptyMessage(2);

                }

            }
        }.start();
    }

    public final void sendPhoto() {
        // Outside chat background mode, encrypts one square-bounded thumbnail and the full image
        // under tempDir, records the shot in albumDatas, then sends message 1 to open the friend
        // chooser.
        Logger.logInfo(logTag, "camera----------------sendPhoto");
        final byte[] photoBytes = this.photoBytes;
        final Bitmap photoBitmap = this.photoBitmap.copy(this.photoBitmap.getConfig(), false);

        new Thread() {
            @Override
            public void run() {
                if (!chatBgMode) {
                    Options photoOpts = new Options();
                    photoOpts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, photoOpts);
                    // The same thumbnail size as in savePhoto, here bounded to a square of that
                    // edge.
                    int size = screenWidth / 4 - 5;

                    photoOpts.inSampleSize = BitmapUtils.computeDefaultSampleSize(photoOpts.outWidth,
                            photoOpts.outHeight, size, size);
                    photoOpts.inJustDecodeBounds = false;
                    Bitmap tempBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, photoOpts);

                    int degree = 0;
                    if (tempBitmap.getHeight() < tempBitmap.getWidth()) {
                        degree = 90;
                        if (cameraFacing.equals("front")) {
                            degree = 270;
                        }
                    }
                    if (degree != 0) {
                        tempBitmap = BitmapUtils2.rotateBitmap(tempBitmap, degree);
                    }
                    byte[] jpegClip = BitmapUtils.toJpegBytes(tempBitmap);
                    LocalCrypto localCrypto = new LocalCrypto();
                    localCrypto.encryptThumb(jpegClip, StoragePaths.tempDir + photoName + ".dat", UserSession
                            .getInstance().getCurrentUserId());
                    BitmapUtils2.recycleBitmap(tempBitmap);
                    AlbumData tempdata = new AlbumData();
                    tempdata.title = StoragePaths.tempDir + photoName + ".dat";
                    tempdata.coverWidth = 0;
                    tempdata.coverHeight = 1;
                    tempdata.sortOrder = 0;
                    tempdata.flag = UserSession.getInstance().getCurrentUserId();
                    // Clearing first means the list always holds only the latest shot sent.
                    albumDatas.clear();
                    albumDatas.add(tempdata);

                    jpegClip = BitmapUtils.toJpegBytes(photoBitmap);
                    // The full image is encrypted to the temp path that was recorded as the title.
                    localCrypto.encryptBytesToFile(jpegClip, StoragePaths.tempDir + photoName + ".dat", UserSession
                            .getInstance().getCurrentUserId());
                }
                // In chat background mode nothing is written and the activity just finishes.
                if (!chatBgMode) {
                    handler.sendEmptyMessage(1);
                } else {
                    AlbumCameraActivity.this.finish();
                }
            }
        }.start();

    }

    public final void saveAlbum(AlbumData ad) {
        // The first column of the first row becomes photoCount. If the cursor is null or empty,
        // photoCount keeps the value it already had, and the row is still inserted.
        Cursor c = AlbumDao.getPhotoAlbumCursor("1", String.valueOf(ad.flag), this);
        if (c != null) {
            if (c.moveToFirst()) {
                ad.photoCount = c.getInt(0);
            }
            c.close();
        }
        AlbumDataTableOperation.insertAlbumData(ad, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 9 with a returned intent is handled. With RESULT_OK the returned intent is
        // sent on to the chat list. In either result the activity finishes; a null intent leaves
        // it open.
        if (requestCode == 9 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                data.setClass(this, ChatListViewActivity.class);
                // albumType 5标识 图片 来自AlbumCamera
                data.putExtra("albumType", "5");
                data.putParcelableArrayListExtra("datas", albumDatas);
                int groupType = data.getIntExtra("groupType", 0);
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                // The values just read are written back under the same keys; a missing groupType
                // becomes an explicit 0.
                data.putExtra("groupType", groupType);
                data.putExtra("groupId", groupId);
                data.putExtra("groupName", groupName);
                startActivity(data);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
