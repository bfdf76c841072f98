/*
 * AsyncTask that deletes each given path in the background, then reports through onPostExecute on
 * the main thread whether every delete succeeded.
 */
package com.mivorio.dev137436.app255810;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback hears whether all were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface FileDeleteCallback {
    void onDeleteFinished(boolean deleted);
  }

  private final FileDeleteCallback callback;

  FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // &= keeps going after a failure, so every path is tried. For example, if the first of two
      // paths fails, the result is false but the second file is still deleted. No paths gives
      // true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleteFinished(deleted);
  }
}
