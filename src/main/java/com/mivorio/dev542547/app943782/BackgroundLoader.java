package com.mivorio.dev542547.app943782;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. A screen keeps its running loader in one field, whatever the
 * kind, and stops it with cancel(true). A cancelled loader reports nothing.
 */
public abstract class BackgroundLoader<P, R> extends AsyncTask<P, Void, R> {
}
