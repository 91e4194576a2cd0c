package com.lanrono.lora;

/**
 * What the platform does for the game: the server host, the browser, Facebook sign-in and SMS.
 * The platform's start creates one and hands it to LoraGame's constructor.
 */
public abstract class ActionResolver {
	public String host;
	public int sio = 0;
	public boolean direktno = false;
	protected LoraGame gameM;

	public void setGame(LoraGame game) {
		gameM = game;
	}

	public String getHost() {
		return host;
	}

	/**
	 * The scheme of the host, prefixed to hosts that the server sends without one.
	 */
	public String getProtocol() {
		return host.startsWith("https://") ? "https://" : "http://";
	}

	public abstract String getVersion();

	public abstract void openInBrowser(String url);

	/**
	 * Signs in to Facebook and hands the identity to LoraGame.login, or calls loginFailed.
	 */
	public abstract void facebookConnect(boolean nativniLogin);

	public abstract void facebookDisconnect();

	/**
	 * Returns "" when the message was sent, otherwise the error to show.
	 */
	public abstract String sendSMS(String broj, String tekst);
}
