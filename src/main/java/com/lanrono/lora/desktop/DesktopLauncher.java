package com.lanrono.lora.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.lanrono.lora.LoraGame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Desktop start: the game in an LWJGL3 window, 800x480 unless a width and a height are given.
 * Settings are system properties: lora.host (the server), lora.fbid and lora.token (the Facebook
 * identity that the sign-in stand-in hands on).
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Lora");
		config.setWindowedMode(args.length > 1 ? Integer.parseInt(args[0]) : 800, args.length > 1 ? Integer.parseInt(args[1]) : 480);
		new Lwjgl3Application(new LoraGame(new DesktopActionResolver(System.getProperty("lora.host", DesktopActionResolver.HOST))), config) {
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window) {
				return new DefaultLwjgl3Input(window) {
					@Override
					public void getTextInput(Input.TextInputListener listener, String title, String text, String hint) {
						getTextInput(listener, title, text, hint, Input.OnscreenKeyboardType.Default);
					}

					@Override
					public void getTextInput(Input.TextInputListener listener, String title, String text, String hint, Input.OnscreenKeyboardType type) {
						unosTeksta(listener, title, text, hint, type == Input.OnscreenKeyboardType.Password);
					}
				};
			}
		};
	}

	/**
	 * A small dialog with the title, the prefilled text and the hint; the answer reaches the
	 * listener on the render thread.
	 */
	static void unosTeksta(final Input.TextInputListener listener, final String title, final String text, final String hint, final boolean lozinka) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JTextField polje = lozinka ? new JPasswordField(text, 24) : new JTextField(text, 24);
				Object[] sadrzaj = hint.isEmpty() ? new Object[] { polje } : new Object[] { polje, new JLabel(hint) };
				int odgovor = JOptionPane.showConfirmDialog(null, sadrzaj, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				final String unos = polje.getText();
				final boolean ok = odgovor == JOptionPane.OK_OPTION;
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						if (ok)
							listener.input(unos);
						else
							listener.canceled();
					}
				});
			}
		});
	}
}
