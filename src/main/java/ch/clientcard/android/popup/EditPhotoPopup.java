package ch.clientcard.android.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import ch.clientcard.android.R;
import ch.clientcard.android.utils.PathUtil;
import ch.clientcard.android.utils.PhotoUtil;

import java.io.File;
import java.io.IOException;

/**
 * Popup at the bottom of the avatar screen that offers the photo sources: the camera (request
 * 1888, the photo written to PathUtil's last path), the gallery (2200, an image uri) or a file
 * picker (1878, read through PhotoUtil), and removing the current photo when a listener for it is
 * given. The apps are started by the host activity, which passes the results to the fragment.
 */
public class EditPhotoPopup {

    /**
     * Request codes for the three photo sources. Results come back under these codes.
     */
    public static final int REQUEST_CAMERA = 1888;
    public static final int REQUEST_GALLERY = 2200;
    public static final int REQUEST_FILE = 1878;

    private final Activity mActivity;
    private final Fragment mFragment;
    private PopupWindow mPopupWindow;

    public EditPhotoPopup(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
        // Given the activity before any source can be picked.
        PhotoUtil.getInstance().setContext(activity);
    }

    /**
     * Shows the popup over the fragment's view; the remove row is shown only when removeListener
     * is not null.
     */
    public void show(final View.OnClickListener removeListener) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.popup_edit_photo, null);
        // Focusable (last argument true), so the popup takes touches and the back key closes it.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.takePhotoBtn).setOnClickListener(v -> {
            mPopupWindow.dismiss();
            takePhoto();
        });
        view.findViewById(R.id.galleryBtn).setOnClickListener(v -> {
            mPopupWindow.dismiss();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Started from the activity, not the fragment, so the result reaches the activity
            // first.
            mActivity.startActivityForResult(intent, REQUEST_GALLERY);
        });
        view.findViewById(R.id.fileBtn).setOnClickListener(v -> {
            mPopupWindow.dismiss();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            mActivity.startActivityForResult(intent, REQUEST_FILE);
        });
        View removeButton = view.findViewById(R.id.removePhotoBtn);
        removeButton.setVisibility(removeListener == null ? View.GONE : View.VISIBLE);
        // The listener is set even when the row is hidden. A GONE row gets no taps, so a null
        // removeListener is never called.
        removeButton.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            removeListener.onClick(v);
        });
        view.findViewById(R.id.cancelPhotoBtn).setOnClickListener(v -> mPopupWindow.dismiss());

        // The fragment's view must exist, since it anchors the popup.
        mPopupWindow.showAtLocation(mFragment.getView(), Gravity.BOTTOM, 0, 0);
    }

    private void takePhoto() {
        File file;
        try {
            // The file is made before the camera starts, so its path is ready when the result
            // comes back.
            file = PathUtil.createPhotoFile(mActivity);
        } catch (IOException e) {
            Log.e(EditPhotoPopup.class.getSimpleName(), e.getMessage(), e);
            // With no file the camera is not started. The user sees a message instead.
            Toast.makeText(mActivity, R.string.file_not_exists, Toast.LENGTH_LONG).show();
            return;
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full photo into the file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }
}
