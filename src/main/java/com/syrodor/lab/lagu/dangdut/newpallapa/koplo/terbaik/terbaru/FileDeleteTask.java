/*
 * Deletes one file on a background thread and hands the outcome to the listener on the main
 * thread.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface CompletionListener {
        void onComplete(boolean success);
    }

    private final CompletionListener listener;

    public FileDeleteTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False covers both a missing file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onComplete(result);
    }
}
