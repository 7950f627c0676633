/*
 * Capacitor plugin that exposes a Ciontek POS printer to JavaScript through three plugin methods.
 * Each call looks up the "posmanager" binder by reflection on android.os.ServiceManager and wraps
 * it as the AIDL interface, and no service handle is kept between calls. getCapabilities reports
 * device and service details and always resolves. getStatus initializes the printer and reads its
 * status. printBitmap decodes a base64 image, scales it to printer width, runs init, gray, font
 * and status steps, and then sends the image in height-limited slices on a background thread.
 */
package io.qualezo.ciontek.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.ciontek.ciontekposservice.ICiontekPosService;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

@CapacitorPlugin(name = "CiontekPrinter")
public class CiontekPrinterPlugin extends Plugin {
    private static final String TAG = "CiontekPrinter";
    private static final String POS_SERVICE = "posmanager";
    /**
     * Bitmaps go to the printer in slices no taller than this many rows, as done in
     * printBitmapChunks.
     */
    private static final int MAX_BITMAP_HEIGHT = 500;
    /**
     * Images wider than this are scaled down to it, and narrower ones are printed at their own
     * width.
     */
    private static final int TARGET_WIDTH_PX = 384;
    private static final byte DEFAULT_FONT_HEIGHT = 24;
    private static final byte DEFAULT_FONT_WIDTH = 24;
    private static final byte DEFAULT_FONT_STYLE = 0;
    private static final int DEFAULT_GRAY = 5;

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // A missing service is not an error here: the call still resolves, with available false
        // and empty deviceId and osVersion.
        ICiontekPosService service = getPosService();
        boolean available = service != null;

        JSObject result = new JSObject();
        result.put("available", available);
        result.put("manufacturer", safeString(Build.MANUFACTURER));
        result.put("brand", safeString(Build.BRAND));
        result.put("model", safeString(Build.MODEL));
        result.put("hasPosService", available);
        result.put("deviceId", readDeviceId(service));
        result.put("osVersion", readOsVersion(service));

        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        ICiontekPosService service = getPosService();
        if (service == null) {
            call.reject("Ciontek POS service is not available.", "CIONTEK_SERVICE_UNAVAILABLE");
            return;
        }

