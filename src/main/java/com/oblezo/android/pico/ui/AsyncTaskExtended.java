/*
 * Declares callbacks for background work and its before and after steps, with result type Params.
 */
package com.oblezo.android.pico.ui;

public interface AsyncTaskExtended<Params> {
	public void onPreExecute();
	public void onPostExecute(Params result);
	public Params doInBackground();
}
