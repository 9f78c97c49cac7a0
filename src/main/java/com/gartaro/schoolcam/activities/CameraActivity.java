/*
 * Runs a camera screen on the android.hardware.Camera API that takes pictures and, for pro users,
 * records video, then sends each saved file to an annotation screen or announces it by broadcast.
 * onResume requests missing camera and microphone permissions, then initCamera opens the camera
 * named by currentCameraId, sets picture size, focus and rotation, and attaches it to the
 * CameraPreview. onPause stops any recording and tears the preview down. capture either calls
 * takePicture with mPicture or drives a MediaRecorder around the unlocked camera. mCameraMode,
 * mIsRecordingVideo and the annotation flags are shared state that set the button icons and decide
 * where files go.
 */
package com.gartaro.schoolcam.activities;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.adapters.BottomSheetResolutionAdapter;
import com.gartaro.schoolcam.adapters.OnResolutionItemClickListener;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.ServiceManager;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.ResolutionItem;
import com.gartaro.schoolcam.receivers.MediaAssetReceiver;
import com.gartaro.schoolcam.utils.BitmapUtils;
import com.gartaro.schoolcam.utils.FileUtils;
import com.gartaro.schoolcam.utils.IntUtils;
import com.gartaro.schoolcam.utils.Utils;
import com.gartaro.schoolcam.utils.Watermark;
import com.gartaro.schoolcam.utils.WatermarkOptions;
import com.gartaro.schoolcam.views.CameraPreview;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends BaseAuthenticatedActivity {

    /**
     * Intent extra naming the screen that opened this one. onCreate compares it with
     * "UploadsActivity", and onSCLogoClick sets it to "CameraActivity" when it opens the uploads
     * screen.
     */
    public static final String CALLING_ACTIVITY = "calling_activity";
    /**
     * Request codes for requestPermissions. Only PERMISSIONS_REQUEST_CAMERA is acted on in
     * onRequestPermissionsResult. A result under the microphone code changes nothing here, and the
     * next video capture checks the microphone permission again.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int PERMISSIONS_REQUEST_MICROPHONE = 200;
    private static final int PERMISSIONS_REQUEST_LOCATION = 300;
    /**
     * Bundle key under which onSaveInstanceState stores mCameraMode as its int value.
     */
    private static String CAMERA_MODE = "com.gartaro.CameraActivity.CAMERA_MODE";
    /**
     * Receives the photo and video broadcasts this activity sends. It is registered in onCreate
     * and unregistered in onDestroy, so those two calls must stay paired.
     */
    private MediaAssetReceiver receiver = new MediaAssetReceiver();
    private SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
    /**
     * Holds 0 or 1 and is switched by the toggle button. Camera 0 is the one that uses the saved
     * resolution and shows the resolution button. The same id is passed to CamcorderProfile.get
     * and getOrientation.
     */
    private int currentCameraId = 0;
    private ImageButton mBtnCapture;
    private ImageButton mBtnAlternativeMode;
    private CameraMode mCameraMode;
    private FrameLayout mShutter;
    private AnimatorSet mShutterAnimation;
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mShootMP;
    private File mOutputVideoFile;
    /**
     * True from a successful MediaRecorder.start until stopCapturingVideo finishes. While it is
     * true, mode switches and logo navigation are blocked, the capture button shows a stop icon,
     * and onPause stops the recording.
     */
    private boolean mIsRecordingVideo;
    /**
     * Decides whether a new file opens CameraMediaInformationActivity. It is loaded from prefs in
     * onCreate and flipped by the popup switch. When it is true, the automatic annotation path is
     * skipped, because the picture callback checks this flag first.
     */
    private boolean isAnnotationsActivated = true;
    /**
     * Automatic annotation flag. Only the picture callback reads it, and only when the annotation
     * screen is off; video ignores it.
     */
    private boolean isAutoAnnotationsActivated = false;
    /**
     * Built once by showPopup on the first options tap. Later taps only show or dismiss the same
     * window.
     */
    private PopupWindow popupWindow;
    private SwitchCompat switchAutoAnnotations;
    private TextView mTxtVideoTimer;
    /**
     * Elapsed recording seconds. startVideoTimeCount resets it, and it rises by one each second on
     * the UI thread.
     */
    private long mVideoLapse;
    private Timer mTimer;
    private Button btnFolder;
    private Button btnOptions;
    /**
     * True when this screen was opened from the uploads screen, so a logo tap can go back with
     * finish instead of opening another uploads screen.
     */
    private boolean mIsCallingActivityUploads = false;
    /**
     * Runs after takePicture delivers the JPEG bytes. The file is written first. If saveDataToFile
     * fails, nothing is opened or broadcast, but the preview and capture button are still restored
     * at the end.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            final SchoolCamApp schoolCamApp = SchoolCamApp.getInstance();
            // Pictures pass IMAGE here, and videos pass VIDEO in startCapturingVideo. The last media
            // filename is used as a base only when the annotation screen is on; otherwise "" is
            // passed.
            final File pictureFile = Utils.getNewFile(Utils.IMAGE, isAnnotationsActivated ? prefs.getLastMediaFilename() : "");

            if (schoolCamApp.mediaFileManager.saveDataToFile(data, pictureFile)) {

                // Three outcomes in order of priority: the annotation screen; automatic annotation
                // followed by a broadcast; or a plain broadcast.
                if (isAnnotationsActivated) {
                    startActivity(CameraMediaInformationActivity.getIntent(CameraActivity.this, pictureFile.getAbsolutePath(), Utils.IMAGE));
                } else if (isAutoAnnotationsActivated) {
                    // The watermark text is the last media filename plus the current date. The
                    // JPEG is decoded, turned upright from its EXIF orientation, stamped, and
                    // written back over the same file. Decoding and stamping happen on whatever
                    // thread delivers this callback.
                    if (prefs.getInPictureAnnotations()) {
                        try {
                            Bitmap bitMap = BitmapUtils.fixOrientation(BitmapFactory.decodeFile(pictureFile.getAbsolutePath()),
                                    new ExifInterface(pictureFile.getAbsoluteFile().toString()));
                            bitMap = Watermark.addWatermark(bitMap,
                                    prefs.getLastMediaFilename(),
                                    new Date(),
                                    new WatermarkOptions());
                            FileUtils.copyModifiedBitmap(pictureFile, bitMap);
                        } catch (IOException e) {
                            // the picture is kept without watermark
                        }
                    }
                    // Independent of the watermark setting, so either, both or neither may apply
                    // to one picture.
                    if (prefs.getMetadataAnnotations())
                        FileUtils.setAnnotationsToExif(pictureFile);
                    // The action and the MEDIA_URI extra match the filter registered in onCreate,
                    // so the receiver gets the file URI as a string.
                    Intent imageTaken = new Intent("com.gartaro.schoolcam.receiver.PHOTO_TAKEN_BROADCAST");
                    imageTaken.putExtra("com.gartaro.schoolcam.receiver.MEDIA_URI", Uri.fromFile(pictureFile).toString());
                    sendBroadcast(imageTaken);
                } else {
                    Intent imageTaken = new Intent("com.gartaro.schoolcam.receiver.PHOTO_TAKEN_BROADCAST");
                    imageTaken.putExtra("com.gartaro.schoolcam.receiver.MEDIA_URI", Uri.fromFile(pictureFile).toString());
                    sendBroadcast(imageTaken);
                }
            }

            // The camera stops its preview after takePicture, so it is restarted here. The capture
            // button, disabled in capture, is enabled again only now, so a second shot cannot
            // start before this callback has run.
            mCamera.startPreview();
            mBtnCapture.setEnabled(true);
        }
    };

    /**
     * Returns null instead of throwing when the camera cannot be opened because it is in use or
     * absent.
     */
    public static Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = Camera.open(id);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    /**
     * The saved int is used as an index into values(), so each CameraMode value must equal its
     * ordinal. For example, VIDEO is saved as 1 and read back as values()[1].
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCameraMode = CameraMode.values()[savedInstanceState.getInt(CAMERA_MODE)];
        updateCameraModeUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_MODE, mCameraMode.getValue());
    }

    /**
     * Wires the controls, loads the annotation flags from prefs, starts in PICTURE mode and
     * registers the media receiver. The camera itself is not opened here; onResume does that once
     * permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves mIsCallingActivityUploads false.
        String callingActivity = getIntent().getStringExtra(CALLING_ACTIVITY);
        if (callingActivity != null) {
            mIsCallingActivityUploads = callingActivity.equals("UploadsActivity");
        }

        setContentView(R.layout.activity_camera);

        mShutter = findViewById(R.id.shutter);
        mTxtVideoTimer = findViewById(R.id.video_time_count);
        mBtnCapture = findViewById(R.id.btnCapture);
        mBtnAlternativeMode = findViewById(R.id.btnAlternativeMode);

        mBtnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });

        mBtnAlternativeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mode switches are ignored during a recording, so the stop control stays on the
                // capture button until stopCapturingVideo runs.
                if (mIsRecordingVideo) {
                    return;
                }
                if (mCameraMode == CameraMode.PICTURE) {
                    // Non-pro users stay in PICTURE mode and get the upgrade dialog. For pro users
                    // the mode switches at once. The microphone request does not wait for an
                    // answer, because capture checks the permission again before recording.
                    if (SchoolCamApp.getInstance().isProVersion()) {
                        mCameraMode = CameraMode.VIDEO;
                        //check video permissions
                        if (ActivityCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(CameraActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_MICROPHONE);
                        }
                    } else {
                        showProDialog(R.string.upgrade_msg_video);
                    }
                } else {
                    //video to photo
                    mCameraMode = CameraMode.PICTURE;
                }
                updateCameraModeUI();

            }
        });

        btnFolder = findViewById(R.id.btnFolder);
        String showFolderName = prefs.driveFolderName();
        // "My Drive" is shown as "My Dropbox" when the login service is DROPBOX. The icon is the
        // Drive icon only for GOOGLE.
        if (showFolderName.equals("My Drive")) {
            // Replacing "My Drive" with "My Dropbox" for Dropbox drive
            if (prefs.getLoginService() == ServiceManager.DROPBOX) {
                showFolderName = "My Dropbox";
            }
        }
        btnFolder.setText(showFolderName);
        // The icon follows the login service: the Drive icon for GOOGLE, and the Dropbox icon for
        // any other service.
        btnFolder.setCompoundDrawablesWithIntrinsicBounds(prefs.getLoginService() == ServiceManager.GOOGLE ? R.drawable.icon_gd : R.drawable.ic_dropbox_white, 0, 0, 0);
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SchoolCamApp.getInstance().isProVersion()) {
                    Intent i = new Intent(CameraActivity.this, FoldersActivity.class);
                    // Request code 1 is the one onActivityResult matches to read the chosen
                    // folder.
                    startActivityForResult(i, 1);
                } else {
                    showProDialog(R.string.upgrade_msg_gdrive);
                }
            }
        });

        final ImageButton btnToggleCamera = findViewById(R.id.btnToggleCamera);
        final ImageButton btnChangeResolution = findViewById(R.id.btnChangeResolution);
        ImageButton btnFlash = findViewById(R.id.btnFlash);
        btnOptions = findViewById(R.id.btnOptions);

        isAnnotationsActivated = prefs.getShowAnnotationsScreen();
        isAutoAnnotationsActivated = prefs.getAutomaticAnnotations();

        // Releases the current camera before initCamera opens the other id. initCamera hands the
        // fresh instance to the existing preview view. The resolution button is hidden for camera
        // 1, whose picture size is never taken from prefs.
        btnToggleCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //stop the preview
                mCamera.stopPreview();
                //release the camera
                mCamera.release();

                if (currentCameraId == 0) {
                    currentCameraId = 1;
                    btnChangeResolution.setVisibility(View.INVISIBLE);
                } else {
                    currentCameraId = 0;
                    btnChangeResolution.setVisibility(View.VISIBLE);
                }

                initCamera();
            }
        });

        btnChangeResolution.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showResolutionMenu();
            }
        });

        btnFlash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cycles OFF, then AUTO, then ON, then back to OFF. A camera that reports no flash
                // mode is left alone. Any other reported mode matches no case, so the parameters
                // are set back unchanged.
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.getFlashMode() != null) {
                    switch (parameters.getFlashMode()) {
                        case Camera.Parameters.FLASH_MODE_OFF:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            ((ImageButton) v).setImageResource(R.drawable.ic_flash_auto);
                            break;
                        case Camera.Parameters.FLASH_MODE_AUTO:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            ((ImageButton) v).setImageResource(R.drawable.ic_flash_on);
                            break;
                        case Camera.Parameters.FLASH_MODE_ON:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            ((ImageButton) v).setImageResource(R.drawable.ic_flash_off);
                            break;
                    }

                    mCamera.setParameters(parameters);
                    mCamera.startPreview();
                }

            }
        });

        btnOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first tap builds and shows the popup. Later taps toggle the visibility of
                // that same instance.
                if (popupWindow == null) {
                    showPopup(btnOptions);
                } else if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAsDropDown(btnOptions, 0, IntUtils.getPx(8));
                }

            }
        });

        // Always starts in PICTURE mode. When the activity is recreated, onRestoreInstanceState
        // later replaces this with the saved mode.
        mCameraMode = CameraMode.PICTURE;
        updateCameraModeUI();

        setupShutterAnimation();

        // The filter covers both actions this activity sends, so the receiver sees photos and
        // videos alike.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gartaro.schoolcam.receiver.PHOTO_TAKEN_BROADCAST");
        filter.addAction("com.gartaro.schoolcam.receiver.VIDEO_TAKEN_BROADCAST");
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground. The camera released in onPause is reopened here,
        // or after a permission prompt in onRequestPermissionsResult. The microphone is requested
        // here even in PICTURE mode.
        super.onResume();

        //ask permissions
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        int microphonePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        List<String> permissions = new ArrayList<>();

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (microphonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // All missing permissions go out in one request under the camera code. The camera may not
        // be in it, so the result handler checks the camera permission itself.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[0]),
                    PERMISSIONS_REQUEST_CAMERA);
        } else {
            initCamera();
        }

    }

    /**
     * Handles the folder picker started with request code 1. On RESULT_OK, the FOLDER_ID,
     * FOLDER_NAME and FOLDER_PATH extras are stored together, and the button shows the name read
     * back from prefs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                String id = data.getExtras().getString("FOLDER_ID");
                String name = data.getExtras().getString("FOLDER_NAME");
                String path = data.getExtras().getString("FOLDER_PATH");
                SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
                prefs.setGoogleDriveFolder(id, name, path);
                btnFolder.setText(prefs.driveFolderName());
                btnFolder.setCompoundDrawablesWithIntrinsicBounds(prefs.getLoginService() == ServiceManager.GOOGLE ? R.drawable.icon_gd : R.drawable.ic_dropbox_white, 0, 0, 0);
            }
        }
    }

    /**
     * Upgrade prompt shared by the video, folder and resolution gates. msgRes picks the message,
     * the positive button opens PurchaseActivity, and the negative button only closes the dialog.
     */
    private void showProDialog(int msgRes) {

        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.upgrade)
                .setMessage(msgRes)
                .setPositiveButton(R.string.upgrade_options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CameraActivity.this, PurchaseActivity.class);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    /**
     * Builds the options popup. The two switches are kept consistent: while the annotation screen
     * is on, the automatic switch shows unchecked and is disabled, but its stored flag is left
     * untouched.
     */
    public void showPopup(View anchorView) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_camera_settings, null);

        TextView tvAnnotationSettings = popupView.findViewById(R.id.tvAnnotationSettings);
        tvAnnotationSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = AnnotationSettingsActivity.getIntent(CameraActivity.this, null, null);
                startActivity(intent);

                popupWindow.dismiss();
            }
        });

        final SwitchCompat swEditAnnotations = popupView.findViewById(R.id.swEditAnnotate);
        switchAutoAnnotations = popupView.findViewById(R.id.swAutoAnnotations);
        swEditAnnotations.setChecked(isAnnotationsActivated);
        if (swEditAnnotations.isChecked()) {
            switchAutoAnnotations.setChecked(false);
            switchAutoAnnotations.setEnabled(false);
        } else {
            switchAutoAnnotations.setChecked(isAutoAnnotationsActivated);
        }
        swEditAnnotations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is flipped rather than set from isChecked, so it stays in step with
                // the switch as long as each change fires once. The new state is saved to prefs
                // immediately.
                isAnnotationsActivated = !isAnnotationsActivated;
                switchAutoAnnotations.setEnabled(!isAnnotationsActivated);
                // Showing the automatic switch as unchecked does not clear
                // isAutoAnnotationsActivated. When the annotation screen is turned off, the switch
                // shows that flag again.
                if (isAnnotationsActivated) {
                    switchAutoAnnotations.setChecked(false);
                } else {
                    switchAutoAnnotations.setChecked(isAutoAnnotationsActivated);
                }
                prefs.setShowAnnotationsScreen(isAnnotationsActivated);
            }
        });

        switchAutoAnnotations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only a change made by the user's touch counts. The setChecked calls in the other
                // switch's listener also fire this listener, and without this check they would
                // flip and save the automatic flag.
                if (buttonView.isPressed()) {
                } else {
                    return;
                }
                isAutoAnnotationsActivated = !isAutoAnnotationsActivated;
                prefs.setAutomaticAnnotations(isAutoAnnotationsActivated);
            }
        });

        popupWindow = new PopupWindow(popupView, IntUtils.getPx(250), WindowManager.LayoutParams.WRAP_CONTENT);

        // setElevation exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20);
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Closes the popup window when touch outside.
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchorView, 0, IntUtils.getPx(8));

    }

    /**
     * Opens the camera for currentCameraId and configures it. Every exception ends in the catch
     * below and is only logged. This includes a failed open, where mCamera is null and
     * getParameters throws.
     */
    private void initCamera() {

        try {
            mCamera = getCameraInstance(currentCameraId);
            // A freshly opened camera is not recording, so the flag is reset.
            mIsRecordingVideo = false;

            LinearLayout llPremium = findViewById(R.id.llPremium);

            // Checked on every open, so a change in pro status shows in the banner on the next
            // resume.
            if (SchoolCamApp.getInstance().isProVersion()) {
                llPremium.setVisibility(View.GONE);
            } else {
                llPremium.setVisibility(View.VISIBLE);
            }

            Camera.Parameters parameters = mCamera.getParameters();

            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            if (sizes != null && sizes.size() > 0) {
                // Camera 1 keeps the first supported size. Camera 0 uses the saved size when
                // either dimension is non-zero and the user is pro. Otherwise it takes the middle
                // entry: 7 supported sizes give index 7 / 2 = 3, and 8 give index 4.
                int setSize = 0;
                int width = sizes.get(setSize).width;
                int height = sizes.get(setSize).height;
                if (currentCameraId == 0) {

                    width = prefs.getSelectedResolutionWidth();
                    height = prefs.getSelectedResolutionHeight();
                    if ((width != 0 || height != 0) && SchoolCamApp.getInstance().isProVersion()) {

                    } else {
                        setSize = sizes.size() / 2;
                        width = sizes.get(setSize).width;
                        height = sizes.get(setSize).height;
                    }
                }
                parameters.setPictureSize(width, height);
            }

            // Continuous picture focus is used only when the camera lists it; otherwise the
            // camera's default focus mode stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // set Camera parameters
            parameters.setRotation(getOrientation());
            // The rotation from getOrientation is set only here, so it reflects the display
            // rotation at the time the camera was opened.
            mCamera.setParameters(parameters);

            // The preview view is created and added once. Later opens, after a resume or a camera
            // toggle, give the new camera to the same view.
            if (mPreview == null) {
                mPreview = new CameraPreview(this, mCamera, currentCameraId);
                final FrameLayout cameraPreview = findViewById(R.id.camera_preview);
                cameraPreview.addView(mPreview);
            } else {
                mPreview.setCamera(mCamera, currentCameraId);
            }

        } catch (Exception e) {
            Log.d(SchoolCamApp.TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Lists every supported picture size with the current one marked. Picking a size applies it
     * and saves it to prefs only for pro users; anyone else gets the upgrade dialog. The sheet
     * closes in both cases.
     */
    private void showResolutionMenu() {

        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        if (sizes != null && sizes.size() > 0) {
            Camera.Size currentSize = mCamera.getParameters().getPictureSize();

            List<ResolutionItem> resolutionItems = new ArrayList<>();
            for (Camera.Size size : sizes) {
                // The current size is matched by both width and height, so a size repeated in the
                // list would be marked more than once.
                resolutionItems.add(new ResolutionItem(size, size.height == currentSize.height && size.width == currentSize.width));
            }

            View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_resolution, null);
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            bottomSheetDialog.setContentView(sheetView);

            RecyclerView rvResolution = sheetView.findViewById(R.id.rvResolution);
            rvResolution.setLayoutManager(new LinearLayoutManager(this));
            rvResolution.setAdapter(new BottomSheetResolutionAdapter(resolutionItems, new OnResolutionItemClickListener() {
                @Override
                public void onItemClick(ResolutionItem resolutionItem) {
                    if (SchoolCamApp.getInstance().isProVersion()) {
                        //update UI
                        //store into shared preferences
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setPictureSize(resolutionItem.size.width, resolutionItem.size.height);
                        // The saved size is what initCamera applies to camera 0 the next time it
                        // opens.
                        prefs.setSelectedResolutionWidth(resolutionItem.size.width);
                        prefs.setSelectedResolutionHeight(resolutionItem.size.height);

                        mCamera.setParameters(parameters);
                        mCamera.startPreview();
                    } else {
                        showProDialog(R.string.upgrade_msg_resolution);
                    }
                    bottomSheetDialog.dismiss();
                }
            }));

            bottomSheetDialog.show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here finalizes the file before the activity leaves the foreground, and gives
        // back what recording locked, as the stop button does.
        if (mIsRecordingVideo) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            btnOptions.setVisibility(View.VISIBLE);
            btnFolder.setVisibility(View.VISIBLE);
            stopCapturingVideo();
        }
        // The camera is released while paused; onResume opens it again through initCamera.
        if (mPreview != null) {
            mPreview.surfaceDestroyed(mPreview.getHolder());
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If camera access is still denied, nothing opens here, and the next onResume asks again.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        }
    }

    private void setupShutterAnimation() {
        // Set up the shutter animation
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(mShutter, "alpha", 0.0f, 1.0f);
        // The shutter view fades in over 100 ms and then out over 100 ms, a 200 ms flash. capture
        // restarts it for every picture.
        alphaIn.setDuration(100);
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(mShutter, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(100);

        mShutterAnimation = new AnimatorSet();
        mShutterAnimation.play(alphaIn).before(alphaOut);
    }

    /**
     * Sets icons only. In VIDEO mode the capture button shows a stop icon while recording and a
     * video icon otherwise. The other button always offers the opposite mode.
     */
    private void updateCameraModeUI() {
        if (mCameraMode == CameraMode.VIDEO) {
            if (mIsRecordingVideo) {
                mBtnCapture.setImageResource(R.drawable.ic_stop_white);
            } else {
                mBtnCapture.setImageResource(R.drawable.ic_videocam_white);
            }
            mBtnAlternativeMode.setImageResource(R.drawable.ic_photo_camera);
        } else {
            mBtnCapture.setImageResource(R.drawable.ic_photo_camera);
            mBtnAlternativeMode.setImageResource(R.drawable.ic_videocam_white);
        }
    }

    /**
     * In PICTURE mode the button stays disabled until mPicture runs, so taps cannot queue a second
     * takePicture. In VIDEO mode the same tap starts or stops a recording. Starting locks the
     * orientation, keeps the screen on and hides the options and folder buttons; stopping undoes
     * each of those.
     */
    private void capture() {
        if (mCameraMode == CameraMode.PICTURE) {
            mBtnCapture.setEnabled(false);
            shootSound();
            mShutterAnimation.start();
            mCamera.takePicture(null, null, mPicture);
        } else if (mCameraMode == CameraMode.VIDEO) {
            if (!mIsRecordingVideo) {

                //check video permissions
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Without microphone permission, this tap only asks for it, and the user taps
                    // again once it is granted.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_MICROPHONE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btnOptions.setVisibility(View.GONE);
                    btnFolder.setVisibility(View.GONE);
                    startCapturingVideo();
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                btnOptions.setVisibility(View.VISIBLE);
                btnFolder.setVisibility(View.VISIBLE);
                stopCapturingVideo();
            }
        }
    }

    public void shootSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // The click plays only when notification volume is above zero. The player is created once
        // and reused. MediaPlayer.create can return null, in which case no sound plays and
        // creation is tried again on the next shot.
        if (volume != 0) {
            if (mShootMP == null)
                mShootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (mShootMP != null)
                mShootMP.start();
        }
    }

    /*
     * Start video capture
     */
    private void startCapturingVideo() {
        // MediaRecorder needs this order: unlock the camera before setCamera, set the audio and
        // video sources before setProfile, set the output file before prepare, and call prepare
        // before start.
        mCamera.unlock();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The QUALITY_HIGH profile of the current camera supplies the output format, encoders,
        // frame size and bit rates.
        mMediaRecorder.setProfile(CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH));
        mMediaRecorder.setOrientationHint(getOrientation());

        // Named like pictures: the last media filename is the base only when the annotation screen
        // is on.
        mOutputVideoFile = Utils.getNewFile(Utils.VIDEO, isAnnotationsActivated ? prefs.getLastMediaFilename() : "");
        mMediaRecorder.setOutputFile(mOutputVideoFile.getAbsolutePath());

        // Recording draws into the same surface that the CameraPreview shows.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            mIsRecordingVideo = true;
            updateCameraModeUI();

            startVideoTimeCount();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the recorder is released, which locks the camera again, and the
            // controls hidden for recording come back.
            releaseMediaRecorder();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            btnOptions.setVisibility(View.VISIBLE);
            btnFolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer first, then the recorder. On success, the file goes to the annotation screen
     * or out as a video broadcast. MediaRecorder.stop throws a RuntimeException when no valid data
     * was recorded, for example after a very short recording. Either way, the recorder is
     * released, the camera is locked again and the state is cleared.
     */
    private void stopCapturingVideo() {

        stopVideoTimeCount();

        try {
            mMediaRecorder.stop();

            if (isAnnotationsActivated) {
                startActivity(CameraMediaInformationActivity.getIntent(CameraActivity.this, mOutputVideoFile.getAbsolutePath(), Utils.VIDEO));
            } else {
                Intent videoTaken = new Intent("com.gartaro.schoolcam.receiver.VIDEO_TAKEN_BROADCAST");
                videoTaken.putExtra("com.gartaro.schoolcam.receiver.MEDIA_URI", Uri.fromFile(mOutputVideoFile).toString());
                sendBroadcast(videoTaken);
            }
        } catch (RuntimeException e) {
            // Stopping the recording failed; delete the unusable file.
            SchoolCamApp.getInstance().mediaFileManager.deleteRecursive(mOutputVideoFile);
            Toast.makeText(this, R.string.title_error_recording, Toast.LENGTH_LONG).show();
        }

        releaseMediaRecorder();
        mCamera.lock();

        mIsRecordingVideo = false;
        updateCameraModeUI();

        mOutputVideoFile = null;
    }

    private void startVideoTimeCount() {
        // The label shows 00:00 at once. The first tick comes one second later, and each tick adds
        // one. The Timer runs on its own thread, so the count and the label are changed through
        // runOnUiThread.
        mVideoLapse = 0;
        mTxtVideoTimer.setText(secondsToTimeFormat(mVideoLapse));
        mTxtVideoTimer.setVisibility(View.VISIBLE);

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CameraActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mVideoLapse++;
                        mTxtVideoTimer.setText(secondsToTimeFormat(mVideoLapse));
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopVideoTimeCount() {
        // Called only after startVideoTimeCount. cancel stops further ticks and the reference is
        // dropped; each recording gets a new Timer.
        mTxtVideoTimer.setVisibility(View.GONE);
        mTimer.cancel();
        mTimer = null;
    }

    private String secondsToTimeFormat(long seconds) {
        // Splits seconds into minutes and a remainder. For example, 125 gives 2 minutes and 125 -
        // 120 = 5 seconds, shown as 02:05. Minutes are not capped at 59, so 6000 seconds shows
        // 100:00.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long remainingSeconds = seconds - TimeUnit.MINUTES.toSeconds(minutes);

        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    private void releaseMediaRecorder() {
        // Does nothing when no recorder exists. Otherwise it resets and releases the recorder,
        // clears the field, and locks the camera back for this activity.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    // Camera rotation matching the current display rotation
    private int getOrientation() {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        // Sensor orientation and facing come from the camera at currentCameraId. The result feeds
        // both setRotation and setOrientationHint.
        Camera.getCameraInfo(currentCameraId, info);
        int rotation = this.getWindowManager().getDefaultDisplay()
                .getRotation();
        // A rotation value matching no case keeps degrees at 0.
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
        }
        // Adding 360 keeps the difference non-negative before the modulo. degrees is at most 270,
        // so the sum is at least 90. Sensor 90 with display 90 gives (90-90+360)%360 = 0. Sensor
        // 270 with display 0 gives 270. The front camera is mirrored, so the display rotation is
        // added: sensor 270 with display 90 gives 0.
        int result;
        if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = info.orientation - degrees + 360;
        } else {
            result = info.orientation + degrees;
        }
        result = result % 360;
        return result;
    }

    public void onSCLogoClick(View view) {
        // A logo tap is blocked with a toast while recording. When this screen was opened from
        // uploads, finish returns there. Otherwise it opens the uploads screen, passing
        // "CameraActivity" in CALLING_ACTIVITY.
        if (mIsRecordingVideo) {
            Toast.makeText(this, R.string.title_error_stop_video, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mIsCallingActivityUploads) {
            finish();
        } else {
            Intent i = new Intent(this, UploadsActivity.class);
            i.putExtra(CALLING_ACTIVITY, "CameraActivity");
            startActivity(i);
        }

    }

    public void onUpgradeClick(View view) {

        SchoolCamApp.getInstance().upgrade(this);
    }


    /**
     * Mode of the capture button. getValue is the number saved across recreation.
     */
    public enum CameraMode {
        PICTURE(0),
        VIDEO(1);

        private final int value;

        CameraMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
