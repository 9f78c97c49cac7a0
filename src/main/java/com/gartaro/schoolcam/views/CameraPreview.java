package com.gartaro.schoolcam.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * CameraPreview.java
 * A simple wrapper around a Camera and a SurfaceView that renders the preview of the Camera
 * to the surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback  {

    //Camera Instance
    private Camera mCamera;

    //Camera ID
    private int cameraId;

    //preview surface for a camera
    private final SurfaceHolder mHolder;

    /**
     * camera must already be open. The preview starts only in surfaceChanged, once the surface has
     * a size.
     */
    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        mCamera = camera;
        this.cameraId= cameraId;
        mHolder = getHolder();
        mHolder.addCallback(this);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            setCameraDisplayOrientation(cameraId, mCamera);
            mCamera.setParameters(parameters);
            // The preview must be bound to the holder before startPreview, or no frames are drawn.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        }
        catch (Exception e){
            System.err.println(e.getLocalizedMessage());
        }
    }

    /**
     * Switches to a specified camera
     * @param camera the camera to preview
     * @param cameraId the ID of that camera
     */
    public void setCamera (Camera camera, int cameraId) {
        this.mCamera = camera;
        this.cameraId = cameraId;
        setCameraDisplayOrientation(cameraId, mCamera);
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This view releases the camera when its surface goes away, so the camera must be reopened
        // and passed in again through setCamera.
        if(mCamera != null){
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void setCameraDisplayOrientation(int cameraId, Camera camera) {
        //Camera.CameraInfo contains the camera orientation and the facing of the camera lens
        Camera.CameraInfo info = new Camera.CameraInfo();
        //Initializes info with the properties of a camera given its ID
        Camera.getCameraInfo(cameraId, info);

        //Get the rotation of the display
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;

        // Any other rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0 ; break;   //Portrait
            case Surface.ROTATION_90: degrees = 90 ; break; //Landscape
            case Surface.ROTATION_180: degrees = 180 ; break;   //Revert Portrait
            case Surface.ROTATION_270: degrees = 270 ; break;   //Revert Landscape
        }

        //Compute desired rotation
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front lens orientation 270 at rotation 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;    //Front camera is mirrored, so compensate in the opposite direction
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the operand non-negative, since Java % keeps the dividend's sign.
            // Example: orientation 90 at rotation 90 gives 0, and at rotation 270 gives 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

}
