/*
 * Shows a live camera preview on a SurfaceView and exposes zoom, exposure, focus and orientation
 * controls. The constructor opens and configures the camera. surfaceCreated sets the rotation and
 * attaches the surface, surfaceChanged starts the preview, and surfaceDestroyed releases the
 * camera, after which the next surfaceCreated reopens it. The zoom step lives in
 * settings.dynamicSettings.offsetX, shared through BallisticModel, and is clamped to the camera's
 * range here. onMeasure enlarges the view so the preview's aspect ratio covers the available area.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public final class CameraPreview extends SurfaceView implements
	SurfaceHolder.Callback 
{
	Context context;
	SurfaceHolder surfaceHolder;
	BallisticModel settings;
	Activity activity;
	private Camera camera;

	// Start the preview and focus when the surface changes
	public boolean autoFocusEnabled = true;
	public String focusMode = "";
	
	// Supported preview size
	public float previewWidth;
	public float previewHeight;

	public float scaledWidth = 0.0f;   // Scaled width and height
	public float scaledHeight = 0.0f;
	public float extraWidth = 0.0f;	   // Extra width and height
	public float extraHeight = 0.0f;
	public int maxZoom;
	
	public CameraPreview(Context applicationContext, Activity activity, boolean enableAutoFocus, String focusMode) {
		super(applicationContext);
		
		settings = BallisticModel.getInstance(applicationContext);
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceHolder.addCallback(this);
		
		this.camera = Camera.open();
		this.configureCamera();
		
		this.context = applicationContext;
		this.activity = activity;
		this.autoFocusEnabled = enableAutoFocus;
		this.focusMode = focusMode;
	}

	private void configureCamera(){
		// A supported size is kept only when both of its sides are at least the best so far, so
		// the result depends on list order. For 640x480, 1280x720, 1024x768 the first two are
		// taken in turn and 1024x768 is skipped because 1024 < 1280.
		previewWidth = 0.0f;
		previewHeight = 0.0f;
		Camera.Parameters cameraParams = this.camera.getParameters();
		
		LogHelper.saveCameraParams(cameraParams, LogHelper.cameraParamsFileName);
		for(Camera.Size s : cameraParams.getSupportedPreviewSizes() ){
			if( s.height >= previewHeight && s.width >= previewWidth ){
				cameraParams.setPreviewSize(s.width, s.height);
				previewHeight = s.height;
				previewWidth = s.width;
			}
		}
		
		if( cameraParams.getSupportedFocusModes().contains("auto") ){
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// The stored zoom step is clamped into 0..maxZoom and written back to the shared settings,
		// so later reads see the corrected value too.
		maxZoom = cameraParams.getMaxZoom();
		if( settings.dynamicSettings.offsetX > maxZoom ){
			settings.dynamicSettings.offsetX = maxZoom;
		}
		if( settings.dynamicSettings.offsetX < 0 ){
			settings.dynamicSettings.offsetX = 0;
		}
		cameraParams.setZoom(settings.dynamicSettings.offsetX);
		
		this.camera.setParameters(cameraParams);
		LogHelper.logMessage("CameraView", "setupPreview() -> done");
	}
	
	public final int adjustZoom( int dirFlag ){
		Camera.Parameters cameraParams;
		int newZoom;

		cameraParams = this.camera.getParameters();
		// dirFlag is added as a step and the sum is clamped to 0..maxZoom. With maxZoom 30, a +1
		// step from 30 stays at 30, and the zoom read back from the parameters is returned.
		newZoom = cameraParams.getZoom() + dirFlag;
		if( newZoom < 0 ){
			cameraParams.setZoom(0);
		}
		else if( newZoom <= maxZoom ){
			cameraParams.setZoom(newZoom);  
		}
		else{
			cameraParams.setZoom( maxZoom );
		}
		
		this.camera.setParameters(cameraParams);
		return cameraParams.getZoom();
	}
	
	public final void updateDisplayOrientation() {
		int degrees = 0;
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(0, info);

		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();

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

		// For a sensor mounted at 90°, ROTATION_0 gives 90 and ROTATION_90 gives 0. Adding 360
		// before the modulo keeps the result non-negative when degrees is larger than the sensor
		// angle.
		int result = (info.orientation - degrees + 360) % 360;

		this.camera.setDisplayOrientation(result);
	}
	
	public final void startPreview() {
		if (this.camera != null) {
			this.camera.startPreview();
		}
	}

    public final void adjustExposure( int dirFlag ){
		Camera.Parameters parameters = this.camera.getParameters();

		// Unlike setExposureCompensation, a step past either limit is dropped rather than clamped,
		// so repeated steps stop at the boundary.
		int nextValue = dirFlag + parameters.getExposureCompensation();
		if( nextValue < parameters.getMinExposureCompensation() ) return; // Reached Min
		if( nextValue > parameters.getMaxExposureCompensation() ) return; // Reached max
		
		parameters.setExposureCompensation(nextValue);
		this.camera.setParameters(parameters);
    }
	
	public final void stopPreview() {
		if (this.camera != null) {
			this.camera.stopPreview();
		}
	}
	
	public final void enableAutoFocus(){
		Camera.Parameters parameters = this.camera.getParameters();
		if( parameters.getSupportedFocusModes().contains("auto") ){
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		this.camera.setParameters(parameters);		
	}
	
	public final void enableContinuousFocus(){
		Camera.Parameters parameters = this.camera.getParameters();
		if( parameters.getSupportedFocusModes().contains("continuous-picture") ){
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		this.camera.setParameters(parameters);		
	}
	
	public final void triggerAutoFocus() {
		Camera.Parameters parameters = this.camera.getParameters();
		// Focus runs only in auto mode, so continuous or fixed modes are left alone.
		if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			this.camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * Called when a triggered focus run ends. Only a successful result leads to cancelAutoFocus; a
	 * failed run is left as it is.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				CameraPreview.this.camera.cancelAutoFocus();
			}
		}
	};

	public final void lockAutoExposure() {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(true);
			camera.setParameters(parameters);
		}
	}

	public final void unlockAutoExposure() {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(false);
			camera.setParameters(parameters);
		}
	}

	@Override
	protected final void onMeasure(int widthMode, int heightMode) {
		super.onMeasure(widthMode, heightMode);

		float realHeight = (float) getMeasuredHeight();
		float realWidth = (float) getMeasuredWidth();
		float measured_h = realHeight+extraHeight;
		float measured_w = realWidth+extraWidth;

		LogHelper.logMessage(
				"CameraView",
				String.format(
						"onMeasure()-> measured_w = %f,  measured_h = %f, dw = %f, dh = %f",
						measured_w, measured_h, extraWidth, extraHeight));
		
		// In angle modes 0 and 2 the preview dimensions are swapped so the height is the larger
		// side. The swap is kept in the fields, so later passes find it already done.
		if( settings.angleMode == 0 ||
				settings.angleMode == 2 ){
			if(  previewHeight < previewWidth ){
				float temp = previewHeight;
				previewHeight = previewWidth;
				previewWidth = temp;
			}
		}
		
		// Compute scaled values
		// ---------------------------------------------------
		float scaledRatio = previewWidth / previewHeight;
		float realRatio = measured_w / measured_h;
		// The preview is scaled to cover the whole area and one side overflows. A 480x640 preview
		// (ratio 0.75) in 1080x1920 (ratio 0.5625) takes the else branch and becomes 1440x1920,
		// leaving 360 px of width outside the visible area.
		if (scaledRatio < realRatio) {
			scaledWidth = measured_w;
			scaledHeight = measured_w / scaledRatio;
		} else {
			scaledHeight = measured_h;
			scaledWidth = scaledRatio * measured_h;
		}
		
		this.setMeasuredDimension((int) scaledWidth, (int) scaledHeight);

		LogHelper.logMessage("CameraView", String.format(
				"onMeasure(): sw = %f  sh = %f", scaledWidth, scaledHeight));
	}
	
	public final void setExposureCompensation(int value) {
		Camera.Parameters parameters = this.camera.getParameters();
		
		if( value < parameters.getMinExposureCompensation() ){
			value = parameters.getMinExposureCompensation();
		}
		if( value > parameters.getMaxExposureCompensation() ){
			value = parameters.getMaxExposureCompensation();
		}

		parameters.setExposureCompensation(value);
		this.camera.setParameters(parameters);
	}

	public final void setZoom(int value) {
		// The value is passed to the camera unchecked, and any exception is caught and discarded,
		// so the caller gets no sign that the zoom was refused.
		try {
			Camera.Parameters parameters = this.camera.getParameters();
			parameters.setZoom(value);
			this.camera.setParameters(parameters);
		} catch (Exception e) {
		}
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder sholder, int format, int w, int h) {
		LogHelper.logMessage("CameraView", "surfaceChanged");
		// The preview is started here only when autofocus is enabled.
		if( this.autoFocusEnabled ){
			this.camera.startPreview();
			if( this.focusMode.equals( "continuous-picture" ) ){
				// Enable continuous focus
				enableContinuousFocus();
			}
			else{
				// The camera object is captured so the task posted for 200 ms later focuses only
				// if the same camera is still open. If the surface was destroyed or the camera
				// reopened in the meantime, the comparison fails and nothing happens.
				final Camera focusCamera = this.camera;
				Handler afHandler = new Handler(); 
				afHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						if( camera == focusCamera ){
							triggerAutoFocus();
						}
					}
				}, 200);
			}
		}
		
		LogHelper.logMessage("CameraView", "surfaceChanged -> done");
	}

	@Override
	public final void surfaceCreated(SurfaceHolder sholder) {
		// camera is null after surfaceDestroyed, so a recreated surface reopens and reconfigures
		// the camera before attaching it.
		if( camera == null ){
			LogHelper.logMessage("CameraView", "surfaceCreated() -> connecting to camera");
			camera = Camera.open();
			configureCamera();
		}
		
		updateDisplayOrientation();
		// A failure to attach the surface is only logged.
		try {
			this.camera.setPreviewDisplay(this.surfaceHolder);
		} catch (IOException exception) {
			LogHelper.logMessage("CameraView",
					"surfaceCreated exception: " + exception.toString());
		}
		LogHelper.logMessage("CameraView", "surfaceCreated() -> done");
	}


	@Override
	public final void surfaceDestroyed(SurfaceHolder sholder) {
		// The camera is nulled so that surfaceCreated reopens it. Other methods dereference camera
		// directly, so they must not be called between this call and the next surfaceCreated.
		this.camera.stopPreview();
		this.camera.release();
		this.camera = null;
	}
}
