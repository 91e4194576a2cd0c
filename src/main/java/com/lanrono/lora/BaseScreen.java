/*
 * Base for screens whose content sits on a camera centred at 0,0 and may come from one HTTP
 * request. ucitajPodatke asks the subclass for method, URL and parameters and covers the screen
 * with a message while the request runs. A 200 answer with valid JSON clears the message and goes
 * to obradiPodatke; any other outcome shows an error that a touch retries. Each frame, render
 * first draws the message or the buttons and then reads input, so a touch is tested against what
 * was just drawn.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common screen: camera centred on 0,0, buttons, the loading or error message over the screen, and
 * one server request built from dajMetod, dajURL and dajParametre whose JSON answer goes to
 * obradiPodatke.
 */
public abstract class BaseScreen implements Screen {

	public interface ClickHandler extends com.lanrono.lora.ClickHandler {
	}

	public static abstract class SafeResponseListener extends com.lanrono.lora.SafeResponseListener {
	}

	public LoraGame gameM;
	public float multiplier;
	public int screenW, screenH;
	public OrthographicCamera camera;
	public SpriteBatch batch;
	public Vector3 touchPos = new Vector3();
	public Array<MenuButton> buttons = new Array<MenuButton>();
	public NinePatch npGreenButton, npRedButton;
	public Sprite sLogo;
	public boolean ucitavanje = true;
	public boolean ucitavanjeGreska = false;
	public int ucitavanjeGreskaCnt = 0;
	public MenuButton retryButton;
	public boolean isBackDown = false;
	String poruka = "";
	private BitmapFontCache bfcPoruka;
	private Sprite sPozadinaPoruke;

	public BaseScreen(LoraGame game) {
		gameM = game;
		multiplier = 1f;
		// Layout scale for the denser screen sizes: 2.4 for SIZE1920, 1.6 for SIZE1280 and 1
		// otherwise. The retry button's position and the message's height are multiplied by it.
		if (game.screenSize == LoraGame.ScreenSize.SIZE1920)
			multiplier = 2.4f;
		else if (game.screenSize == LoraGame.ScreenSize.SIZE1280)
			multiplier = 1.6f;
		// The camera view is never smaller than 800x450 units, so on a 640x360 window the layout
		// is drawn scaled down rather than cut off.
		screenW = Math.max(800, Gdx.graphics.getWidth());
		screenH = Math.max(450, Gdx.graphics.getHeight());
		camera = new OrthographicCamera(screenW, screenH);
		batch = new SpriteBatch();
		npGreenButton = game.atlasCommon.createPatch("greenButton");
		npRedButton = game.atlasCommon.createPatch("redButton");
		sLogo = game.atlas.createSprite("logo");
		bfcPoruka = new BitmapFontCache(game.arialBig);
		sPozadinaPoruke = game.atlasCommon.createSprite("darkpixel");
		// The dark backdrop spans the whole camera view, starting at its lower-left corner.
		sPozadinaPoruke.setBounds(-screenW / 2, -screenH / 2, screenW, screenH);
		retryButton = new MenuButton(game.arialBig, multiplier, npGreenButton, -110 * multiplier, -60 * multiplier, 220, 50, "Pokušaj ponovo", null);
	}

	/**
	 * Places a sprite at x, y of the 800x480 title design (y down from the top to the sprite's
	 * bottom), scaled to this screen.
	 */
	public void setPos800(Sprite s, float x, float y) {
		// Example: x 400, y 240 lands at 0,0, the centre; on an 800x480 screen x 0, y 480 lands at
		// -400,-240, the lower-left corner.
		s.setPosition((x - 400f) * screenW / 800f, (240f - y) * screenH / 480f);
	}

	public boolean isButtonTouched(Sprite s) {
		// touchPos is in camera units only after handleControls has unprojected the latest touch.
		return s.getBoundingRectangle().contains(touchPos.x, touchPos.y);
	}

	/**
	 * Shows a message over the screen until the data arrives or, for an error, until a touch
	 * retries or dismisses it.
	 */
	public void prikaziPoruku(String tekst, boolean greska) {
		poruka = tekst;
		// Setting ucitavanje hides the buttons in drawStuff and sends touches to the retry path in
		// onScreenTouched.
		ucitavanje = true;
		ucitavanjeGreska = greska;
		bfcPoruka.setText(tekst, -screenW * 0.4f, 100 * multiplier, screenW * 0.8f, Align.center, true);
		if (greska) {
			// Only errors are counted, and the count goes back to 0 only after a successful
			// response.
			ucitavanjeGreskaCnt++;
			updateRetryButtonCount();
		}
	}

