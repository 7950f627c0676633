/*
 * Stores one result per foreignTransactionId as a JSON file, named by the SHA-256 hex digest of
 * that id, in the no-backup sumup-results directory. save keeps only a fixed list of fields and
 * requires their foreignTransactionId to match the key. read returns null when the file is missing
 * or holds another id, and acknowledge deletes the file. The three methods are synchronized on the
 * class, and AtomicFile replaces a file as a whole.
 */
package io.qualezo.sunmi.sumup;

import android.content.Context;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Keeps terminal payment results in no-backup storage until they are acknowledged. */
public final class SumUpTapToPayResultStore {
    private static AtomicFile file(Context context, String foreignTransactionId) throws Exception {
        // Null or empty ids are refused; hashing gives every other id a 64-character hex name,
        // whatever characters the id holds.
        if (foreignTransactionId == null || foreignTransactionId.isEmpty()) {
            throw new IllegalArgumentException();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder encoded = new StringBuilder();
        for (byte value : digest.digest(foreignTransactionId.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff prints a byte such as -1 as ff.
            encoded.append(String.format("%02x", value & 0xff));
        }
        File parent = new File(context.getNoBackupFilesDir(), "sumup-results");
        return new AtomicFile(new File(parent, encoded + ".json"));
    }

    public static synchronized void save(
            Context context,
            String foreignTransactionId,
            JSObject result) throws Exception {
        JSObject safeResult = new JSObject();
        String[] safeFields = {
            "status",
            "foreignTransactionId",
            "transactionId",
            "transactionCode",
            "message",
            "uiClosed",
            "lastPaymentEvent"
        };
        for (String field : safeFields) {
            // Missing and null fields are left out, and every field outside this list is dropped.
            if (result.has(field) && !result.isNull(field)) {
                safeResult.put(field, result.get(field));
            }
        }
        // A result whose id differs from the key throws before anything is written.
        if (!foreignTransactionId.equals(safeResult.optString("foreignTransactionId"))) {
            throw new IllegalArgumentException();
        }

        AtomicFile file = file(context, foreignTransactionId);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(safeResult.toString()
                    .getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial write, so the previous file stays as it was.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    public static synchronized JSObject read(
            Context context,
            String foreignTransactionId) throws Exception {
        AtomicFile file = file(context, foreignTransactionId);
        try {
            JSObject result = new JSObject(
                    new String(file.readFully(), StandardCharsets.UTF_8));
            if (!foreignTransactionId.equals(result.optString("foreignTransactionId"))) {
                return null;
            }
            return result;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    public static synchronized void acknowledge(
            Context context,
            String foreignTransactionId) throws Exception {
        file(context, foreignTransactionId).delete();
    }
}
