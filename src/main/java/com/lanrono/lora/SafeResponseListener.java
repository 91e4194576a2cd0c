/*
 * Wraps libGDX HTTP callbacks so each one is posted to the render thread with
 * Gdx.app.postRunnable. Subclasses implement onResponse, onFail and onCancel and can touch screens
 * and game state there.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;

public abstract class SafeResponseListener implements Net.HttpResponseListener {

	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
		// Body and status are read in the network callback, so the posted runnable only captures a
		// String and an int.
		final String text = httpResponse.getResultAsString();
        final int code = httpResponse.getStatus().getStatusCode();
        // Deliver the result on the render thread
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                onResponse(code, text);
            }
        });
	}

	public abstract void onResponse(int status, String text);

	@Override
	public void failed(final Throwable t) {
	    Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                onFail(t);
            }
        });
	}

	public abstract void onFail(Throwable t);

	@Override
	public void cancelled() {
	    Gdx.app.postRunnable(new Runnable() {
	        @Override
	        public void run() {
	            onCancel();
	        }
	    });
	}
	public abstract void onCancel();
}
