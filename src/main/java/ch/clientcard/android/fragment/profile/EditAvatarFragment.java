/*
 * Gets a new avatar picture from the camera or the gallery, turns it off the UI thread into a
 * 500x500 bitmap with rounded corners, and packs it with other profile fields into an update
 * request. Subclasses call checkPermissions, which asks for storage and camera access and then
 * calls showSelectPhotoPopup. The chosen picture comes back through onActivityResult. Camera shots
 * are decoded from PathUtil.getLastPath() after a delay, while gallery and file picks are resolved
 * to a file path first. Both routes hand a decoded bitmap to CreateBitmapTask, which stores the
 * result in mAvatar and shows it in mAvatarImageView. initUpdateUser later encodes mAvatar when
 * the avatar is to be sent.
 */
package ch.clientcard.android.fragment.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ch.clientcard.android.R;
import ch.clientcard.android.base.BaseFragment;
import ch.clientcard.android.models.Gender;
import ch.clientcard.android.popup.EditPhotoPopup;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.utils.AsyncImageLoader;
import ch.clientcard.android.utils.DialogUtil;
import ch.clientcard.android.utils.ImageUtil;
import ch.clientcard.android.utils.PathUtil;
import ch.clientcard.android.utils.PhotoUtil;

import java.io.File;

/**
 * Subclasses supply showSelectPhotoPopup, and mAvatarImageView must be set before any picked
 * picture arrives, because the task and the error path both write to it.
 */
