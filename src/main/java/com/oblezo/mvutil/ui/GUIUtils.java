package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Static helpers for dialogs, toasts, text trimming, bitmaps and device services. The keyguard and
 * vibrator state below is shared across the whole process.
 */
public abstract class GUIUtils {
    private static final String TAG = "GUIUtils";
    public static KeyguardLock keyguardLock;
    public static KeyguardManager keyguardManager;
    /**
     * Records whether the device was in restricted input mode when disableKeyguard last ran.
     * enableKeyguard resets it to false.
     */
    public static boolean wasLocked = false;

    public interface ExecuteAreYouSure {

        void executeOnYes();

        void executeOnNo();
    }

    /**
     * Reads the whole response into memory, writes it to the app-private file fileName (replacing
     * any earlier content), then decodes the drawable from that file. Returns null on any
     * IOException, including a malformed URL.
     */
    public static Drawable getDrawableFromUrl(Context context, String imageURL, String fileName) {
        Drawable drawable;
        try {
            URL iUrl;
            iUrl = new URL(imageURL);
            long startTime = System.currentTimeMillis();

            /* Open a connection to that URL. */
            URLConnection ucon = iUrl.openConnection();

            /* Define InputStreams to read from the URLConnection. */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            // The BufferedInputStream keeps this one-byte-at-a-time loop from becoming one stream
            // read per byte.
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            fos.write(baf.toByteArray());
            fos.close();
            // Integer division, so 2500 ms is logged as 2 sec.
            Log.d("ImageManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

            FileInputStream fis = context.openFileInput(fileName);
            return Drawable.createFromStream(fis, fileName);

        } catch (IOException e) {
            Log.d("ImageManager", "Error: " + e);
            return null;
        }
    }

    /**
     * Also stores the KeyguardManager in the static field, which disableKeyguard depends on. Each
     * call creates a new lock object.
     */
    public static KeyguardLock getKeyguardLock(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.newKeyguardLock("KeyguardLock");
    }

    /**
     * The lock is created on first use and reused afterwards, so disable and enable always act on
     * the same lock.
     */
    public static synchronized void disableKeyguard(Context context) {
        if (keyguardLock == null) {
            keyguardLock = GUIUtils.getKeyguardLock(context);
        }
        if (keyguardLock != null) {
            com.oblezo.mvutil.Log.i(TAG, "disable KeyguardLock");
            // Read before disabling, so the flag reflects the state at the time of the call, not
            // the state after the keyguard is disabled.
            wasLocked = keyguardManager.inKeyguardRestrictedInputMode();
            com.oblezo.mvutil.Log.i(TAG, "Was locked = " + wasLocked);
            keyguardLock.disableKeyguard();
        }
    }

    private static Vibrator vibrator;

    // the vibrators pattern .
    private static final long[] vibratorPattern = {0, 350, 1200 };

    /**
     * The null check makes a second call a no-op while a vibration is running. Repeat index 0
     * loops the pattern until stopVibrator is called.
     */
    public static synchronized void startVibrator(Context context) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibratorPattern, 0);
        }
    }

    public static synchronized void stopVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            // explicitly remove the reference to vibrator service since
            // no one else instantiates it
            vibrator = null;
        }
    }

    public static synchronized void enableKeyguard(Context context) {
        if (keyguardLock == null) {
            keyguardLock = GUIUtils.getKeyguardLock(context);
        }
        if (keyguardLock != null) {
            com.oblezo.mvutil.Log.i(TAG, "enable KeyguardLock");
            // Reset here because the keyguard is back in force after this call.
            wasLocked = false;
            keyguardLock.reenableKeyguard();
        }
    }

    /**
     * Replaces every newline with a space, then cuts to maxLength characters and appends "...". A
     * string exactly maxLength long is also marked, so ("abc", 3) gives "abc..." and ("abcdef", 3)
     * gives "abc...". Null is returned unchanged.
     */
    public static String fixStringFormat(String string, int maxLength) {
    	if (string != null) {
	    	string = string.replaceAll("\\n", " ");
	    	// A negative maxLength makes substring throw. The exception is logged, and the string
	    	// is returned with newlines replaced but not truncated.
	    	try {
				if (string.length() > 0) {
					if(string.length() >= maxLength) {
						string = string.substring(0, maxLength) +"...";
					}
				}
	    	} catch (Exception e) {
				com.oblezo.mvutil.Log.d(TAG, string);
				com.oblezo.mvutil.Log.d(TAG, "length"+string.length());
				com.oblezo.mvutil.Log.d(TAG, "maxLength"+maxLength);
			}
    	}
    	return string;
    }
    
    public static void createToast(Context context, String msg) {
        try {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
        	com.oblezo.mvutil.Log.w(TAG, "can't create toast", e);
        }
    }
    
    public static void closeKeyBoard(Context context, View v) {
        v.requestFocus();
        final InputMethodManager imm1 = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Does nothing for a null view. The text is shortened through fixStringFormat.
     */
    public static void textLimit(TextView textView, int limit) {
    	if (textView != null) {
	    	String string = textView.getText().toString();
	    	string = fixStringFormat(string, limit);
	        textView.setText(string);
    	}
    }
    
    /**
     * Inserts line breaks into the view text once it is longer than maxLength, then trims the
     * result. The view must not be null.
     */
    public static void textLineLimit(TextView textView, int maxLength) {
		String string = textView.getText().toString();
		String subString = null;
		if (string != null && string.length() > maxLength) {
			int length = string.length();
			int i = maxLength;
			int j;
			while ( i < length) {
				j=i;
				subString = string.substring(0, i);
				string = string.substring(i, length);
				string = subString+"\n"+string;
				length = string.length();
				i = j + maxLength;
			}
		}
		if (string != null) {
			string = string.trim();
		}
		textView.setText(string);
    }
    
    /**
     * Shows the dialog at once. Each button forwards to the matching callback, so
     * executeAreYouSure must not be null.
     */
    public static void areYouSurePopup(Activity activity, String title, String message, final ExecuteAreYouSure executeAreYouSure, String yes, String no) {
        new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                executeAreYouSure.executeOnYes();
            }

        })
        .setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                executeAreYouSure.executeOnNo();
            }
        })
        .show();
    }

    /**
     * Scales width and height independently, so the aspect ratio is not kept. For example, 200x100
     * to 50x50 uses factors 0.25 and 0.5. Returns null for a null bitmap.
     */
    public static BitmapDrawable resizeBitmap(Bitmap bitmap, int desireWidth, int desireHeight) {
    	BitmapDrawable drawable = null;
    	if (bitmap != null) {
	    	int width = bitmap.getWidth();
	    	int height = bitmap.getHeight();
	    	float scaleWidth = ((float) desireWidth) / width;
	    	float scaleHeight = ((float) desireHeight) / height;
	    	// CREATE A MATRIX FOR THE MANIPULATION
	    	Matrix matrix = new Matrix();
	    	// RESIZE THE BIT MAP
	    	matrix.postScale(scaleWidth, scaleHeight);
	
	    	// "RECREATE" THE NEW BITMAP
	    	Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	
	    	drawable = new BitmapDrawable(resizedBitmap);
    	}
    	return drawable;
    }
    
    /**
     * On an empty list this passes -1 to setSelection.
     */
    public static void moveListToLastIndex(ListView listview) {
        listview.setSelection(listview.getCount()-1);
        listview.invalidate();
    }
    
    /**
     * The result is RGB_565, so any transparency in the source is lost. A saturation of 0 maps
     * each pixel to its gray level.
     */
    public static Bitmap convertToGray( Bitmap colorBitmap)
    {
        Bitmap resultBitmap = null;
        if (colorBitmap != null) {
            resultBitmap = Bitmap.createBitmap(colorBitmap.getWidth(),
                    colorBitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(resultBitmap);
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
            p.setColorFilter(cmcf);
            c.drawBitmap(colorBitmap, 0, 0, p);
        }
        return resultBitmap;
    }
    
    /**
     * This function is used for creating an alert with ok and cancel buttons. 
     * @param context is the context of the app
     * @param title is the title of the popup
     * @param msg is text inside the popup
     * @param okButton this is the ok button action
     * @param cancelButton this is the cancel button action
     * 
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener, String)
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener, String, int)
     */
    public static Dialog createAlertDialog(Context context, String title,
            String msg, OnClickListener okButton, OnClickListener cancelButton) {
        String okButtonLabel = "OK";
        String cancelButtonLabel = "Cancel";
        return createAlertDialog(context, title, msg, okButton, okButtonLabel, cancelButton, cancelButtonLabel);
    }
    /**
     * This function is used for creating an alert with ok and cancel buttons. 
     * @param context is the context of the app
     * @param title is the title of the popup
     * @param msg is text inside the popup
     * @param okButton this is the ok button action
     * @param okButtonLabel this is the label of the ok button
     * @param cancelButton this is the cancel button action
     * @param cancelButtonLabel this is the label of the cancel button
     * 
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener, String, int)
     */
    public static Dialog createAlertDialog(Context context, String title, String msg,
    		OnClickListener okButton, String okButtonLabel, OnClickListener cancelButton,
    		String cancelButtonLabel) {
        return createAlertDialog(context, title, msg, okButton, okButtonLabel,
                cancelButton, cancelButtonLabel, -1);
    }
    /**
     * This function is used for creating an alert with ok and cancel buttons. 
     * @param context is the context of the app
     * @param title is the title of the popup
     * @param msg is text inside the popup
     * @param okButton this is the ok button action
     * @param okButtonLabel this is the label of the ok button
     * @param cancelButton this is the cancel button action
     * @param cancelButtonLabel this is the label of the cancel button
     * @param icon this is the icon resource at the title of the alert, -1 for none
     * 
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener, String)
     */
    public static Dialog createAlertDialog(Context context, String title, String msg,
            OnClickListener okButton, String okButtonLabel, OnClickListener cancelButton,
            String cancelButtonLabel, int icon) {
        return createAlertDialog(context, title, msg, okButton, okButtonLabel,
                cancelButton, cancelButtonLabel, icon, null);
    }
    /**
     * This function is used for creating an alert with ok and cancel buttons. 
     * @param context is the context of the app
     * @param title is the title of the popup
     * @param msg is text inside the popup
     * @param okButton this is the ok button action
     * @param okButtonLabel this is the label of the ok button
     * @param cancelButton this is the cancel button action
     * @param cancelButtonLabel this is the label of the cancel button
     * @param icon this is the icon resource at the title of the alert, -1 for none
     * @param listener this is a key listener for the alert
     * 
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     * @see #createAlertDialog(Context, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener, String)
     */
    public static Dialog createAlertDialog(final Context context, final String title, final String msg,
            final OnClickListener okButton, final String okButtonLabel, final OnClickListener cancelButton,
            final String cancelButtonLabel, final int icon, final OnKeyListener listener) {
        // Creates and shows the dialog in one step. Callers get a dialog that is already visible.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        // -1 is the marker for no icon. Any other value is passed on as a resource id.
        if (icon != -1) {
            alertDialog.setIcon(icon);
        }
        alertDialog.setMessage(msg);
        // A button is added only when its listener is non-null, so a null listener hides that
        // button whatever its label.
        if (okButton != null) {
            alertDialog.setPositiveButton(okButtonLabel, okButton);
        }
        if (cancelButton != null) {
            alertDialog.setNegativeButton(cancelButtonLabel, cancelButton);
        }
        final Dialog dialog = alertDialog.create();
        if (listener != null){
            dialog.setOnKeyListener(listener);
        }
        dialog.show();
        return dialog;
    }
    /**
     * this function transforms a byte array to a bitmap
     * @param blob to transform
     * @return the bitmap, or null if decoding fails
     */
    public static Bitmap bytesToBitmap(byte[] blob) {
        Bitmap bmp = null;
        try {
        	// Throwable is caught so that an OutOfMemoryError on a large image, or a null blob,
        	// results in null rather than a crash.
        	bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        } catch (Throwable t) {
        	com.oblezo.mvutil.Log.d(TAG, "bitmap exeption", t);
        }
        return bmp;
    }
    
    /**
     * Deletes the content at the uri after reading it, so a second call for the same uri cannot
     * read it again. Any exception, including one from the delete, gives null.
     */
    public static byte[] getBytesFromUri(Context context ,Uri myNewPic) {
        byte[] bb;     
        try {
            InputStream myInStream = 
                context.getContentResolver().openInputStream( myNewPic );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = myInStream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bb = out.toByteArray();
            context.getContentResolver().delete(myNewPic, null, null);
        }
        catch( Exception e ) {
        	com.oblezo.mvutil.Log.d(TAG, "oops", e );  
            bb = null;  
        }
        return bb;
    }
    
    /**
     * The resource must be a bitmap drawable, because the overload below casts it.
     */
    public static Drawable optimaizeImageSize(Context context, int refId) {
    	Drawable drawable = context.getResources().getDrawable(refId);
    	return optimaizeImageSize(context, drawable);
    }
    
    public static Drawable optimaizeImageSize(Context context, Drawable drawable) {
    	// Throws ClassCastException if the drawable is not a BitmapDrawable.
    	Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	// Re-encoding as JPEG drops transparency. Quality 100 keeps the loss from compression as
    	// small as JPEG allows.
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    	byte[] bitmapdata = stream.toByteArray();
    	BitmapFactory.Options options = new Options();
    	// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory for the
    	// decoded image.
    	options.inPreferredConfig = Config.RGB_565;
		// Keeps the decoded pixel size equal to the source instead of scaling it by screen
		// density.
		options.inScaled = false;
    	Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
		return new BitmapDrawable(context.getResources(), bm);
    }
}
