/*
 * Drives the picture-choosing screens under Robolectric and checks what each one returns to its
 * caller. ChoseImageActivity returns a single picture, either from a gallery pick answered with a
 * file URI or from a camera shot followed by a crop request. Each outside screen is played by the
 * test, which writes a PNG where it was asked and hands back a result with
 * shadowOf(...).receiveResult. ChoseAcvivity returns several pictures; its grid reads the media
 * store through the Gallery provider, fed by the static paths array that is set before the screen
 * opens.
 */
package com.pelvevia.android.ui.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Picking pictures: one (ChoseImageActivity, result 9999 with the file) or several (ChoseAcvivity). */
@RunWith(RobolectricTestRunner.class)
public class PickPictureTest {

    /**
     * Every test gets Harness's backend before any screen is opened.
     */
    @Before
    public void setUp() throws Exception {
        Harness.backend();
    }

    /**
     * Writes a 40 x 30 ARGB bitmap into the given file as a PNG at quality 100 and returns that
     * same file, so a call can wrap File.createTempFile directly.
     */
    private static File png(File file) throws Exception {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(file));
        return file;
    }

    /** The phone's gallery: the media store's pictures, newest first. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query. A test sets it before the screen opens, and its order is the row
         * order the grid shows.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor carries only the DATA column, whatever projection, selection or order the
            // caller passes, so the picker must read picture paths from that column alone.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG type.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert gives no URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * With width and height 0 and isCrop false, the gallery answer brings the result at once, with
     * no crop request. The returned file is compared by its bytes, not its path, against the
     * picked one.
     */
    @Test
    public void aGalleryPictureComesBackAsAFile() throws Exception {
        File picked = png(File.createTempFile("gallery", ".png"));
        Activity chooser = Harness.open(new Intent(RuntimeEnvironment.getApplication(), ChoseImageActivity.class)
                .putExtra("width", 0).putExtra("height", 0).putExtra("isCrop", false));
        chooser.findViewById(R.id.chose_usePhotoBtn).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(9999, shadowOf(chooser).getResultCode());
        File file = new File(shadowOf(chooser).getResultIntent().getStringExtra("file"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aPhotoTakenIsCroppedToTheAskedSize() throws Exception {
        Activity chooser = Harness.open(new Intent(RuntimeEnvironment.getApplication(), ChoseImageActivity.class)
                .putExtra("width", 150).putExtra("height", 150).putExtra("isCrop", true));
        chooser.findViewById(R.id.chose_takePhotoBtn).performClick();
        Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // The camera intent names its output URI. Writing a PNG at that path gives the screen the
        // shot it looks for when the camera's result arrives with no data.
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        // With isCrop true, the camera result leads to a crop request whose outputX is the asked
        // width of 150.
        Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(150, crop.getIntExtra("outputX", 0));
        File cropped = png(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(9999, shadowOf(chooser).getResultCode());
        // The returned path is the crop output path itself.
        assertEquals(cropped.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void upToTheFreePlacesArePicked() throws Exception {
        Gallery.paths = new String[] {png(File.createTempFile("pic1", ".png")).getPath(),
                png(File.createTempFile("pic2", ".png")).getPath(), png(File.createTempFile("pic3", ".png")).getPath()};
        // Registers Gallery under the media store authority, so the picker's media store query
        // reaches the three paths above.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // a diary with 7 of its 9 photos leaves 2 places
        Activity chooser = Harness.open(new Intent(RuntimeEnvironment.getApplication(), ChoseAcvivity.class)
                .putExtra("max", 9).putExtra("now", 7));
        GridView grid = (GridView) chooser.findViewById(R.id.chose_grid);
        // The grid holds one item more than the three pictures. Clicks at positions 1 and 2 return
        // paths[0] and paths[1], so position n shows paths[n - 1].
        assertEquals(4, grid.getCount());
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(2);
        shadowOf(grid).performItemClick(3);
        // The third click, past the two free places, is refused with a toast and leaves the
        // selection at two.
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        TextView done = (TextView) chooser.getWindow().getDecorView().findViewById(R.id.title_textsRight1);
        // The done label counts picked pictures over free places, here 2 of 2.
        assertEquals("完成(2/2)", done.getText().toString());
        done.performClick();
        // Result code 2002 carries the chosen paths under "image" in click order.
        assertEquals(2002, shadowOf(chooser).getResultCode());
        assertArrayEquals(new String[] {Gallery.paths[0], Gallery.paths[1]},
                shadowOf(chooser).getResultIntent().getStringArrayExtra("image"));
    }
}
