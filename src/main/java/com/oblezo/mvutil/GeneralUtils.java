/*
 * Static Android helpers covering SMS length accounting, time and date formatting, a shared
 * ToneGenerator, regex checks of address strings, copying raw resources to app storage, building
 * an HTML page from string arrays, a counted CPU wake lock, an NTP date check and
 * Java-serialization file storage. Most methods are independent and stateless. The tone methods
 * share one generator and volume: setToneGenerator must run before playTone does anything. The
 * wake-lock methods share a counter and expect each acquireRegisterLock to be matched by one
 * releaseRegisterLock. Saved objects are written and read back under the app's database directory
 * by file name.
 */
package com.oblezo.mvutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ntp.NtpMessage;
import com.oblezo.mvutil.ntp.SntpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class GeneralUtils {
  /**
   * Milliseconds in an hour; daysBetween builds its day length and rounding margin from it.
   */
  public final static long ONE_HOUR = 60 * 60 * 1000L;
  private static final String TAG = "MVGeneralUtils";
  public static final String LANGUAGE_CODE_ISRAEL = "IL";
  /**
   * Placeholder tokens that convertStringArrayToHtml swaps in the finished page; PROVIDER_SIGN and
   * VERSION_SIGN are replaced there.
   */
  public static final String PROVIDER_SIGN = "${P}";
  public static final String VERSION_SIGN = "${V}";
  public static final String VENDOR_SIGN = "${VENDOR}";


  /**
   * Returns false at the first char above 127 and true otherwise, so an empty string counts as
   * ASCII; a null argument throws NullPointerException.
   */
  public static boolean isAsciiSms(String sms) {
    for (int i = 0; i < sms.length(); i++) {
      if (sms.charAt(i) > 127) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns "remaining(parts)" for an SMS body, with per-part limits that depend on whether any
   * char is above 127. Example: 10 ASCII chars give res 10, chrs 150, one part, so "150(1)". An
   * empty string gives res 0 and 0/160 == 0, so chrs is 160 and the result is "160(1)". Exactly
   * 160 chars gives 160/160 > 0, so "0(1)".
   */
  public static String updateRemainingCharsLabel(String message) {

    char[] body = message.toCharArray();
    int chrs;
    int mess;
    int length = message.length();
    boolean isUniChars = false;
    for (int i = 0; i < length; i++) {
      if (body[i] > 127) {
        isUniChars = true;
        break;
      }
    }

    if (isUniChars) { // unicode message
      if (length <= 70) { // normal
        int b = 70;
        // For a non-empty text that exactly fills the part, res is 0 and the quotient is positive,
        // so 0 remains; for empty text the quotient is 0 and the full 70 remains.
        int res = length % b;
        if (res == 0) {
          chrs = ((length / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 1;
      } else if (length <= 134) { // concatenated
        int b = 63;
        // Lengths 71 to 134 count from 71. Example: 100 chars gives res 29, so chrs 34 and two
        // parts. 134 chars gives res 0 with quotient 1, so 0 remains.
        int res = (length - 71) % b;
        if (res == 0) {
          chrs = (((length - 71) / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 2;
      } else { // concatenated
        int b = 66;
        // Above 134 chars, offset counts full 67-char blocks past the first 135. Example: 200
        // chars gives offset 0 and res 65, so chrs 1 and mess 3 + 0 + 64/66 = 3.
        int offset = (length - 71 - 64) / 67;
        int res = (length - 71 - 64 - (offset * 67)) % b;
        if (res == 0) {
          chrs = (((length - 71 - 64 - (offset * 67)) / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 3 + offset + (((length - 71 - 64 - (offset * 67)) - 1) / b);
      }
    } else { // ASCII message
      if (length <= 160) { // normal
        int b = 160;
        int res = length % b;
        if (res == 0) {
          chrs = ((length / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 1;
      } else if (length <= 306) { // concatenated
        int b = 145;
        // ASCII lengths 161 to 306 count from 161. Example: 200 chars gives res 39, so 106 remain,
        // two parts.
        int res = (length - 161) % b;
        if (res == 0) {
          chrs = (((length - 161) / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 2;
      } else { // concatenated
        int b = 152;
        // Above 306 chars, offset counts 153-char blocks past the first 307. Example: 400 chars
        // gives offset 0 and res 93, so 59 remain and mess is 3 + 92/152 = 3.
        int offset = (length - 161 - 146) / 153;
        int res = (length - 161 - 146 - (offset * 153)) % b;
        if (res == 0) {
          chrs = (((length - 161 - 146 - (offset * 153)) / b > 0) ? 0 : b);
        } else {
          chrs = (b - res);
        }
        mess = 3 + offset + (((length - 161 - 146 - (offset * 153)) - 1) / b);
      }
    }
    return chrs + "(" + mess + ")";
  }

  public static String convertTime(long timeMillisec) {

    // The cast binds before the division, so the millisecond value is narrowed to int first;
    // inputs above Integer.MAX_VALUE ms wrap.
    int timeSec = (int) (timeMillisec) / 1000;
    int hours, minutes, seconds;
    // Example: 3,723,000 ms gives timeSec 3723, hours 1, minutes 62 - 60 = 2, seconds 3, so
    // "01:02:03". Hours are not wrapped at 24 and can exceed two digits.
    hours = timeSec / 3600;
    minutes = (timeSec / 60) - (hours * 60);
    // this is equivalent to timeSec % 60
    seconds = (timeSec % 60);

    StringBuilder sb = new StringBuilder();
    if (hours < 10) {
      sb.append('0');
    }
    sb.append(hours).append(':');
    if (minutes < 10) {
      sb.append('0');
    }
    sb.append(minutes).append(':');
    if (seconds < 10) {
      sb.append('0');
    }
    sb.append(seconds);
    return sb.toString();
  }

  /**
   * Single generator shared by every playTone call; null until setToneGenerator runs.
   */
  private static ToneGenerator toneGenerator;
  /**
   * Volume used for new generators; it starts at 60 and keeps the last value passed to
   * setToneGenerator.
   */
  private static int toneGeneratorVolume = 60;

  /**
   * Stops and releases any previous generator before making a new one. A volume of -1 keeps the
   * stored volume. Pointing the activity's volume control at the same stream lets the hardware
   * volume keys adjust these tones.
   */
  public static void setToneGenerator(Activity activity, int volume, int streamType) {
    if (GeneralUtils.toneGenerator != null) {
      GeneralUtils.toneGenerator.stopTone();
      GeneralUtils.toneGenerator.release();
    }
    if (volume != -1) {
      GeneralUtils.toneGeneratorVolume = volume;
    }
    toneGenerator = new ToneGenerator(streamType, toneGeneratorVolume);
    activity.setVolumeControlStream(streamType);
  }

  public static void playTone(int tone) {
    // Plays for 40 ms.
    playTone(tone, 40);
  }

  private static final Object playToneSync = new Object();

  /**
   * Does nothing when no generator has been set. Each call starts a new thread. The lock covers
   * only creating and starting that thread; startTone runs later on the new thread and reads the
   * static field at that moment. Exceptions from startTone are printed and not passed to the
   * caller.
   */
  public static void playTone(final int tone, final int duration) {
    if (toneGenerator != null) {
      synchronized (playToneSync) {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              toneGenerator.startTone(tone, duration);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        thread.start();
      }
    }
  }

  public static int getToneGeneratorVolume() {
    return GeneralUtils.toneGeneratorVolume;
  }

  /**
   * Method that returns the time of the given date formatted using user preferences
   * Typically, the format will be according to the 12/24 hour choice in Date&Time settings
   *
   * @param context
   * @param userDate
   * @return -formatted local time of the given date
   */
  public static String getFormatedTime(Context context, Date userDate) {
    String myLocalTimeFormat = "";
    String formatTime = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

    // An unset 12/24 setting falls back to the 24-hour pattern. Any value other than "24" selects
    // the 12-hour pattern with an AM/PM marker.
    if (formatTime == null) {
      myLocalTimeFormat = "kk:mm";
    } else {

      if (formatTime.equals("24")) {
        myLocalTimeFormat = "kk:mm";
      } else {
        myLocalTimeFormat = "hh:mm aa";
      }
    }
    return (String) DateFormat.format(myLocalTimeFormat, userDate.getTime());
  }

  /**
   * Same format choice as getFormatedTime, applied to the current moment.
   */
  public static String getCurrentTime(Context context) {

    String myLocalTimeFormat = "";
    String formatTime = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

    if (formatTime == null) {
      myLocalTimeFormat = "kk:mm";
    } else {

      if (formatTime.equals("24")) {
        myLocalTimeFormat = "kk:mm";
      } else {
        myLocalTimeFormat = "hh:mm aa";
      }
    }
    return (String) DateFormat.format(myLocalTimeFormat, (new Date()).getTime());
  }

  /**
   * Method that returns the given date (or the current date) formatted with the given format.
   * If the format is empty, the system date format is used.
   */
  public static CharSequence getCurrentDate(Context context, Date userDate, CharSequence format) {

    // A null userDate means now.
    CharSequence dateString = format;
    Date date = new Date(System.currentTimeMillis());
    if (userDate != null) {
      date = userDate;
    }

    try {

      // String.equals with "" matches only an empty String. Another CharSequence type, such as a
      // StringBuilder, compares by identity here and is used as the pattern.
      if (dateString.equals("")) { // no format given, use the system date format
        dateString = "MM/dd/yy";

        String formatDate = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

        if (formatDate != null) {
          dateString = formatDate;
        }
      }

      // If formatting throws, the method returns the pattern string (the caller's one or the
      // system or default one) instead of a formatted date.
      dateString = DateFormat.format(dateString, date);
    } catch (Exception e) {
      Log.d(TAG, (String) dateString, e);
    }
    return dateString;
  }

  public static String getDate(Date lastStatusUpdateTime) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(lastStatusUpdateTime);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, hence the +1. The result has no zero padding, e.g. March 5 of
    // year Y gives "5.3.Y".
    int month = (cal.get(Calendar.MONTH) + 1);
    int year = cal.get(Calendar.YEAR);

    return day + "." + month + "." + year;
  }

  public static String getHour(Date lastStatusUpdateTime) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(lastStatusUpdateTime);
    // Calendar.HOUR runs 0 to 11. In the PM branch 0 is shown as 12, so noon plus 5 min 9 s prints
    // "12:05:09 PM". Midnight stays "00:...:... AM".
    int hours = cal.get(Calendar.HOUR);
    if (hours < 0) {
      hours = 12 + hours;
    }
    int amPmCode = cal.get(Calendar.AM_PM);
    String amPmString;
    if (amPmCode == Calendar.AM) {
      amPmString = " AM";
    } else {
      amPmString = " PM";
      if (hours == 0) {
        hours = 12;
      }
    }
    int minutes = cal.get(Calendar.MINUTE);
    int seconds = cal.get(Calendar.SECOND);

    StringBuilder sb = new StringBuilder();
    if (hours < 10) {
      sb.append('0');
    }
    sb.append(hours).append(':');
    if (minutes < 10) {
      sb.append('0');
    }
    sb.append(minutes).append(':');
    if (seconds < 10) {
      sb.append('0');
    }
    sb.append(seconds);
    sb.append(amPmString);
    return sb.toString();
  }

  public static String getHourInGMT(Date lastStatusUpdateTime) {
    Calendar cal = Calendar.getInstance();
    // TimeZone.getTimeZone returns GMT for IDs it cannot parse, so the fields below are in GMT
    // either way; formatting then matches getHour.
    TimeZone gmTime = TimeZone.getTimeZone("GMT:00");
    cal.setTimeZone(gmTime);
    cal.setTime(lastStatusUpdateTime);
    int hours = cal.get(Calendar.HOUR);
    if (hours < 0) {
      hours = 12 + hours;
    }
    // In GMT
    int amPmCode = cal.get(Calendar.AM_PM);
    String amPmString;
    if (amPmCode == Calendar.AM) {
      amPmString = " AM";
    } else {
      amPmString = " PM";
      if (hours == 0) {
        hours = 12;
      }
    }
    int minutes = cal.get(Calendar.MINUTE);
    int seconds = cal.get(Calendar.SECOND);

    StringBuilder sb = new StringBuilder();
    if (hours < 10) {
      sb.append('0');
    }
    sb.append(hours).append(':');
    if (minutes < 10) {
      sb.append('0');
    }
    sb.append(minutes).append(':');
    if (seconds < 10) {
      sb.append('0');
    }
    sb.append(seconds);
    sb.append(amPmString);
    return sb.toString();
  }

  /**
   * Validates jid value by using validateEmail secondary validation
   *
   * @param jid
   * @return
   */
  public static boolean validateJid(String jid) {
    return validateEmail(jid);
  }

  /**
   * Validates sip uri value by using validateEmail secondary validation
   *
   * @param sipUri
   * @return
   */
  public static boolean validateSipUri(String sipUri) {
    return validateEmail(sipUri);
  }

  /**
   * Validate e-mail address using re.
   *
   * @param email
   * @return
   */
  public static boolean validateEmail(String email) {
    String emailPattern = "^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,})";
    return validateUsingRegEx(emailPattern, email);
  }

  /**
   * Validate data using reg.ex
   *
   * @param pattern
   * @param value
   * @return
   */
  private static boolean validateUsingRegEx(String pattern, String value) {

    // The pattern is compiled again on every call.
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
    java.util.regex.Matcher m = p.matcher(value);

    return m.matches();
  }

  public static void copyFileFromRawToData(Context context, String outputFileName, int inputFileId) {
    File outFile = context.getFileStreamPath(outputFileName);
    // Copies only when the target is missing from the app's private files directory. A copy that
    // fails partway leaves a file behind, and later calls then skip it.
    if (!outFile.exists()) {
      Resources resources = context.getResources();
      InputStream is = resources.openRawResource(inputFileId);
      FileOutputStream out;
      try {
        String filePath = outFile.getAbsolutePath();
        out = new FileOutputStream(filePath);
      } catch (IOException e) {
        Log.e(TAG, "cannot open output stream file", e);
        return;
      }
      try {
        int i;
        // Copies one byte per read and write until read returns -1 at end of stream.
        for (i = is.read(); i != -1; i = is.read()) {
          out.write(i);
        }
      } catch (IOException e) {
        Log.e(TAG, "error during writing file", e);
      } finally {
        // Close failures are swallowed so that the second stream is still closed.
        try {
          is.close();
        } catch (Throwable e) {
        }
        try {
          out.close();
        } catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Converts string array to html document
   *
   * @param terms
   * @return
   */
  public static String convertStringArrayToHtml(Context context, String[] terms) {

    // Israel country locale switches every term to a right-aligned paragraph; otherwise each term
    // is preceded by a line break.
    boolean lengHeb = isIsraelLocalLanguage();

    StringBuilder terms_of_use = new StringBuilder();
    terms_of_use.append("<html>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-16le\">" + "<body>");
    for (int i = 0; i < terms.length; i++) {
      if (lengHeb) {
        terms_of_use.append("<p align='right'>");
      } else {
        terms_of_use.append("<br>");
      }

      // "((" and "))" become angle brackets, so terms can carry tags: "((b))Hi((/b))" becomes
      // "<b>Hi</b>".
      String temp = terms[i].replace("((", "<").replace("))", ">");

      terms_of_use.append(temp);
      if (lengHeb) {
        terms_of_use.append("</p>");
      } else {
        terms_of_use.append("</br>");
      }

    }
    terms_of_use.append("</body></html>");
    String document = terms_of_use.toString();
    // replace version reference look for MVGeneralUtils.VERSION_SIGN
    document = document.replace(VERSION_SIGN, DeviceUtils.getVersionName(context));
    // replace operator name look for MVGeneralUtils.PROVIDER_SIGN
    document = document.replace(PROVIDER_SIGN, NetworkUtils.getNetworkOperatorName(context));
    return document;
  }

  /**
   * Shared between the acquire and release methods and guarded by the class lock, because both are
   * static synchronized.
   */
  private static android.os.PowerManager.WakeLock powerRegisterLock;
  private static int registerLockCounter = 0;

  /**
   * The register lock ensures that the cpu is always on for
   * the complete registration.
   * Since we have a chain of events, 3 push notification for example or
   * push notification following CCM or KP connectivity
   * we need a way to count how many locks were acquired
   * and when the last one is realized ensure that we remove
   * the cpu lock.
   *
   * @param context
   */
  public synchronized static void acquireRegisterLock(Context context) {
    // A new wake lock is acquired only when none is held. Every call counts, so the lock is
    // released only by the release that matches the last acquire.
    registerLockCounter++;
    if (powerRegisterLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // A partial wake lock keeps the CPU running while the screen may turn off.
      powerRegisterLock = (powerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "registerLock");
      powerRegisterLock.acquire();
      Log.d(TAG, "Acquire register power lock, registerLockCounter = " + registerLockCounter);
    }
  }

  /**
   * Releases the register lock once the lock counter drops to zero.
   */
  public static synchronized void releaseRegisterLock() {
    // The counter is decremented even when no lock is held. Releases must pair with acquires:
    // after an unmatched release the counter is negative, so a later acquire and release never
    // bring it back to zero and the lock stays held.
    registerLockCounter--;
    if (powerRegisterLock != null && registerLockCounter == 0) {
      Log.d(TAG, "registerLockCounter is 0, releasing register lock");
      powerRegisterLock.release();
      powerRegisterLock = null;
    }
  }

  public static InputStream openRawResourceInputStream(Object context, int resId) throws IllegalArgumentException {
    // The context is typed Object and cast, so a non-Context argument throws ClassCastException.
    Resources resources = ((Context) context).getResources();
    return resources.openRawResource(resId);
  }

  public static InputStream openRawResourceInputStream(Object context, String resId) throws IllegalArgumentException {
    int resourceId;
    try {
      // The resource id must be a decimal integer string. Anything else is rethrown as
      // IllegalArgumentException naming the input.
      resourceId = Integer.parseInt(resId);
    } catch (java.lang.NumberFormatException e) {
      throw new IllegalArgumentException("wrong number format:" + resId);
    }
    return openRawResourceInputStream(context, resourceId);
  }

  public static boolean isIsraelLocalLanguage() {
    Resources conf = Resources.getSystem();
    // Reads the country of the system configuration locale, not the app's own configuration.
    return conf.getConfiguration().locale.getCountry().equals(LANGUAGE_CODE_ISRAEL);
  }

  /**
   * Asks the NTP server for the current date and checks whether it is before the given date.
   */
  public static boolean checkTimeBomb(String ntpServer, int timeBombDay, int timeBombMonth, int timeBombYear) {

    SntpClient client = new SntpClient(ntpServer);
    android.util.Log.d(TAG, "NTP server: " + ntpServer);
    try {
      // Performs the network request on the calling thread. The month is passed before the day. An
      // IOException makes the method return false; other exceptions propagate.
      NtpMessage ntpMsg = client.doRequest();
      return ntpMsg.isBefore(timeBombMonth, timeBombDay, timeBombYear);
    } catch (IOException ignore) {
    }

    return false;
  }

  /**
   * Calc days between two dates.
   *
   * @param before
   * @param newer
   * @return
   */
  public static long daysBetween(Date before, Date newer) {
    // The extra hour keeps a 23-hour span, as across a daylight-saving change, counted as one day:
    // (23h + 1h) / 24h = 1. Integer division truncates toward zero, so negative spans round toward
    // zero too.
    return ((newer.getTime() - before.getTime()) + ONE_HOUR) / (ONE_HOUR * 24);
  }

  public static long convertGmtToLocalTime(long gmtTime) {
    Calendar mCalendar = Calendar.getInstance();
    // The offsets come from the current moment, not from gmtTime. Example: a +2h zone without DST
    // gives offset 7,200,000, which is subtracted from gmtTime.
    int dstOffset = mCalendar.get(Calendar.DST_OFFSET);
    int zoneOffset = mCalendar.get(Calendar.ZONE_OFFSET);
    int offset = zoneOffset + dstOffset;
    return gmtTime - offset;
  }

  /**
   * Gets the market url
   *
   * @param context
   * @return
   */
  public static String getAppMarketURL(Context context) {
    String packageName = context.getPackageName();
    // Builds the store details page address from this app's package name.
    return "https://market.android.com/details?id=" + packageName;
  }


  public static void saveSerializableObject(Context context, Object object, String fileName) {
    // All three arguments must be non-null; otherwise an error is logged and nothing is written.
    if (context != null && object != null && fileName != null) {
      Log.d(TAG, fileName + " is online save local file");
      String path = context.getDatabasePath(fileName).getPath();
      FileOutputStream fileOut;
      try {
        File file = new File(path);
        // mkdirs creates the full path, parents included, and delete removes the leaf again,
        // leaving the parent directories so the stream can be opened. An existing file is
        // overwritten.
        if (!file.exists()) {
          file.mkdirs();
          file.delete();
        }
        fileOut = new FileOutputStream(path);
      } catch (FileNotFoundException e) {
        Log.w(TAG, "file not found :" + e);
        return;
      }
      try {
        ObjectOutputStream oos = new ObjectOutputStream(fileOut);
        oos.writeObject(object);
        oos.close();
      } catch (IOException e) {
        Log.w(TAG, "file not saved :" + e);
      }
    } else {
      Log.e(TAG, "can't save saveSerializableObject " + fileName);
    }
  }


  public static java.lang.Object readSerializableObject(Context context, String fileName) {
    // Returns null on any failure, such as a missing file or a class that cannot be resolved, so
    // callers must check for null before casting. A null context throws before the try block.
    Log.d(TAG, fileName + " is offline use local file");
    java.lang.Object object = null;
    String path = context.getDatabasePath(fileName).getPath();
    FileInputStream fin;
    try {
      fin = new FileInputStream(path);
      ObjectInputStream ois = new ObjectInputStream(fin);
      object = ois.readObject();
      ois.close();
    } catch (Exception e) {
      Log.w(TAG, "file not loaded correctly :" + e);
    }
    return object;
  }

}
