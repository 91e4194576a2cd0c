/*
 * Forwards text-dialog results to SplashScreen.unetTekst. A cancel arrives as an empty string, the
 * same as submitting nothing.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Input;

public class SplashScreenTextInputListener implements Input.TextInputListener {
    public SplashScreen screen;
    
    public SplashScreenTextInputListener(SplashScreen screen) {
    	this.screen = screen;
    }

    @Override
    public void input(String text) {
    	screen.unetTekst(text);
    }

    @Override
    public void canceled() {
    	screen.unetTekst("");
    }
}