        try {
            // The init result is not checked in this method, and the status code is read right
            // after it.
            service.Lib_PrnInit();
            int result = service.Lib_PrnCheckStatus();

            JSObject status = new JSObject();
            status.put("status", mapPrinterStatus(result));
            // paper is false only for -1, so other non-zero codes such as -2 still report paper as
            // true.
            status.put("paper", result != -1);
            status.put("rawCode", result);
            call.resolve(status);
        } catch (Exception error) {
            call.reject("Failed to query Ciontek printer status.", "CIONTEK_STATUS_FAILED", error);
        }
    }

    @PluginMethod
    public void printBitmap(PluginCall call) {
        String base64 = call.getString("data");
        if (base64 == null || base64.isEmpty()) {
            call.reject("Missing required 'data' base64 payload.", "INVALID_BITMAP");
            return;
        }

        byte[] imageBytes;
        try {
            imageBytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Invalid base64 bitmap payload.", "INVALID_BITMAP", error);
            return;
        }

        // Gray is clamped to 1..5, so 0 becomes 1 and 9 becomes 5. The final copy lets the lambda
        // capture it.
        int gray = call.getInt("gray", DEFAULT_GRAY);
        gray = Math.max(1, Math.min(gray, 5));
        final int grayLevel = gray;

        // Decoding, scaling and all printer calls run on a new thread, off the caller's thread,
        // and the call is resolved or rejected from that thread.
        new Thread(() -> {
            ICiontekPosService service = getPosService();
            if (service == null) {
                call.reject("Ciontek POS service is not available.", "CIONTEK_SERVICE_UNAVAILABLE");
                return;
            }

            Bitmap source = null;
            Bitmap prepared = null;
            try {
                source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (source == null) {
                    call.reject("Failed to decode bitmap payload.", "INVALID_BITMAP");
                    return;
                }

                // When no scaling is needed, prepared is the same object as source, and the
                // finally block relies on this to avoid recycling it twice.
                prepared = normalizeBitmapWidth(source);

                // Each setup step must return 0 before the next one runs. The first non-zero code
                // rejects with its own error code, and Lib_PrnStart is never reached.
                int initResult = service.Lib_PrnInit();
                if (initResult != 0) {
                    call.reject("Failed to initialize Ciontek printer: " + initResult, "CIONTEK_PRINT_INIT_FAILED");
                    return;
                }

                int grayResult = service.Lib_PrnSetGray(grayLevel);
                if (grayResult != 0) {
                    call.reject("Failed to set Ciontek printer gray level: " + grayResult, "CIONTEK_SET_GRAY_FAILED");
                    return;
                }

                int fontResult = service.Lib_PrnSetFont(DEFAULT_FONT_HEIGHT, DEFAULT_FONT_WIDTH, DEFAULT_FONT_STYLE);
                if (fontResult != 0) {
                    call.reject("Failed to set Ciontek printer font: " + fontResult, "CIONTEK_SET_FONT_FAILED");
                    return;
                }

                // Any non-zero status blocks printing, not just -1 or -2, and the message carries
                // the mapped name.
                int statusResult = service.Lib_PrnCheckStatus();
                if (statusResult != 0) {
                    call.reject("Ciontek printer is not ready: " + mapPrinterStatus(statusResult), "CIONTEK_PRINTER_NOT_READY");
                    return;
                }

                // The bitmap slices and three blank lines are passed before Lib_PrnStart, whose
                // return code decides between resolve and reject.
                printBitmapChunks(service, prepared);
                service.Lib_PrnStr("\n\n\n");

                int printResult = service.Lib_PrnStart();
                if (printResult != 0) {
                    call.reject("Ciontek printer failed to print: " + printResult, "CIONTEK_PRINT_FAILED");
                    return;
                }

                call.resolve();
            } catch (Exception error) {
                Log.e(TAG, "printBitmap failed", error);
                call.reject("Failed to print bitmap on Ciontek printer.", "CIONTEK_PRINT_FAILED", error);
            } finally {
                // prepared is recycled only when it is a separate scaled copy, while source is
                // recycled whenever it was decoded.
                if (prepared != null && prepared != source && !prepared.isRecycled()) {
                    prepared.recycle();
                }
                if (source != null && !source.isRecycled()) {
                    source.recycle();
                }
            }
        }).start();
    }

    /**
     * Walks the bitmap from top to bottom in slices of at most MAX_BITMAP_HEIGHT rows, so 1200
     * rows print as 500, 500 and 200. Each slice is recycled after use, and the first non-zero
     * Lib_PrnBmp code stops the loop by throwing.
     */
    private void printBitmapChunks(ICiontekPosService service, Bitmap bitmap) throws Exception {
        int start = 0;
        while (start < bitmap.getHeight()) {
            int chunkHeight = Math.min(MAX_BITMAP_HEIGHT, bitmap.getHeight() - start);
            Bitmap chunk = Bitmap.createBitmap(bitmap, 0, start, bitmap.getWidth(), chunkHeight);
            try {
                int result = service.Lib_PrnBmp(chunk);
                if (result != 0) {
                    throw new IllegalStateException("Ciontek bitmap chunk print failed with code " + result);
                }
            } finally {
                chunk.recycle();
            }
            start += chunkHeight;
        }
    }

    private Bitmap normalizeBitmapWidth(Bitmap source) {
        int sourceWidth = source.getWidth();
        if (sourceWidth <= TARGET_WIDTH_PX) {
            return source;
        }

        // Keeps the aspect ratio: an 800x1000 image becomes 384x480 (1000*384/800). The height is
        // kept at least 1 so that a very flat image still gives a valid bitmap.
        int targetHeight = Math.max(1, Math.round((float) (source.getHeight() * TARGET_WIDTH_PX) / sourceWidth));
        return Bitmap.createScaledBitmap(source, TARGET_WIDTH_PX, targetHeight, true);
    }

    /**
     * Returns null both when the reflective lookup throws and when no binder is registered, so
     * callers treat either case as service unavailable.
     */
    private ICiontekPosService getPosService() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            Object binder = getServiceMethod.invoke(null, POS_SERVICE);
            if (!(binder instanceof IBinder)) {
                return null;
            }
            return ICiontekPosService.Stub.asInterface((IBinder) binder);
        } catch (Exception error) {
            Log.w(TAG, "Failed to resolve Ciontek POS service", error);
            return null;
        }
    }

    /**
     * An empty string stands for no service or a failed read, so getCapabilities never fails on
     * this field.
     */
    private String readDeviceId(ICiontekPosService service) {
        if (service == null) {
            return "";
        }

        try {
            return safeString(service.getDeviceId());
        } catch (Exception error) {
            Log.w(TAG, "Failed to read Ciontek device ID", error);
            return "";
        }
    }

    /**
     * Same fallback as readDeviceId: no service or a thrown error gives an empty string.
     */
    private String readOsVersion(ICiontekPosService service) {
        if (service == null) {
            return "";
        }

        try {
            return safeString(service.getOSVersion());
        } catch (Exception error) {
            Log.w(TAG, "Failed to read Ciontek OS version", error);
            return "";
        }
    }

    /**
     * Only 0, -1 and -2 have names, and every other code maps to error.
     */
    private String mapPrinterStatus(int value) {
        if (value == 0) {
            return "ready";
        }
        if (value == -1) {
            return "no_paper";
        }
        if (value == -2) {
            return "overheat";
        }
        return "error";
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }
}
