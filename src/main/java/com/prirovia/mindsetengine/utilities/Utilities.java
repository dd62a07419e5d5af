package com.prirovia.mindsetengine.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.classes.MSCenterSparkle;
import com.prirovia.mindsetengine.classes.MSCloud;
import com.prirovia.mindsetengine.classes.MSSparkleParticle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Helpers of the engine: assets and expansion media, CSV files, dates, alerts, the reminder and
 * the views of the main screen's effects.
 */
public class Utilities {

    static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public static void calculateContainerParameters(ViewGroup mainLayout) {
        Globals.viewWidth = mainLayout.getWidth();
        Globals.viewHeight = mainLayout.getHeight();
    }

    /** Decodes an image from the assets folder; null when it is missing. */
    public static Bitmap bitmapFromAssets(String path) {
        try (InputStream in = Globals.assetManager.open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("bitmapFromAssets", path + ": " + e);
            return null;
        }
    }

    /**
     * Opens a media file, such as "audio/monday.mp3". With Constants.useExpansion it is read in
     * place from the main expansion file, else from the assets folder. Null when it is absent.
     */
    public static AssetFileDescriptor getAssetPackMedia(Context context, String path) {
        try {
            if (!Constants.useExpansion)
                return context.getAssets().openFd(path);
            File expansionFile = mainExpansionFile(context);
            long[] entry = expansionEntries(expansionFile).get(path);
            if (entry == null)
                return null;
            return new AssetFileDescriptor(ParcelFileDescriptor.open(expansionFile, ParcelFileDescriptor.MODE_READ_ONLY), entry[0], entry[1]);
        } catch (IOException e) {
            return null;
        }
    }

    /** main.<expansionVersion>.<package>.obb in the app's OBB folder, where Google Play puts it. */
    static File mainExpansionFile(Context context) {
        return new File(context.getObbDir(), "main." + Constants.expansionVersion + "." + context.getPackageName() + ".obb");
    }

    /**
     * Maps each uncompressed entry of an expansion zip to {offset of its data, length}, read from
     * the zip's central directory. Compressed entries can't be played in place and are left out.
     */
    static HashMap<String, long[]> expansionEntries(File zip) throws IOException {
        HashMap<String, long[]> entries = new HashMap<>();
        if (!zip.exists())
            return entries;
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            // the end of central directory record: 22 bytes, followed by a comment of up to 64 KB
            int tailLength = (int) Math.min(file.length(), 22 + 0xffff);
            ByteBuffer tail = read(file, file.length() - tailLength, tailLength);
            int end = tailLength - 22;
            while (end > 0 && tail.getInt(end) != 0x06054b50)
                end--;
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer directory = read(file, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int i = 0, at = 0; i < count; i++) {
                int nameLength = directory.getShort(at + 28) & 0xffff;
                long localHeader = directory.getInt(at + 42) & 0xffffffffL;
                String name = new String(directory.array(), at + 46, nameLength, StandardCharsets.UTF_8);
                if (directory.getShort(at + 10) == 0) {
                    ByteBuffer local = read(file, localHeader, 30);
                    long data = localHeader + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                    entries.put(name, new long[]{data, directory.getInt(at + 20) & 0xffffffffL});
                }
                at += 46 + nameLength + (directory.getShort(at + 30) & 0xffff) + (directory.getShort(at + 32) & 0xffff);
            }
        }
        return entries;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads a CSV file from the assets folder into rows of cells. Quoted cells may hold commas and
     * doubled quotes. With removeEmptyCells, empty cells and rows left empty are dropped, so a
     * spreadsheet's padding doesn't count as cells.
     */
    public static ArrayList<ArrayList<String>> readCSVFileFromAssets(String path, boolean removeEmptyCells) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Globals.assetManager.open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                ArrayList<String> row = new ArrayList<>();
                StringBuilder cell = new StringBuilder();
                boolean quoted = false;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cell.append(c);
                        i++;
                    } else if (c == '"') {
                        quoted = !quoted;
                    } else if (c == ',' && !quoted) {
                        row.add(cell.toString());
                        cell.setLength(0);
                    } else {
                        cell.append(c);
                    }
                }
                row.add(cell.toString());
                if (removeEmptyCells)
                    row.removeIf(String::isEmpty);
                if (!row.isEmpty())
                    rows.add(row);
            }
        } catch (IOException e) {
            Log.e("readCSVFileFromAssets", path + ": " + e);
        }
        return rows;
    }

    /** Today as "day-month-year", 1-based month and no padding, e.g. "5-3-2026" for March 5. */
    public static String todayString() {
        Calendar today = Calendar.getInstance();
        return String.format("%d-%d-%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
    }

    /** True unless today's reading has been built: UserDefaults.lastDate is the date of the last one. */
    public static boolean isNewDate() {
        return !UserDefaults.INSTANCE.getLastDate().equals(todayString());
    }

    /** Starts a new free week when there is none yet or the stored one is 7 days old; true when it did. */
    public static boolean new7DayRollover() {
        long now = System.currentTimeMillis();
        long weekStart = PersistentData.INSTANCE.readFileWeekly();
        if (weekStart != 0 && now - weekStart < WEEK_MILLIS)
            return false;
        PersistentData.INSTANCE.saveFileWeekly(now);
        return true;
    }

    /** Formats a "day-month-year" date for the main screen, e.g. "Tuesday, March 5". */
    public static String getCurrentDateString(String dateString) throws ParseException {
        return new SimpleDateFormat("EEEE, MMMM d").format(new SimpleDateFormat("d-M-yyyy").parse(dateString));
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Records an app event in the log; the crash-report service is not part of this build. */
    public static void logCrashlytics(String event) {
        Log.i("Crashlytics", event);
    }

    public static void setAlarm(int hours, int minutes, Context context) {
        Globals.setCancelAlarm.setAlarm(hours, minutes, context);
    }

    public static void cancelAlarm() {
        Globals.setCancelAlarm.cancelAlarm();
    }

    public static void displaySimpleAlert(String title, String message, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showToast(String text) {
        Toast.makeText(Globals.applicationContext, text, Toast.LENGTH_LONG).show();
    }

    public static MSSparkleParticle createSparkleParticle(int x, int y, int width, int height, String color, ViewGroup parent) {
        return addView(new MSSparkleParticle(parent.getContext()), x, y, width, height, color, parent);
    }

    public static MSCenterSparkle createCenterSparkle(int x, int y, int width, int height, String color, ViewGroup parent) {
        return addView(new MSCenterSparkle(parent.getContext()), x, y, width, height, color, parent);
    }

    public static MSCloud createCloud(int x, int y, int width, int height, String color, ViewGroup parent) {
        return addView(new MSCloud(parent.getContext()), x, y, width, height, color, parent);
    }

    private static <T extends View> T addView(T view, int x, int y, int width, int height, String color, ViewGroup parent) {
        view.setBackgroundColor(Color.parseColor(color));
        parent.addView(view, new ViewGroup.LayoutParams(width, height));
        view.setX(x);
        view.setY(y);
        return view;
    }

    /** Width over height of a drawable. */
    public static float aspectRatio(int drawableId) {
        Drawable drawable = Globals.resources.getDrawable(drawableId, null);
        return (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    /** Eases a factor from 0 to 1: slow at both ends, 0 gives 0 and 1 gives 1. */
    public static float interpolate(float factor) {
        return factor * factor * (3 - 2 * factor);
    }
}
