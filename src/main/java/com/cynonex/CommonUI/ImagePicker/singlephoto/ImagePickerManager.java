package com.cynonex.CommonUI.ImagePicker.singlephoto;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.cynonex.Common.utils.PathUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks one photo for an activity: from the camera or the album (or a chooser of the two),
 * optionally cropped to a centred square of at least the minimum size, optionally saved as a
 * JPEG file. The result goes to the PickCallback: the bitmap, or only the saved file's path when
 * the clip is saved or a path is asked for; neither when the user cancelled or the photo could not
 * be read.
 * The activity hands its onActivityResult to this manager.
 */
public class ImagePickerManager {

    public interface PickCallback {
        void onPickResult(Bitmap result, String filePath, int selectType);
    }

    private static final String TAG = "ImagePickerManager";
    static final int REQUEST_CAMERA = 0x4c1;
    static final int REQUEST_ALBUM = 0x4c2;
    /** Photos are read at most this large on their longer side. */
    private static final int MAX_SIDE = 1280;

    private static ImagePickerManager instance = null;

    private boolean needClip = true;
    private boolean needClipSave = false;
    private String clipSavePath = null;
    private boolean needReturnPath = false;
    private int clipMinWidth = 180;
    private int clipMinHeight = 180;

    private Activity activity = null;
    private PickCallback callback = null;
    private Uri cameraUri = null;

    public static synchronized ImagePickerManager getInstance() {
        if (null == instance) {
            instance = new ImagePickerManager();
        }
        return instance;
    }

    /**
     * needFilter asks for a filter screen, which this picker does not have: photos come back
     * unfiltered.
     */
    public void setOptions(boolean needClip, boolean needFilter, boolean needClipSave,
            String clipSavePath, boolean needReturnPath) {
        this.needClip = needClip;
        this.needClipSave = needClipSave;
        this.clipSavePath = clipSavePath;
        this.needReturnPath = needReturnPath;
    }

    public void setClipMinSize(int width, int height) {
        this.clipMinWidth = width;
        this.clipMinHeight = height;
    }

    /** Lets the user choose camera or album; cancelling the chooser calls cancelListener. */
    public void showPicker(final Activity activity, final PickCallback callback,
            final IOnEventListener cancelListener) {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.addButton(activity.getString(com.cynonex.Common.R.string.uikit_take_photo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(activity, callback);
            }
        });
        dialog.addButton(activity.getString(com.cynonex.Common.R.string.uikit_pick_from_album), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromAlbum(activity, callback);
            }
        });
        dialog.addButton(activity.getString(com.cynonex.Common.R.string.uikit_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != cancelListener) {
                    cancelListener.onEvent(null);
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Starts the camera; the photo is written to a new MediaStore image. */
    public void takePhoto(Activity activity, PickCallback callback) {
        this.activity = activity;
        this.callback = callback;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (null != cameraUri) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        }
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** Opens the gallery to pick one image. */
    public void pickFromAlbum(Activity activity, PickCallback callback) {
        this.activity = activity;
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return;
        }
        int type = requestCode == REQUEST_CAMERA ? ImagePickerActivity.TYPE_CAMERA : ImagePickerActivity.TYPE_ALBUM;
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                bitmap = readBitmap(cameraUri);
                if (null == bitmap) {
                    deleteCameraEntry();
                }
                // A camera that ignores the output address returns a small picture in "data".
                if (null == bitmap && null != data && data.getParcelableExtra("data") instanceof Bitmap) {
                    bitmap = (Bitmap) data.getParcelableExtra("data");
                }
            } else if (null != data) {
                bitmap = readBitmap(data.getData());
            }
        } else if (requestCode == REQUEST_CAMERA) {
            deleteCameraEntry();
        }
        deliver(bitmap, type);
    }

    private void deliver(Bitmap bitmap, int type) {
        PickCallback cb = callback;
        callback = null;
        activity = null;
        if (null == cb) {
            return;
        }
        if (null == bitmap) {
            cb.onPickResult(null, null, type);
            return;
        }
        if (needClip) {
            bitmap = clip(bitmap, clipMinWidth, clipMinHeight);
        }
        if (needClipSave || needReturnPath) {
            cb.onPickResult(null, save(bitmap, null != clipSavePath ? clipSavePath : PathUtils.getClipSavePath()), type);
        } else {
            cb.onPickResult(bitmap, null, type);
        }
    }

    /** Removes the MediaStore image made for the camera when no photo was written to it. */
    private void deleteCameraEntry() {
        if (null != cameraUri && null != activity) {
            try {
                activity.getContentResolver().delete(cameraUri, null, null);
            } catch (Exception e) {
                Logger.warn(TAG, "cannot delete " + cameraUri + ": " + e);
            }
        }
        cameraUri = null;
    }

    /** The image at the address, scaled down to MAX_SIDE; null when it cannot be read. */
    private Bitmap readBitmap(Uri uri) {
        if (null == uri || null == activity) {
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "cannot read " + uri + ": " + e);
            return null;
        }
    }

    /** The centred square of the photo, enlarged to at least the minimum size. */
    static Bitmap clip(Bitmap source, int minWidth, int minHeight) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        int target = Math.max(side, Math.max(minWidth, minHeight));
        return target == side ? square : Bitmap.createScaledBitmap(square, target, target, true);
    }

    private static String save(Bitmap bitmap, String path) {
        File file = new File(path);
        if (null != file.getParentFile()) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.warn(TAG, "cannot save " + path + ": " + e);
            return null;
        }
    }
}