	public void updateRetryButtonCount() {
		// The first error shows the plain label; a second failed retry shows "Pokušaj ponovo (2)".
		retryButton.setLabel(ucitavanjeGreskaCnt > 1 ? "Pokušaj ponovo (" + ucitavanjeGreskaCnt + ")" : "Pokušaj ponovo");
	}

	public void ucitajPonovoAkoJeGreska() {
		if (ucitavanjeGreska)
			ucitajPodatke();
	}

	public String dajMetod() {
		return "GET";
	}

	public String dajURL() {
		return "";
	}

	public Map<String, String> dajParametre() {
		return new HashMap<String, String>();
	}

	public void obradiPodatke(JSONObject podaci) throws JSONException {
	}

	public void ucitajPodatke() {
		String url = dajURL();
		// An empty URL means the screen needs no data, so the message is cleared and no request is
		// made.
		if (url.isEmpty()) {
			ucitavanje = false;
			ucitavanjeGreska = false;
			return;
		}
		prikaziPoruku("Učitavam podatke sa servera...", false);
		Net.HttpRequest httpRequest = new Net.HttpRequest(dajMetod());
		httpRequest.setUrl(url);
		Map<String, String> parametri = dajParametre();
		// Parameters are sent as the url-encoded body, and only when there are any.
		if (!parametri.isEmpty())
			httpRequest.setContent(HttpParametersUtils.convertHttpParameters(parametri));
		if (gameM.httpsFailed)
			httpRequest.setHeader("stari-igrac", "evoga");
		Gdx.net.sendHttpRequest(httpRequest, new SafeResponseListener() {
			public void onResponse(int status, String text) {
				if (status != 200) {
					prikaziPoruku("GRESKA " + status + ": " + text, true);
					return;
				}
				try {
					JSONObject podaci = new JSONObject(text);
					// The flags and counter are cleared before obradiPodatke runs, so it may call
					// prikaziPoruku itself and that message stays. A JSONException thrown inside
					// obradiPodatke also lands in the catch below and is shown as an error.
					ucitavanje = false;
					ucitavanjeGreska = false;
					ucitavanjeGreskaCnt = 0;
					obradiPodatke(podaci);
				} catch (JSONException e) {
					prikaziPoruku("GRESKA: " + e.getMessage(), true);
				}
			}

			public void onFail(Throwable t) {
				prikaziPoruku("GRESKA: " + t.getMessage(), true);
			}

			public void onCancel() {
				prikaziPoruku("GRESKA: Otkazano", true);
			}
		});
	}

	public void drawStuff(float delta) {
		if (ucitavanje) {
			sPozadinaPoruke.draw(batch);
			bfcPoruka.draw(batch);
			if (ucitavanjeGreska)
				retryButton.draw(batch);
		} else {
			for (int i = 0; i < buttons.size; i++)
				buttons.get(i).draw(batch);
		}
	}

	/**
	 * The back key acts once per press, when it is let go, so the next screen does not see it held.
	 */
	public void handleControls() {
		if (Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.Q)) {
			isBackDown = true;
		} else if (isBackDown) {
			isBackDown = false;
			glavniMeni();
		}
		if (Gdx.input.justTouched()) {
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			// unproject turns window pixels, with y growing downwards, into camera units centred
			// at 0,0.
			camera.unproject(touchPos);
			onScreenTouched();
		}
	}

	public void onScreenTouched() {
		if (ucitavanje) {
			ucitajPonovoAkoJeGreska();
			return;
		}
		// Buttons are tried in list order, and the first that accepts the click ends the search,
		// so where buttons overlap the earlier one wins.
		for (int i = 0; i < buttons.size; i++)
			if (buttons.get(i).checkClick(touchPos.x, touchPos.y))
				return;
	}

	public void glavniMeni() {
		gameM.glavniMeni();
	}

	/**
	 * Text typed into a prompt, handed back by BaseScreenTextInputListener.
	 */
	public void unetText(String text) {
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.13f, 0.33f, 0.15f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		// Drawing comes before handleControls, so a touch that changes the screen takes effect
		// only after this frame is drawn.
		drawStuff(delta);
		batch.end();
		handleControls();
	}

	@Override
	public void show() {
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
		// Only the batch is disposed; the sprites and patches come from the game's atlases.
		batch.dispose();
	}
}
