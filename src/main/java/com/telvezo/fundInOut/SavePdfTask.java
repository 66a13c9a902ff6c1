/*
 * Writes the given bytes off the main thread to a new timestamped file in cache/files. Back on the
 * main thread it sends the path to the handler in a message. A failed write sends nothing.
 */
package com.telvezo.fundInOut;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a file the page hands over (bytes, MIME type) under the app's cache folder "files" and
 * sends what 0 with its "filePath" to the handler, which opens it.
 */
public class SavePdfTask extends AsyncTask<Object, Void, String> {
    private final Handler handler;
    private final Context context;

    public SavePdfTask(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... args) {
        // args[0] must be the bytes; args[1], if given, is the MIME type.
        byte[] bytes = (byte[]) args[0];
        String mimeType = args.length > 1 ? (String) args[1] : null;
        File dir = new File(context.getCacheDir(), "files");
        dir.mkdirs();
        // null, or any type ending in pdf, gives .pdf; otherwise the extension is the part after
        // the last slash, so "image/png" gives .png.
        String ext = mimeType == null || mimeType.endsWith("pdf") ? ".pdf" : "." + mimeType.substring(mimeType.lastIndexOf('/') + 1);
        File file = new File(dir, "statement_" + System.currentTimeMillis() + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path) {
        // A null path means the write failed, so the handler is not called.
        if (path == null) {
            return;
        }
        Message msg = handler.obtainMessage(0);
        Bundle data = new Bundle();
        data.putString("filePath", path);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
