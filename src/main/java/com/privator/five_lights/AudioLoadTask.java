package com.privator.five_lights;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (stream status, asset tags, URL tags), so that a screen
 * can keep whichever lookup is running in one field and cancel it.
 */
abstract class AudioLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