public abstract class EditAvatarFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One request code covers both the storage and the camera permission, since both are asked for
     * in the same call.
     */
    private static final short MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    /**
     * Stays null until a CreateBitmapTask finishes with a non-null bitmap; while it is null,
     * initUpdateUser sends an empty profile image.
     */
    protected Bitmap mAvatar;
    protected ImageView mAvatarImageView;
    protected EditPhotoPopup mEditPhotoPopup;

    /**
     * Runs straight from checkPermissions when both permissions are already held, or from
     * onRequestPermissionsResult after a grant.
     */
    protected abstract void showSelectPhotoPopup();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is dropped without any message, and the current avatar is
        // kept.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // REQUEST_CAMERA is the camera capture; the photo is read from PathUtil.getLastPath(), not
        // from the returned intent.
        if (requestCode == EditPhotoPopup.REQUEST_CAMERA) {
            // Give the camera time to write the photo file before decoding it
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(PathUtil.getLastPath(), options);
                    // A null decode means no readable image was at the last path when the delay
                    // ran out.
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), R.string.file_not_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the decode runs on the main thread; scaling and clipping happen in the
                    // task's background step.
                    CreateBitmapTask createBitmapTask = new CreateBitmapTask();
                    createBitmapTask.execute(bitmap);
                }
            }, 1000L);
        }
        // REQUEST_GALLERY and REQUEST_FILE are the two gallery sources; they differ only in how the
        // URI is obtained in loadLocalImageResult.
        if ((requestCode == EditPhotoPopup.REQUEST_GALLERY) || (requestCode == EditPhotoPopup.REQUEST_FILE)) {
            startGallery(requestCode, data);
        }
    }

    /**
     * Gallery and file results carry their picture in the intent, so a null intent is reported as
     * a missing file.
     */
    private void startGallery(int requestCode, Intent data) {
        if (data == null) {
            Toast.makeText(getActivity(), R.string.file_not_exists, Toast.LENGTH_LONG).show();
            return;
        }
        loadLocalImageResult(requestCode , data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0) {
                // Only the first entry is checked, which is READ_EXTERNAL_STORAGE because it comes
                // first in the array requested in checkPermissions.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSelectPhotoPopup();
                }
            }
        }

    }

    protected void checkPermissions() {
        // If either permission is missing, both are requested again in one call, and the popup
        // waits for the result callback.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            showSelectPhotoPopup();
        }
    }

    /**
     * If requestCode matches neither source, selectedImageUri stays null and is still passed on.
     * Exceptions raised here, for example by getRealPath, are only logged.
     */
    protected void loadLocalImageResult(int requestCode, Intent data) {
        if (data != null) {
            Uri selectedImageUri = null;
            try {
                // For REQUEST_GALLERY the content URI comes straight from the intent; for
                // REQUEST_FILE a file path is resolved and wrapped as a URI.
                if (requestCode == EditPhotoPopup.REQUEST_GALLERY) {
                    selectedImageUri = data.getData();
                }
                if (requestCode == EditPhotoPopup.REQUEST_FILE) {
                    String realPath = PhotoUtil.getInstance().getRealPath(data);
                    // The resolved path is wrapped as a URI only so it can travel the same route
                    // as a gallery URI.
                    selectedImageUri = Uri.parse(realPath);
                }
                initFileAvatar(selectedImageUri);
            } catch (Exception e) {
                Log.e(EditAvatarFragment.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    protected void initFileAvatar(Uri selectedImageUri) {
        try {
            String filename;
            // Below API 21 the file path is read from the MediaStore DATA column; from 21 on
            // AsyncImageLoader reads it (the DATA column of a content URI, else the URI's path).
            if (Build.VERSION.SDK_INT < 21) {
                String[] projection = {MediaStore.Images.Media.DATA};
                // Only the first row of the query is read, taking its DATA column as the file
                // path.
                Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
                try {
                    cursor.moveToFirst();
                    filename = cursor.getString(cursor.getColumnIndex(projection[0]));
                } finally {
                    cursor.close();
                }
            } else {
                filename = AsyncImageLoader.getInstance(getActivity()).getRealPathFromURI(selectedImageUri);
            }
            // A null filename makes new File throw, so that case lands in the catch block below.
            if (!(new File(filename)).exists()) {
                Toast.makeText(getActivity(), getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bm = BitmapFactory.decodeFile(filename, options);
            if (bm == null) {
                Toast.makeText(getActivity(), R.string.file_not_exists, Toast.LENGTH_LONG).show();
                return;
            }
            CreateBitmapTask createBitmapTask = new CreateBitmapTask();
            createBitmapTask.execute(bm);
        } catch (Exception e) {
            // On any failure the progress dialog is closed and the avatar view is cleared, so the
            // screen does not keep a stale picture or a spinner.
            Log.e(EditAvatarFragment.class.getSimpleName(), e.getMessage(), e);
            Toast.makeText(getActivity(), getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            DialogUtil.cancelProgressDialog(getChildFragmentManager());
            AsyncImageLoader.getInstance(getActivity()).clearImageView(mAvatarImageView);
        }
    }

    /**
     * Each instance runs once, as AsyncTask requires, which is why a new task is created for every
     * picture.
     */
    private class CreateBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return createAvatarBitmap(params[0]);
        }

        // Scales the image to 500x500 and clips it to rounded corners; source bitmaps are recycled
        private Bitmap createAvatarBitmap(Bitmap bitmap) {
            Bitmap output = null;
            Bitmap scaledBitmap = null;
            try {
                // Scaling to exactly 500x500 ignores the aspect ratio. For example, a 4000x3000
                // photo is shrunk 8 times horizontally and 6 times vertically, so it gets
                // stretched.
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
                output = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(output);
                final Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                final RectF rectF = new RectF(rect);
                paint.setAntiAlias(true);
                // The canvas starts fully transparent, so the corners outside the rounded
                // rectangle stay transparent in the output.
                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawRoundRect(rectF, getResources().getDimensionPixelSize(R.dimen.image_rounded), getResources().getDimensionPixelSize(R.dimen.image_rounded), paint);

                // SRC_IN keeps photo pixels only where the black rounded rectangle was drawn,
                // which clips the photo to that shape.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(scaledBitmap, 0, 0, paint);
            } catch (Exception e) {
                Log.e(EditAvatarFragment.class.getName(), e.getMessage(), e);
            } finally {
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
                // The input bitmap is always recycled, so the caller must not use it after
                // execute.
                bitmap.recycle();
            }
            // The result is null if scaling or allocation threw before output was created.
            return output;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the previous avatar in place, but the progress dialog is closed
            // either way.
            if (bitmap != null) {
                mAvatar = bitmap;
                mAvatarImageView.setImageBitmap(mAvatar);
            }
            DialogUtil.cancelProgressDialog(getChildFragmentManager());
        }
    }

    protected String getToken() {
        return mSettings.getUserToken();
    }

    /**
     * isSendAvatar is unboxed, so it must not be null. When it is false, no profile image field is
     * set at all. When it is true, the field is set to the encoded mAvatar, or to an empty string
     * if no picture was picked.
     */
    protected UpdateUserProfileRequestData initUpdateUser(String email,
                                                          String firstName, String lastName, String phone,
                                                          String birthday, Gender gender, Boolean isSendAvatar) {
        UpdateUserProfileRequestData data = new UpdateUserProfileRequestData();
        data.setEmail(email);
        data.setToken(getToken());
        data.setFirstName(firstName);
        data.setLastName(lastName);
        if (isSendAvatar) {
            data.setProfileImage(mAvatar == null ? "" : ImageUtil.encodeTobase64(mAvatar));
        }

        data.setPhone(phone);
        data.setBirthday(birthday);
        // A null gender leaves the gender field unset rather than sending a value.
        if (gender != null) {
            data.setGender(gender.toString());
        }
        // The push and banner flags come from the stored settings, not from the caller, so they
        // are always resent with their current values.
        data.setSendPush(mSettings.isPushEnabled());
        data.setRewardBanner(mSettings.isBannerEnabled());
        return data;
    }
}
