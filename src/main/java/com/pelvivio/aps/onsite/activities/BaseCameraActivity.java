package com.pelvivio.aps.onsite.activities;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.log.Logger;

/**
 * Base for screens that take a head shot with the front camera. initPreview shows the preview in
 * a container (asking for the camera permission first), takePhoto writes the picture to a file.
 * Subclasses follow the camera through the hooks below.
 */
public class BaseCameraActivity extends OnSiteBaseActivity implements SurfaceHolder.Callback
{
  private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
  private static final int CAMERA_PERMISSION_REQUEST = 1;

  protected boolean previewing;
  protected boolean permissionDenied;
  protected Camera.CameraInfo cameraInfo;

  private boolean requestingPermission;
  private Camera camera;
  private SurfaceView surfaceView;
  private LinearLayout container;

  protected void initPreview(LinearLayout container)
  {
    this.container = container;
    if (camera != null || requestingPermission)
    {
      return;
    }
    if (checkSelfPermission(CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED)
    {
      if (permissionDenied)
      {
        markCameraUnavailable();
      } else
      {
        requestingPermission = true;
        requestPermissions(new String[]{CAMERA_PERMISSION}, CAMERA_PERMISSION_REQUEST);
      }
      return;
    }
    int cameraId = findFrontCamera();
    if (cameraId < 0)
    {
      markCameraUnavailable();
      return;
    }
    try
    {
      camera = Camera.open(cameraId);
    } catch (RuntimeException e)
    {
      Logger.error(getClass(), e, "Opening the front camera failed");
      camera = null;
      onCameraFailed();
      return;
    }
    container.removeAllViews();
    surfaceView = new SurfaceView(this);
    container.addView(surfaceView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    surfaceView.getHolder().addCallback(this);
  }

  private int findFrontCamera()
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++)
    {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      {
        cameraInfo = info;
        return i;
      }
    }
    return -1;
  }

  /** The preview turned upright for the screen, mirrored as the front camera shows it. */
  private int getDisplayOrientation()
  {
    int degrees = 0;
    switch (getWindowManager().getDefaultDisplay().getRotation())
    {
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
      default: break;
    }
    return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
  }

  protected void takePhoto(final File file)
  {
    if (camera == null || !previewing)
    {
      return;
    }
    previewing = false;
    try
    {
      camera.takePicture(null, null, new Camera.PictureCallback()
      {
        @Override
        public void onPictureTaken(byte[] data, Camera c)
        {
          try (FileOutputStream out = new FileOutputStream(file))
          {
            out.write(data);
          } catch (IOException e)
          {
            Logger.error(BaseCameraActivity.this.getClass(), e, "Saving the picture failed");
            releaseCamera();
            onCameraFailed();
            return;
          }
          onPictureSaved(file);
        }
      });
    } catch (RuntimeException e)
    {
      Logger.error(getClass(), e, "Taking the picture failed");
      releaseCamera();
      onCameraFailed();
    }
  }

  protected void resetCamera()
  {
    releaseCamera();
    onCameraReset();
  }

  private void releaseCamera()
  {
    previewing = false;
    if (surfaceView != null)
    {
      surfaceView.getHolder().removeCallback(this);
      if (container != null)
      {
        container.removeView(surfaceView);
      }
      surfaceView = null;
    }
    if (camera != null)
    {
      try
      {
        camera.stopPreview();
      } catch (RuntimeException e)
      {
        Logger.error(getClass(), e, "Stopping the preview failed");
      }
      camera.release();
      camera = null;
    }
  }

  /** No camera or no permission: the screen goes on without a head shot. */
  protected void markCameraUnavailable()
  {
    permissionDenied = true;
  }

  protected void onPreviewClosed()
  {
  }

  protected void onPictureSaved(File file)
  {
  }

  protected void onCameraFailed()
  {
    previewing = false;
  }

  protected void onPreviewStarted()
  {
  }

  protected void onCameraReset()
  {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode != CAMERA_PERMISSION_REQUEST)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    requestingPermission = false;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      if (container != null)
      {
        initPreview(container);
      }
    } else
    {
      markCameraUnavailable();
    }
  }

  @Override
  protected void onPause()
  {
    if (camera != null)
    {
      releaseCamera();
      onPreviewClosed();
    }
    super.onPause();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    if (camera == null)
    {
      return;
    }
    try
    {
      camera.setDisplayOrientation(getDisplayOrientation());
      camera.setPreviewDisplay(holder);
      camera.startPreview();
      previewing = true;
      onPreviewStarted();
    } catch (IOException | RuntimeException e)
    {
      Logger.error(getClass(), e, "Starting the preview failed");
      releaseCamera();
      onCameraFailed();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    if (camera != null)
    {
      releaseCamera();
      onPreviewClosed();
    }
  }
}
