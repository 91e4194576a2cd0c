package com.lanrono.lora.desktop;

import com.badlogic.gdx.Gdx;
import com.lanrono.lora.ActionResolver;

/**
 * The desktop's ActionResolver. Two of its parts are stand-ins: facebookConnect is a sign-in
 * stand-in that hands on the Facebook id and token given in the settings lora.fbid and lora.token
 * (none given: the login fails), and sendSMS is a device stand-in that prints the message to the
 * console and answers "" (sent).
 */
public class DesktopActionResolver extends ActionResolver {
	public static final String HOST = "http://localhost:8765";

	public DesktopActionResolver(String host) {
		this.host = host;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public void openInBrowser(String url) {
		Gdx.net.openURI(url);
	}

	@Override
	public void facebookConnect(boolean nativniLogin) {
		String fbid = System.getProperty("lora.fbid", "");
		String token = System.getProperty("lora.token", "");
		if (fbid.isEmpty() || token.isEmpty())
			gameM.loginFailed(false);
		else
			gameM.login(fbid, token);
	}

	@Override
	public void facebookDisconnect() {
	}

	@Override
	public String sendSMS(String broj, String tekst) {
		System.out.println("SMS na broj " + broj + ": " + tekst);
		return "";
	}
}
