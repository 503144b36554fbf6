// Stand-in for EasyImage (not served): opens the camera, gallery or document chooser and hands the picked image file to the callbacks.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Picked images are copied, and camera pictures taken, into the cache folder named by the
 * configuration. The caller's type comes back with the result.
 */
public class EasyImage {
    private static final int REQ_CHOOSER = 0x2E01;
    private static final int REQ_GALLERY = 0x2E02;
    private static final int REQ_CAMERA = 0x2E03;
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_FILE = "camera_file";
    private static volatile String imagesFolderName = "EasyImage";

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static final class Configuration {
        private Configuration() {
        }

        public Configuration setImagesFolderName(String folderName) {
            imagesFolderName = folderName;
            return this;
        }
    }

    private EasyImage() {
    }

    public static Configuration configuration(Context context) {
        return new Configuration();
    }

    public static boolean canDeviceHandleGallery(Context context) {
        return galleryIntent().resolveActivity(context.getPackageManager()) != null;
    }

    /** A chooser of the document pickers, with the camera offered too. */
    public static void openChooserWithDocuments(Activity activity, String chooserTitle, int type) {
        Intent documents = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        Intent chooser = Intent.createChooser(documents, chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent(activity)});
        activity.startActivityForResult(chooser, remember(activity, REQ_CHOOSER, type));
    }

    public static void openGallery(Activity activity, int type) {
        activity.startActivityForResult(galleryIntent(), remember(activity, REQ_GALLERY, type));
    }

    public static void openCamera(Activity activity, int type) {
        activity.startActivityForResult(cameraIntent(activity), remember(activity, REQ_CAMERA, type));
    }

    /** Does nothing for a request this class did not start. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_CHOOSER && requestCode != REQ_GALLERY && requestCode != REQ_CAMERA) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        boolean camera = requestCode == REQ_CAMERA
                || (requestCode == REQ_CHOOSER && (data == null || data.getData() == null));
        ImageSource source = camera ? ImageSource.CAMERA
                : requestCode == REQ_GALLERY ? ImageSource.GALLERY : ImageSource.DOCUMENTS;
        File cameraFile = new File(prefs.getString(KEY_CAMERA_FILE, ""));
        if (resultCode != Activity.RESULT_OK) {
            if (camera) {
                cameraFile.delete();
            }
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File picked = camera ? cameraFile : copy(activity, data.getData());
            if (!picked.isFile()) {
                throw new IOException("No image at " + picked);
            }
            // This stub always hands over a single file; the library can return several from the
            // gallery when multiple picking is turned on in its configuration.
            callbacks.onImagesPicked(Collections.singletonList(picked), source, type);
        } catch (IOException | RuntimeException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
    }

    /**
     * The camera writes its picture to a new file in the images folder, through the FileProvider
     * that the manifest declares with the authority "&lt;package&gt;.easyphotopicker.fileprovider".
     */
    private static Intent cameraIntent(Context context) {
        File file = new File(imagesFolder(context), UUID.randomUUID() + ".jpg");
        prefs(context).edit().putString(KEY_CAMERA_FILE, file.getPath()).apply();
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".easyphotopicker.fileprovider", file);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static int remember(Context context, int requestCode, int type) {
        prefs(context).edit().putInt(KEY_TYPE, type).apply();
        return requestCode;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File imagesFolder(Context context) {
        File folder = new File(context.getCacheDir(), imagesFolderName);
        folder.mkdirs();
        return folder;
    }

    private static File copy(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File file = new File(imagesFolder(context), UUID.randomUUID() + "." + (extension != null ? extension : "jpg"));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
