package com.bradator.bharatanenenunewsongs;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps in one field and cancels. It runs in the background and
 * delivers its result on the main thread; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
