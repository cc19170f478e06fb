/*
 * Shows the rear camera preview in a TextureView with a corner-bracket overlay and decodes the
 * centre square of preview frames in native code, passing any non-empty result to a
 * ScanResultListener. open configures an NV21 preview size, focus modes and orientation. Once the
 * surface exists, frames are requested one at a time into a single reused buffer, and each frame
 * goes to a DecodeTask on a pool thread, which queues the next. Autofocus, a focus-mode timer and
 * stopCamera coordinate through cameraLock and the volatile autoFocusing flag.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraCapture extends TextureView
                              implements Camera.AutoFocusCallback, Camera.PreviewCallback,
                                         TextureView.SurfaceTextureListener {

   private Camera          camera;
   private FrameLayout     container;
   private Context         context;
   private Camera.Size     previewSize;
   private List<String>    focusModes;
   private ByteBuffer      decodeBuffer;
   private Timer           focusTimer;
   private byte []         frameBuffer;
   private int             frameStride;
   private int             chromaStride;
   private double          aspectCorrection;
   private Lock            cameraLock;
   /**
    * Called from the DecodeTask's pool thread, not the UI thread.
    */
   private ScanResultListener listener;

   /**
    * Set during an autofocus pass and permanently by stopCamera. While it is true, frames are not
    * requested, arriving frames are dropped and a running decode returns early. It is read from
    * the UI, timer and pool threads.
    */
   private volatile boolean autoFocusing;

   /**
    * Draws the eight strokes of four corner brackets around a centred square, not a full box.
    */
   private static class FocusOverlayView extends View {

      private Paint    paint          = new Paint();
      private float    strokeWidth;
      private int      boxSize;
      private int      boxLeft;
      private int      boxTop;
      private float    cornerLength;

      public FocusOverlayView( Context context, float ratio, int width, int height ) {
         super( context );
         paint.setColor( Color.WHITE );
         float density = context.getResources().getDisplayMetrics().density;

         strokeWidth = 4f * density;
         paint.setStrokeWidth( strokeWidth );

         // The square's side is ratio times the shorter side of the container. A 1080x1920
         // container at 0.75 gives 810 pixels, placed at left 135 and top 555.
         boxSize = (int)((width < height ? (float)width : height) * ratio);

         boxLeft = (width  - boxSize) / 2;
         boxTop  = (height - boxSize) / 2;
         cornerLength = 30f * density;
      }

      @Override
      protected void onDraw(Canvas canvas) {
         super.onDraw( canvas );

         // The horizontal strokes start half a stroke width beyond the corner so that they cover
         // the end of the vertical stroke and the corner looks closed.
         float gap = strokeWidth / 2;

         canvas.drawLine( boxLeft - gap,          boxTop,                   boxLeft + cornerLength,     boxTop,                   paint );
         canvas.drawLine( boxLeft + boxSize + gap,boxTop,                   boxLeft + boxSize - cornerLength,boxTop,              paint );
         canvas.drawLine( boxLeft + boxSize,      boxTop,                   boxLeft + boxSize,          boxTop + cornerLength,    paint );
         canvas.drawLine( boxLeft + boxSize,      boxTop  + boxSize,        boxLeft + boxSize,          boxTop + boxSize - cornerLength,  paint );

         canvas.drawLine( boxLeft + boxSize + gap,boxTop  + boxSize,        boxLeft + boxSize - cornerLength,  boxTop + boxSize,  paint );
         canvas.drawLine( boxLeft - gap,          boxTop  + boxSize,        boxLeft + cornerLength,  boxTop + boxSize,            paint );
         canvas.drawLine( boxLeft,                boxTop  + boxSize,        boxLeft,                 boxTop + boxSize - cornerLength,  paint );
         canvas.drawLine( boxLeft,                boxTop,                   boxLeft,                 boxTop + cornerLength,            paint );

      }
   }

   /**
    * Each run switches the camera to the next entry of focusModes. It starts at index 1 because
    * the constructor already applied mode 0, and it wraps after the last entry, so three modes run
    * 1, 2, 0, 1.
    */
   private class FocusModeTask extends TimerTask {

      private int focusModeIndex = 1;

      @Override
      public void run() {
         String focusMode = focusModes.get( focusModeIndex );

         Log.d( "CameraCapture", "Switching to focus mode: " + focusMode );

         cameraLock.lock();

         try {
            // stopCamera may have released the camera while this run waited for the lock.
            if( camera == null ) {
               return;
            }

            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode( focusMode );
            camera.setParameters( parameters );
            focusModeIndex++;

            if( focusModeIndex >= focusModes.size() ) {
               focusModeIndex = 0;
            }

            // Dropping the buffer makes the next DecodeTask allocate a fresh one.
            decodeBuffer = null;
         }
         finally {
            cameraLock.unlock();
         }
      }
   }

   /**
    * Copies the centred square of the Y plane into a direct buffer for the native decoder. The
    * square's height matches the 0.75 overlay, and its width is divided by aspectCorrection. For a
    * 1280x720 frame with no correction both sides are 540, starting at row 90 and column 370, so
    * capturePos begins at 90*1280+370 = 115570.
    */
   private class DecodeTask extends AsyncTask<Void, Void, Void> {
      @Override
      protected Void doInBackground( Void... voids ) {
         // The camera frame is YUV, we can just decode directly off the Y

         // only decode the centre of the frame, matching the overlay box
         final float activeFrameRatio = 0.75f;

         int capturedHeight = (int)(previewSize.height * activeFrameRatio);
         int capturedWidth  = (int)(previewSize.height * activeFrameRatio / aspectCorrection);

         int captureLeft    = (frameStride -  capturedWidth) / 2;
         int captureTop     = (previewSize.height - capturedHeight) / 2;
         int capturePos     = captureTop * frameStride + captureLeft;

         String result;

         cameraLock.lock();

         try {

            // Reused between frames and reallocated only after FocusModeTask drops it. clear()
            // resets the position so that the copy starts at the front.
            if (decodeBuffer == null) {
               Log.d( "CameraCapture", "Calling allocateDirect" );
               decodeBuffer = ByteBuffer.allocateDirect(capturedWidth * capturedHeight);
            } else {
               ((Buffer) decodeBuffer).clear();
            }

            for( int i=0; i<capturedHeight; i++ ) {
               // Checked on every row so that an autofocus pass or stopCamera interrupts the copy.
               // The early return skips requestPreviewFrame, and after autofocus onAutoFocus asks
               // for the next frame instead.
               if( autoFocusing ) {
                  return null;
               }
               decodeBuffer.put( frameBuffer, capturePos, capturedWidth );
               capturePos += frameStride;
            }

            if( autoFocusing ) {
               return null;
            }

            result   = decodeImage( decodeBuffer, capturedWidth, capturedHeight );
         }
         finally {
            cameraLock.unlock();
         }

         // The listener runs outside the lock, so a slow handler does not hold up stopCamera or
         // the focus timer.
         if( result != null && !result.isEmpty() ) {
            Log.i( "CameraCapture", "Found result" );
            if( listener != null ) {
               listener.onScanResult( result );
            }
         }

         // Re-queues the single frame buffer, so frames are decoded one at a time. The lock keeps
         // stopCamera from releasing the camera in between.
         cameraLock.lock();

         try {
            if( !autoFocusing ) {
               requestPreviewFrame();
            }
         }
         finally {
            cameraLock.unlock();
         }
         return null;
      }
   }

   /**
    * Subtracts the display rotation from the sensor's mounting angle, kept within 0..359. A sensor
    * mounted at 90 gives 90 with the screen upright and 0 with the display rotated 90 degrees.
    */
   private int computeDisplayOrientation(Camera.CameraInfo camInfo) {
      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      int rotation = wm.getDefaultDisplay().getRotation();
      int degrees = 0;
      switch (rotation) {
         case Surface.ROTATION_0: degrees = 0; break;
         case Surface.ROTATION_90: degrees = 90; break;
         case Surface.ROTATION_180: degrees = 180; break;
         case Surface.ROTATION_270: degrees = 270; break;
      }
      int result = (camInfo.orientation - degrees + 360) % 360;
      return result;
   }


   /**
    * Logs and returns null when the device lacks the camera feature, has no rear camera, the
    * camera cannot be opened, or the constructor finds it unusable, so callers must check for
    * null. A returned capture has already added itself to container.
    */
   public static CameraCapture open( Context context,
                                     FrameLayout container,
                                     ScanResultListener listener ) {



      if( !context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA ) ) {
         Log.e( "CameraCapture", "This device does not feature a camera" );
         return null;
      }

      if( getIndexOfRearFacingCamera() == -1 ) {
         Log.e( "CameraCapture", "Failed to locate the camera on the back of the device" );
         return null;
      }

      Camera camera;

      try {
         // Camera.open throws RuntimeException when the camera is in use elsewhere.
         camera = Camera.open( getIndexOfRearFacingCamera() );
      }
      catch( RuntimeException e ) {
         Log.e( "CameraCapture", "Failed to get exclusive access to camera" );
         return null;
      }

      if( camera == null ) {
         Log.e( "CameraCapture", "No camera detected on the back of the device" );
         return null;
      }

      CameraCapture capture = new CameraCapture( context, camera, container, listener );

      // The constructor releases and clears the camera when it can't be used.
      return capture.camera != null ? capture : null;
   }

   /**
    * Chooses preview settings and applies them in a single setParameters call. In any unusable
    * case it releases the camera and returns with camera null, which open checks.
    */
   private CameraCapture( Context context, Camera camera, FrameLayout container, ScanResultListener listener ) {
      super( context );

      this.context  = context;
      this.camera   = camera;
      this.container= container;
      this.listener = listener;
      cameraLock    = new ReentrantLock();


      setSurfaceTextureListener( this );

      Camera.Parameters parameters = camera.getParameters();

      Camera.Size size           = parameters.getPreferredPreviewSizeForVideo();
      String      sizeString     = null;

      // Falls back to the raw "preview-size" parameter when no preferred video size is reported. A
      // value such as "640x480" splits into width 640 and height 480.
      if( size == null || size.height == 0 ) {
         sizeString = parameters.get( "preview-size" );

         if( sizeString == null ) {
            Log.e( "CameraCapture", "This device's camera doesn't report a preferred video size, and there is no default" );
            camera.release();
            this.camera = null;
            return;
         }

         String [] parts = sizeString.split( "x" );
         int width  = Integer.parseInt( parts[0] );
         int height = Integer.parseInt( parts[1] );

         size = camera.new Size( width, height );
      }

      // size represents the actual video frame, the surface we render into may differ so we need to correct
      double desiredWidth  = size.width;
      double desiredHeight = size.height;

      // The preferred frame's width over its height, compared with each candidate preview size to
      // derive aspectCorrection.
      double desiredRatio = desiredWidth / desiredHeight;

      List<String> modes = parameters.getSupportedSceneModes();

      if((modes != null) && modes.contains( Camera.Parameters.SCENE_MODE_BARCODE ) ) {
         parameters.setSceneMode( Camera.Parameters.SCENE_MODE_BARCODE );
      }

      List<Integer> previewFormats = parameters.getSupportedPreviewFormats();

      // The decoder reads luma rows straight from the start of frameBuffer, which fits NV21's
      // Y-first layout.
      if( previewFormats.contains( ImageFormat.NV21 ))
      {
         Camera.Size chosenSize = null;
         int previewFormat = ImageFormat.NV21;
         parameters.setPreviewFormat( previewFormat );

         List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

         int smallestSize = Integer.MAX_VALUE;

         for( Camera.Size evalSize : sizes ) {

            float evalRatio = evalSize.width / (float)evalSize.height;

            Log.d( "CameraCapture", "Considering " + evalSize.width + ", " + evalSize.height + " aspect: " + evalRatio );

            // Keeps the narrowest size wider than 700 pixels and breaks ties on width by taking
            // the smaller height. From 640x480, 800x600, 800x480 and 1280x720 it picks 800x480.
            if( evalSize.width > 700 && ( evalSize.width < smallestSize || ( evalSize.width == smallestSize && evalSize.height < chosenSize.height))) {
               smallestSize = evalSize.width;
               chosenSize = evalSize;

               // The ratio of the preferred frame's shape to this candidate's, snapped to exactly
               // 1 within 0.001. A 1920x1080 preference against 800x480 gives 1.7778 / 1.6667 ≈
               // 1.067.
               aspectCorrection = desiredRatio / evalRatio;

               if( Math.abs( 1d - aspectCorrection ) < 0.001 ) {
                  aspectCorrection = 1d;
               }
            }
         }

         if( chosenSize == null ) {
            Log.e( "CameraCapture", "This device's camera offers no preview size wider than 700 pixels" );
            camera.release();
            this.camera = null;
            return;
         }

         // The computed correction is kept only for models listed in needsAspectCorrection. Every
         // other model is treated as having square pixels.
         if( needsAspectCorrection() ) {
            Log.i( "CameraCapture", "Applying adjustment for differing pixel aspect ratios" );
         }
         else {
            // otherwise assume square pixels
            aspectCorrection = 1d;
         }

         Log.i( "CameraCapture", "Using frame size width: " + chosenSize.width + ", height: " + chosenSize.height + ", correction-factor: " + aspectCorrection );

         parameters.setPreviewSize( chosenSize.width, chosenSize.height );
      }
      else {
         Log.e( "CameraCapture", "This device's camera doesn't support YV12" );
         camera.release();
         this.camera = null;
         return;
      }

      // Macro focus goes first when supported. Continuous picture, or failing that auto, is
      // appended unless the model needs the focus workaround and macro is already present. Mode 0
      // is applied now, and more than one mode later starts FocusModeTask.
      focusModes = new ArrayList<String>();

      List<String> supportedFocusModes = parameters.getSupportedFocusModes();

      if( supportedFocusModes.contains( Camera.Parameters.FOCUS_MODE_MACRO )) {
         focusModes.add( Camera.Parameters.FOCUS_MODE_MACRO );
      }

      if( !needsFocusWorkaround() || focusModes.isEmpty() ) {
         if( supportedFocusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE )) {
            focusModes.add( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
         }
         else if( supportedFocusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO )) {
            focusModes.add( Camera.Parameters.FOCUS_MODE_AUTO );
         }
      }

      if( focusModes.isEmpty() ) {
         Log.i( "CameraCapture", "Failed to select a prefered focus mode" );
      }
      else {
         parameters.setFocusMode( focusModes.get( 0 ) );
      }

      parameters.setRecordingHint( true );

      Camera.CameraInfo camInfo = new Camera.CameraInfo();
      Camera.getCameraInfo( getIndexOfRearFacingCamera(), camInfo );

      // The same computed angle sets both the rotation of captured pictures and, after
      // setParameters, the preview display orientation.
      parameters.setRotation(computeDisplayOrientation(camInfo));

      camera.setParameters( parameters );
      camera.setDisplayOrientation(computeDisplayOrientation(camInfo));

      // Adding the view lets its surface be created; the preview starts only in
      // onSurfaceTextureAvailable.
      container.addView( this );
   }

   /**
    * Decodes a luma buffer of width by height bytes. A null or empty result counts as nothing
    * found.
    */
   private native String decodeImage( ByteBuffer buffer, int width, int height );

   private boolean needsAspectCorrection() {

      String model = Build.MODEL;

      Log.i( "CameraCapture", "Model number is " + model );

      return model.equalsIgnoreCase("SM-G900F")
              || model.equalsIgnoreCase("SAMSUNG-SM-G900A");
   }

   private boolean needsFocusWorkaround()
   {
      String model = Build.MODEL;
      boolean result =  model.equalsIgnoreCase("SM-N9005")
                     || model.equalsIgnoreCase("GT-I9500")
                     || model.equalsIgnoreCase("SM-G900F")
                     || model.equalsIgnoreCase("SGH-I317M");
      
      return result;
   }
   
   /**
    * Returns the index of the first camera facing back, or -1 when there is none.
    */
   private static int getIndexOfRearFacingCamera()
   {
      for (int nIndex = 0, nNumCams = Camera.getNumberOfCameras(); nIndex < nNumCams; nIndex++)
      {
         Camera.CameraInfo camInfo = new Camera.CameraInfo();
         Camera.getCameraInfo( nIndex, camInfo );

         if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            return nIndex;
      }
      return -1;
   }

   /**
    * The timer is cancelled and autoFocusing is set before release, so no further frame requests
    * reach the camera. The release holds the lock, so the timer and decode threads never use a
    * released camera.
    */
   public void stopCamera () {
      if( focusTimer != null ) {
         focusTimer.cancel();
      }

      autoFocusing = true;
      container.removeAllViews();

      cameraLock.lock();

      try {
         if (camera != null) {
            camera.release();
            camera = null;
         }
      }
      finally {
         cameraLock.unlock();
      }
   }

   /**
    * Detaches the frame callback so that no frames arrive mid-focus; onAutoFocus re-registers it.
    */
   protected void startAutoFocus() {
      camera.setPreviewCallbackWithBuffer( null );
      autoFocusing = true;

      try {
         camera.autoFocus( CameraCapture.this );
      }
      catch( RuntimeException e ) {
         // must only be called when the camera preview is active. No callback follows, so
         // end the pass here and request frames again.
         onAutoFocus( false, camera );
      }
   }

   /**
    * With setPreviewCallbackWithBuffer the camera fills only queued buffers, so queuing the single
    * frameBuffer lets just one frame arrive per request.
    */
   protected void requestPreviewFrame() {

      if( !autoFocusing ) {
         camera.addCallbackBuffer( frameBuffer );
         camera.setPreviewCallbackWithBuffer( this );
      }

   }

   @Override
   public void 	onAutoFocus(boolean success, Camera camera) {
      // Runs whether or not focusing succeeded, and resumes frame requests either way.
      autoFocusing = false;
      requestPreviewFrame();
   }

	@Override
	public void onPreviewFrame( byte [] bytes, Camera camera ) {

		if( autoFocusing ) {
			return;
		}

		if( bytes != frameBuffer ) {
			// some thing odd happened, this is a leftover
			requestPreviewFrame();
			return;
		}

		// Decoding runs on the shared pool, off the thread that delivers preview callbacks, and
		// the task requests the next frame when it finishes.
		new DecodeTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
   }

   @Override
   public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
   {
      double viewRatio = width / (double)height;

      // Must run before frameStride is set below, because it is what sets previewSize.
      double aspectCalc = computePreviewAspectRatio();

      // Scales the view so that the preview keeps its shape in the surface. A 1080x1800 surface
      // (0.6) with a portrait 0.5625 preview limits the height, giving scaleY = 1080 / (0.5625 *
      // 1800) ≈ 1.067 before aspect correction.
      if( aspectCalc < viewRatio ) {
         // limit height
         setScaleY( (float)((width / (aspectCalc * height)) * aspectCorrection) );
      }
      else {
         // limit width
         setScaleX( (float)((height * aspectCalc / width) / aspectCorrection) );
      }

      try {
         camera.setPreviewTexture( surface );
         camera.startPreview();
      }
      catch( Exception e ) {
         Log.e( "CameraCapture", "Error starting camera preview: " + e.getMessage() );
      }

      // calculate the frame stride: NV21 rows are not padded, so it is the width
      frameStride        = previewSize.width;
      // The chroma rows are sized rounded up to multiples of 16, which leaves room for the NV21
      // chroma plane. For example, half of width 1000, 500, rounds up to a chroma stride of 512.
      chromaStride       = (int)( Math.ceil ( (frameStride / 2) / 16.0 ) * 16.0 );

      int frameSize      = frameStride  * previewSize.height;
      int chromaSize     = chromaStride * (previewSize.height / 2);

      // One luma plane plus two half-height chroma planes. For 1000x600 this is 600000 + 2*153600
      // = 907200 bytes.
      frameBuffer        = new byte[frameSize + chromaSize * 2];

      FocusOverlayView overlay = new FocusOverlayView( this.context, 0.75f, container.getWidth(), container.getHeight() );
      container.addView( overlay );

      // Runs after frameBuffer exists, since onAutoFocus requests a frame into it.
      startAutoFocus();

      // A single focus mode leaves nothing to cycle, so no timer runs. The first switch comes four
      // seconds in, then every four seconds.
      if( focusModes.size() > 1 ) {
         focusTimer = new Timer( "FocusModeTimer" );
         focusTimer.scheduleAtFixedRate( new FocusModeTask(), 4000, 4000);
      }
   }

   @Override
   public boolean onSurfaceTextureDestroyed( SurfaceTexture surface ) {

      // NB: Camera.release() is called in our stop method

      try {
         camera.stopPreview();
         camera.setPreviewTexture( null );
      }
      catch( Exception e ) {
         Log.e( "CameraCapture", "Error stopping camera preview: " + e.getMessage() );
      }

      // Returning true lets the TextureView release the SurfaceTexture itself.
      return true;
   }

   /**
    * As a side effect, refreshes the previewSize field from the camera. On a screen taller than it
    * is wide, a 1280x720 preview gives 720/1280 = 0.5625.
    */
   private double computePreviewAspectRatio() {
      Camera.Parameters params = camera.getParameters();
      previewSize = params.getPreviewSize();

      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
      windowManager.getDefaultDisplay().getMetrics(metrics);

      int displayWidthPixels  = metrics.widthPixels;
      int displayHeightPixels = metrics.heightPixels;

      // Get the preview size (width, height) - checking if its width and height
      // need to be swapped. This will happen if the orientation
      // has been changed. The width and height are flipped
      int width = previewSize.width,
          height = previewSize.height;

      if (displayHeightPixels > displayWidthPixels) {
         /*
          * In portrait orientation the width is less than the height so we
          * need to swap the width and height value in order to get the
          * aspect ratio correct.
          */
         width = previewSize.height;
         height = previewSize.width;
      }

      // Compute the width and height aspect ratio.
      double displayAspectRatioWidth = width / (double)height;

      return displayAspectRatioWidth;
   }

   @Override
   public void 	onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

   @Override
   public void 	onSurfaceTextureUpdated(SurfaceTexture surface) { }

   /**
    * A tap starts a new autofocus pass unless one is running; the touch is consumed either way.
    */
   @Override
   public boolean 	onTouchEvent(MotionEvent event) {
      if( !autoFocusing ) {

         startAutoFocus();
      }

      return true;
   }
}
