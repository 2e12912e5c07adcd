/*
 * Tests ContactPhotoLoader with FakeLoader standing in for the contacts provider. It covers four
 * cases: a photo found by id, a photo found through a phone number, an id with no photo that has
 * its own placeholder, and id 0. Views get a placeholder resource at once, and decoded bitmaps
 * arrive later through the main looper, so waitFor keeps it running. A loaded photo is told apart
 * from a placeholder by Robolectric's record of the resource a drawable was created from, which is
 * -1 for a bitmap that came from data. The last check shows that a photo already loaded is handed
 * to a new view without waiting.
 */
package com.oblezo.android.infra.photoloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.oblezo.android.pico.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactPhotoLoaderTest {

    private static byte[] png(int size) {
        // An 8x8 bitmap; the width 8 is checked later to prove that the view's bitmap was decoded
        // from these bytes.
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Photo 5 exists (also as the photo of number +15551234); every other photo id does not. */
    private static class FakeLoader implements ContactPhotoLoader.PhotoLoader {
        /**
         * Records the type argument of every call; the test checks that "NATIVE" was among them.
         */
        final List<String> types = new ArrayList<String>();

        /**
         * Returns rows of photo_id and photo bytes for whatever ids it is asked about. For the
         * number, it also records in numberToIds that photo id 5 belongs to +15551234.
         */
        public Cursor loadPhoto(Context context, ArrayList<String> ids, String type, HashMap<String, List<String>> numberToIds) {
            types.add(type);
            MatrixCursor c = new MatrixCursor(new String[] { "photo_id", "photo" });
            // A request by number carries the number itself in ids, so the number is checked
            // before the plain id.
            if (ids.contains("+15551234")) {
                numberToIds.put("5", new ArrayList<String>(Arrays.asList("+15551234")));
                c.addRow(new Object[] { 5L, png(8) });
            } else if (ids.contains("5")) {
                c.addRow(new Object[] { 5L, png(8) });
            }
            return c;
        }
    }

    /**
     * Returns quietly on timeout; the assertions that follow then report which view never loaded.
     */
    private static void waitFor(ImageView... views) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (ImageView v : views) {
                // Every view must hold a bitmap drawable that was not created from a resource; a
                // single placeholder keeps the loop going.
                all &= v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() == -1;
            }
            if (all) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private static int resId(ImageView v) {
        // The value is -1 for a decoded photo, otherwise the resource id of the placeholder.
        Drawable d = v.getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void loadsNativePhotosAndFallsBackToTheDefaultPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeLoader source = new FakeLoader();
        ContactPhotoLoader loader = new ContactPhotoLoader(context, R.drawable.default_contact_list_picture, source);
        ImageView withPhoto = new ImageView(context);
        ImageView byNumber = new ImageView(context);
        ImageView missing = new ImageView(context);
        ImageView none = new ImageView(context);

        loader.loadPhoto(withPhoto, 5, PhotoLoderNative.TYPE);
        loader.loadPhotoByPhoneNumber(byNumber, "+15551234");
        loader.loadPhoto(missing, 6, PhotoLoderNative.TYPE, R.drawable.icon_unknown);
        // Id 0 never reaches the source's rows and keeps the loader's default picture.
        loader.loadPhoto(none, 0);
        // shown until loaded
        assertEquals(R.drawable.default_contact_list_picture, resId(withPhoto));

        // Only the two views that should get bitmaps are waited for; missing and none keep their
        // resources.
        waitFor(withPhoto, byNumber);
        assertEquals(8, ((BitmapDrawable) withPhoto.getDrawable()).getBitmap().getWidth());
        assertEquals(8, ((BitmapDrawable) byNumber.getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.icon_unknown, resId(missing));
        assertEquals(R.drawable.default_contact_list_picture, resId(none));
        // The failure message prints every type the source was asked with.
        assertTrue(source.types.toString(), source.types.contains("NATIVE"));

        // cached: a second view gets the photo at once
        ImageView again = new ImageView(context);
        loader.loadPhoto(again, 5, PhotoLoderNative.TYPE);
        // Checked straight after loadPhoto without running the looper, so the bitmap can only have
        // come from the loader's cache.
        assertTrue(again.getDrawable() instanceof BitmapDrawable && resId(again) == -1);
        // Stops the loader so its work does not outlive the test.
        loader.stop();
    }
}
