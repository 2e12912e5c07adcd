/*
 * Saves one Java-serialized object to a private file in app-internal storage, reads it back or
 * deletes it; errors are logged rather than thrown, so callers see failures only as a null read.
 */
package com.oblezo.mvutil.persistence;

import android.content.Context;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class for saving information to local application file.
 */
public class LocalPersistence {
    private static final String TAG = "Prefs";

    public static void writeObjectToFile(Context context, Object object, String FILENAME) {
        FileOutputStream fos;
        ObjectOutputStream os = null;
        try {
            fos = context.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(object);
            // sync asks the OS to push the file's written bytes to storage.
            fos.getFD().sync();

        } catch (IOException ioex) {
            Log.e(TAG, "Oops", ioex);
        } finally {
            if (os != null) {
                try {
                    // Closing the object stream also closes the file stream; a failure here is
                    // ignored.
                    os.close();
                } catch (IOException ioex) {
                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String FILENAME) {
        FileInputStream fis;
        ObjectInputStream ois = null;
        Object returnObj = null;
        try {
            // A missing file is treated as nothing saved and returns null without logging.
            fis = context.getApplicationContext().openFileInput(FILENAME);
            ois = new ObjectInputStream(fis);
            returnObj = ois.readObject();
        } catch (FileNotFoundException fnfex) {
            // catch file not found condition
        } catch (IOException ioex) {
            Log.e(TAG, "Oops", ioex);
        } catch (ClassNotFoundException cnfex) {
            Log.e(TAG, "Oops", cnfex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ioex) {
                }
            }
        }
        // Null means no file, unreadable data or an unknown class; callers cast a non-null result
        // themselves.
        return returnObj;
    }

    public static void clearFile (Context context, String FILENAME) {
        // Deleting a missing file is not an error; the boolean result is discarded.
        context.getApplicationContext().deleteFile(FILENAME);
    }
}
