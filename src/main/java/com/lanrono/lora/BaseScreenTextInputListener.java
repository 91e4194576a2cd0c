package com.lanrono.lora;

import com.badlogic.gdx.Input;

/**
 * Hands the typed text to the screen's unetText. When nod and partija are set (the "Partija
 * kreirana" prompt), cancelling still opens that game.
 */
public class BaseScreenTextInputListener implements Input.TextInputListener {
	public BaseScreen screen;
	public int nod = -1;
	public int partija = -1;

	public BaseScreenTextInputListener(BaseScreen screen) {
		this.screen = screen;
	}

	@Override
	public void input(String text) {
		screen.unetText(text);
	}

	@Override
	public void canceled() {
		if (nod > -1 && partija > -1)
			screen.gameM.prikaziPartiju(nod, partija);
	}
}
