package com.lanrono.lora;

/**
 * Called by MenuButton with the button's customId when the button is touched.
 */
public interface ClickHandler {
	public void click(String id);
}
