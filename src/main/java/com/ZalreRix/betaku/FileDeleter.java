/*
 * Runs deletions off the main thread and reports one combined result on the main thread through
 * onPostExecute.
 */
package com.ZalreRix.betaku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDelete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback){
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths){
		boolean success = true;
		for(String path : paths){
			// &= keeps trying the remaining paths after a failure; a file that is already missing
			// counts as a failure, since delete returns false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success){
		this.callback.onDelete(success);
	}
}
