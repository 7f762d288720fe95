/*
 * Drives the gallery screens end to end under Robolectric with native graphics, against a server
 * started once for the class, with a fresh account and client for each test. uploadImages fills
 * the server and only then logs the app in, so any test that needs images must call it (directly
 * or through openViewer) before opening a screen. The helpers chain: openGallery goes from launch
 * to home to the gallery, openPhotos opens the first folder, and openViewer opens its first image.
 * Each step takes the next started activity from Start and waits until its content has loaded.
 * Checks compare the centre pixel of shown bitmaps with the colour each path was written in, which
 * tells a loaded image from a placeholder.
 */
package cn.sybedor.android.gallery;

import static cn.sybedor.android.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.Start;
import cn.sybedor.skyworth.R;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery, its folders and the image viewer, from the start, logged in, against the stand-in
 * server holding /photos/a.bmp, b.bmp, c.bmp and /trip/d.bmp, each 400x300 of one colour (bitmaps,
 * as the gallery shows only images of 100 KB or more).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    /**
     * COLOURS[i] is the fill of PATHS[i]; thumbnailsShown and the tests rely on this pairing and
     * on the photos folder listing a, b and c in this order.
     */
    private static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
    private static final String[] PATHS = {"/photos/a.bmp", "/photos/b.bmp", "/photos/c.bmp", "/trip/d.bmp"};

    /**
     * Client for the test's own account, used to upload and afterwards to check deletions on the
     * server directly, bypassing the app.
     */
    private SybedorApi api;
    private String account;

    /**
     * One server for the whole class in a new temporary directory; tests keep apart by each using
     * a new account.
     */
    @BeforeClass
    public static void serve() throws IOException {
        Start.startServer(Files.createTempDirectory("standin").toFile());
    }

    @AfterClass
    public static void stop() {
        Start.stopServer();
    }

    /** A new account on the server; the app is not logged in yet. */
    @Before
    public void newAccount() throws Exception {
        // External storage is reported as mounted before every test, ahead of any screen being
        // opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account = Start.newAccount();
        api = Start.client(account, true);
    }

    /** Puts the images on the server, then logs the app in. */
    private void uploadImages() throws Exception {
        // Each image is 400x300 at 24 bits per pixel, so the BMP holds 400*3 = 1200 bytes per row,
        // 360,000 bytes in all, well above the gallery's 100 KB floor.
        for (int i = 0; i < PATHS.length; i++) {
            BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 300; y++) {
                    image.setRGB(x, y, COLOURS[i]);
                }
            }
            File local = File.createTempFile("image", ".bmp");
            ImageIO.write(image, "bmp", local);
            api.uploadFileWithRetry(local, (index, retry) -> true, PATHS[i]);
        }
        // Logging in after the uploads means the app's first listing of the account already holds
        // all four images.
        Start.logIn(account);
    }

    /** The colour in the middle of the image view's bitmap (the grey default image until one loads). */
    private static int colourOf(ImageView view) {
        // Any drawable that is not a bitmap, including none, gives 0; near never accepts 0 for an
        // entry of COLOURS, since each has a channel of 0xFF.
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha, allowing 16
     * per channel for scaling and decoding. Example: 0xFFF00808 is near 0xFFFF0000 (differences
     * 15, 8, 8), but 0xFFEE0000 is not (17).
     */
    private static boolean near(int colour, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((colour >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > 16) {
                return false;
            }
        }
        return true;
    }

    /**
     * Assumes the app is already logged in, so that the activity after launch is home and has the
     * gallery tile.
     */
    private static GalleryActivity openGallery() throws Exception {
        Start.launch();
        Activity home = Start.next();
        home.findViewById(R.id.show_net_gallery_layout).performClick();
        return (GalleryActivity) Start.next();
    }

    private static void click(AdapterView<?> list, int position) {
        // Passes the child view, its position and the adapter's id, as a real tap on that cell
        // would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The gallery's first folder (photos, by name), its three thumbnails shown. */
    private static GalleryItemActivity openPhotos(GalleryActivity gallery) throws Exception {
        GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery);
        // Two folders, photos and trip, with photos at position 0.
        waitFor(() -> grid.getChildCount() == 2);
        click(grid, 0);
        GalleryItemActivity folder = (GalleryItemActivity) Start.next();
        GridView images = (GridView) folder.findViewById(R.id.gridview_gallery);
        // Waits for the colours as well as the count, so later clicks and checks see loaded
        // thumbnails, not placeholders.
        waitFor(() -> images.getChildCount() == 3 && thumbnailsShown(images));
        return folder;
    }

    private static boolean thumbnailsShown(GridView images) {
        for (int i = 0; i < images.getChildCount(); i++) {
            ImageView thumb = (ImageView) images.getChildAt(i).findViewById(R.id.imageView_thumbnail);
            // Child i is compared with COLOURS[i], which holds only while the grid lists a, b, c
            // in upload order.
            if (!near(colourOf(thumb), COLOURS[i])) {
                return false;
            }
        }
        return true;
    }

    /** The viewer opened on the first image of photos, showing it in full. */
    private ImageViewActivity openViewer() throws Exception {
        uploadImages();
        GalleryItemActivity folder = openPhotos(openGallery());
        click((GridView) folder.findViewById(R.id.gridview_gallery), 0);
        ImageViewActivity viewer = (ImageViewActivity) Start.next();
        // Waits past the thumbnail the viewer shows first, until the full image is on the page.
        waitFor(() -> shownInFull(viewer, 0));
        return viewer;
    }

    /**
     * Runs the main thread's tasks one at a time, 10 ms of app time apart, as frames would: the
     * pager's fling and the zoom post themselves again at once until their time is up.
     */
    private static void animate() {
        // 100 steps of 10 ms give one second of app time; running a single task per step lets each
        // reposted frame see the clock move on.
        for (int i = 0; i < 100; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The page shows image i at its full 400x300, not the thumbnail shown while it loads. */
    private static boolean shownInFull(ImageViewActivity viewer, int i) {
        ScaleImageView page = page(viewer);
        // The width of 400 tells the full image apart from the smaller thumbnail, whose colour
        // would also match.
        return page != null && page.getImageWidth() == 400 && near(colourOf(page), COLOURS[i]);
    }

    private static ScaleImageView page(ImageViewActivity viewer) {
        // getSelectedView is null until the pager has a page, hence the null check that waitFor
        // can retry past.
        View page = ((FlipGallery) viewer.findViewById(R.id.activity_imageview_gallery)).getSelectedView();
        return page == null ? null : (ScaleImageView) page.findViewById(R.id.adapter_slidegallery_scaleimageview);
    }

    /**
     * Depth-first search in child order; returns the first view whose whole text equals the given
     * text, or null.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses the positive button of the most recently shown dialog, so it must follow the click
     * that opens that dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theGalleryListsTheFoldersWithCountsAndAPreview() throws Exception {
        uploadImages();
        GalleryActivity gallery = openGallery();
        GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery);
        // A folder's preview shows its first image: photos shows a's colour and trip shows d's,
        // COLOURS[3].
        waitFor(() -> grid.getChildCount() == 2 && "photos(3)".equals(row(grid, 0)) && "trip(1)".equals(row(grid, 1))
                && near(colourOf(preview(grid, 0)), COLOURS[0]) && near(colourOf(preview(grid, 1)), COLOURS[3]));
    }

    private static ImageView preview(GridView grid, int i) {
        return (ImageView) grid.getChildAt(i).findViewById(R.id.imageView_thumbnail);
    }

    private static String row(GridView grid, int i) {
        View v = grid.getChildAt(i);
        // Name and count text are joined with nothing between them, so photos(3) is the two texts
        // run together.
        return ((TextView) v.findViewById(R.id.textView_name)).getText() + ""
                + ((TextView) v.findViewById(R.id.textView_number)).getText();
    }

    @Test
    public void aFolderShowsItsImagesAndDeletesTheSelectedOnes() throws Exception {
        uploadImages();
        GalleryItemActivity folder = openPhotos(openGallery());
        GridView images = (GridView) folder.findViewById(R.id.gridview_gallery);

        // Edit mode comes first, so the item clicks that follow select cells rather than open the
        // viewer.
        findText(folder.getWindow().getDecorView(), folder.getString(R.string.galleryitem_action_edit)).performClick();
        click(images, 0);
        click(images, 2);
        // Two cells were clicked, 0 and 2, so the title must report 2 selected.
        assertNotNull(findText(folder.getWindow().getDecorView(), folder.getString(R.string.gallery_title_selectednumber, 2)));
        findText(folder.getWindow().getDecorView(), folder.getString(R.string.galleryitem_action_delete)).performClick();
        confirm();
        // The toast marks the deletion as done, so the server is checked only after it appears.
        waitFor(() -> folder.getString(R.string.message_file_deleted, 2).equals(ShadowToast.getTextOfLatestToast()));
        // a and c are deleted on the server while b, left unselected, is still there.
        assertTrue(gone(PATHS[0]) && gone(PATHS[2]) && !gone(PATHS[1]));
        waitFor(() -> images.getChildCount() == 1);
    }

    /**
     * A path counts as gone when its metadata is marked deleted, or when the lookup throws any
     * SybedorException.
     */
    private boolean gone(String path) {
        try {
            return api.getMetadataAllPages(path).deleted;
        } catch (SybedorException e) {
            return true;
        }
    }

    @Test
    public void theViewerShowsAnImagePagesToTheNextAndZooms() throws Exception {
        ImageViewActivity viewer = openViewer();
        FlipGallery pager = (FlipGallery) viewer.findViewById(R.id.activity_imageview_gallery);
        // Event times come from the app's uptime clock, which the shadow clock drives, so the
        // pager sees a consistent gesture.
        long t = SystemClock.uptimeMillis();
        // A leftward fling from x 300 to 50 at -2000 px/s moves to the next page, b.
        pager.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0), -2000, 0);
        animate();
        waitFor(() -> pager.getSelectedItemPosition() == 1 && shownInFull(viewer, 1));
        // Page 2 of the folder's 3 images.
        assertEquals(viewer.getString(R.string.imageview_pageindex, "2/3"),
                ((TextView) viewer.findViewById(R.id.activity_imageview_index)).getText().toString());

        float before = page(viewer).getScale();
        // Two taps 40 ms apart at the same point form a double tap; the page should zoom past 1.2
        // times its scale before the taps.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 160, 200, 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        animate();
        waitFor(() -> page(viewer).getScale() > before * 1.2f);
    }

    @Test
    public void downloadFromTheViewerSavesTheImage() throws Exception {
        ImageViewActivity viewer = openViewer();
        viewer.findViewById(R.id.imageview_download).performClick();
        confirm();
        // The saved file takes the image's server name inside the viewer's downloadPath.
        File saved = new File(viewer.downloadPath, "a.bmp");
        waitFor(() -> saved.length() > 0);
        // The image is one colour, so a pixel near the corner stands for the whole of it.
        assertTrue(near(BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5), COLOURS[0]));
    }

    @Test
    public void shareLinkFromTheViewerSendsTheLink() throws Exception {
        ImageViewActivity viewer = openViewer();
        viewer.findViewById(R.id.imageview_share_link).performClick();
        // A one-element array lets the waitFor lambda keep the intent it found.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The started intent is a chooser, with the actual SEND intent carried in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message argument puts the sent text into the failure report.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("http://"));
    }

    @Test
    public void anEmptyGalleryShowsItsEmptyMessage() throws Exception {
        // Logs in without uploading, so the account holds no images.
        Start.logIn(account);
        GalleryActivity gallery = openGallery();
        TextView info = (TextView) gallery.findViewById(R.id.activity_gallery_info);
        waitFor(() -> info.isShown() && gallery.getString(R.string.gallery_empty).equals(info.getText().toString()));
    }
}
