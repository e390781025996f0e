/*
 * Deletes the given paths on a background thread and reports one combined result to an optional
 * listener on the main thread.
 */
package net.evrito.laura.adam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// No paths gives false. &= still tries every file and yields true only if all of them were
		// deleted.
		boolean result = paths.length > 0;
		for(final String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if(listener != null) {
			listener.onResult(result);
		}
	}
}
