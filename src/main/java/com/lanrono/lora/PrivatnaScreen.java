/*
 * Builds the private-games menu and talks to the server to create or join a private game. The
 * constructor stacks the menu buttons downward from yPos. The create buttons call pokreni, which
 * POSTs the token type and, on an "action" of "play", hands the new game's node, id and password
 * to kreiranaPartija. kreiranaPartija and priključiSe both open a text prompt whose
 * BaseScreenTextInputListener is given this screen, and unetText POSTs the entered password and
 * shows the returned game. Every failure path shows its own numbered error through prikaziPoruku.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.net.HttpParametersUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivatnaScreen extends BaseScreen {
	
	/**
	 * Cached title text, built once in the constructor and drawn over the base screen in
	 * drawStuff.
	 */
	private BitmapFontCache bfcNaslov;

	/**
	 * Konstruktor ove klase
	 * 
	 */
	public PrivatnaScreen( LoraGame game ) {
		super(game);

		// Ne ucitavamo podatke odmah, vec saljemo/pokrecemo novu partiju
		ucitavanje = false;
		
		boolean vip = gameM.igracImaVIP();
		float yPos = 160*multiplier;
		
		// Naslov ekrana
		bfcNaslov = new BitmapFontCache( gameM.arialBig );
		GlyphLayout gl = new GlyphLayout();
		gl.setText( gameM.arialBig, "PRIVATNE PARTIJE" );
		// Centres the title horizontally at x = -width/2 and places it at y = 200*multiplier +
		// height/2.
		bfcNaslov.setText( "PRIVATNE PARTIJE", (int)(-gl.width/2), (int)(2*100*multiplier+gl.height/2));
		
		// Dugmad za odabir mod igre
		if (!vip) {
			// The gold-token button exists only for non-VIP players. Each added button moves yPos
			// down by 100*multiplier, so with multiplier 1 a non-VIP player gets buttons at 160,
			// 60 and -40 and the back button at -140, while a VIP player gets 160 and 60 and the
			// back button at -40.
			buttons.add( new MenuButton( gameM.arialBig, gameM.arial, multiplier, npRedButton, -460*multiplier/2, yPos, null, 460, 70, "POKRENI SVOJU PRIVATNU PARTIJU", "za 50 zlatnih tokena", new ClickHandler() {
				public void click( String id ) {
					pokreni(true);
				}
			} ));
			yPos -= 2*50*multiplier;
		}
		
		// Dugme za pokretanje nove privatne partije (srebrno)
		buttons.add( new MenuButton( gameM.arialBig, gameM.arial, multiplier, npRedButton, -460*multiplier/2, yPos, null, 460, 70, "POKRENI SVOJU PRIVATNU PARTIJU", "za "+(vip?50:160)+" srebrnih tokena", new ClickHandler() {
			public void click( String id ) {
				pokreni(false);
			}
		} ));
		yPos -= 2*50*multiplier;
		
		// Dugme za prikljucivanje privatnoj partiji
		MenuButton joinButton;
		buttons.add( joinButton = new MenuButton( gameM.arialBig, gameM.arial, multiplier, npRedButton, -460*multiplier/2, yPos, null, 460, 70, "PRIKLJUČI SE PARTIJI DRUGOG IGRAČA", "besplatno, ali moraš znati lozinku", new ClickHandler() {
			public void click( String id ) {
				priključiSe();
			}
		} ));
		yPos -= 2*50*multiplier;
	
		// Dugme za nazad
		buttons.add( new MenuButton( gameM.arialBig, multiplier, npGreenButton, -400*multiplier/2, yPos, 400, 70, "NAZAD NA GLAVNI MENI", new ClickHandler() {
			public void click( String id ) {
				glavniMeni();
			}
		} ));

	}
	
	/**
	 * Pristupamo serveru da napravimo novu privatnu partiju
	 */
	private void pokreni( boolean zlatni ) {
		System.out.println("pokreni()");
		
		// Shown with false while the request is pending, whereas every error path below passes
		// true.
		prikaziPoruku("Učitavam podatke sa servera...", false);
	
		// Prosledimo http parametre u sadrzaju POST zahteva
		Map<String, String> parameters = new HashMap<String, String>();
		// The server receives tokeni=zlatni for the gold button and tokeni=srebrni for the silver
		// one, form-encoded in the POST body.
		parameters.put("tokeni", zlatni ? "zlatni" : "srebrni");
		final String paramString = HttpParametersUtils.convertHttpParameters(parameters);

		Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.POST);
		httpRequest.setUrl( gameM.resolverM.getHost()+"/privatnaKreiraj/"+gameM.sessid+"/"+gameM.hash );
		httpRequest.setContent(paramString);
		// The extra header is added only when gameM.httpsFailed is set.
		if (gameM.httpsFailed) httpRequest.setHeader("stari-igrac","evoga");
		Gdx.net.sendHttpRequest (httpRequest, new SafeResponseListener() {
			public void onResponse (int statusCode, String response) {
				if (statusCode != 200) {
					prikaziPoruku("GRESKA 71: "+response, true);
					return;
				}
				try {
					JSONObject json = new JSONObject( response );

					// getString throws JSONException when "action" is missing, which lands in the
					// GRESKA 72 branch.
					String action = json.getString("action");
					
					// Cleared before dispatching, so an action that is neither "play" nor
					// "kupitoken" only ends loading and does nothing else.
					ucitavanje = false;
					if (action.equals("play")) kreiranaPartija( json.getInt("node"), json.getInt("partija"), json.getString("lozinka") );
					else if (action.equals("kupitoken")) gameM.kupiTokene(json.getString("poruka"), json.getInt("potrebno"),json.getInt("ima"));

				} catch ( JSONException e ) {
					prikaziPoruku("GRESKA 72: "+e.getMessage(), true);
				}
			}
			public void onFail( Throwable t ) {
				prikaziPoruku("GRESKA 73: "+t.toString(), true);
			}
			public void onCancel () {
				prikaziPoruku("GRESKA 74: Otkazano", true);
			}
		} );
	
	}
	
	/**
	 * Pozvano kada se uspesno napravi partija
	 * 
	 * @param nod
	 * @param partija
	 * @param lozinka
	 */
	protected void kreiranaPartija( int nod, int partija, String lozinka ) {
		// The listener carries nod and partija so the prompt can tie the password it offers to
		// this newly created game.
		BaseScreenTextInputListener tIL = new BaseScreenTextInputListener(PrivatnaScreen.this);
		tIL.nod = nod;
		tIL.partija = partija;
		// The prompt is pre-filled with the server-issued password.
		Gdx.input.getTextInput(tIL,"Partija kreirana. Pošalji lozinku?",lozinka,"lozinka" );
	}

	private void priključiSe() {
		// Unlike kreiranaPartija, nod and partija are left unset and the prompt starts empty.
		BaseScreenTextInputListener tIL = new BaseScreenTextInputListener(PrivatnaScreen.this);
		Gdx.input.getTextInput(tIL,"Unesi lozinku","","lozinka" );
	}
		
	/**
	 * Pozvano sa BaseScreenTextInputListener, ocekuju da je korisnik uneo lozinku
	 * Zovemo privatnaUdji
	 */
	public void unetText( String lozinka ) {
		prikaziPoruku("Proveravam lozinku na serveru...",false);
	
		// Prosledimo http parametre u sadrzaju POST zahteva
		Map<String, String> parameters = new HashMap<String, String>();
		// The password is sent as typed, form-encoded in the POST body.
		parameters.put("lozinka", lozinka);
		final String paramString = HttpParametersUtils.convertHttpParameters(parameters);

		Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.POST);
		httpRequest.setUrl( gameM.resolverM.getHost()+"/privatnaUdji/"+gameM.sessid+"/"+gameM.hash );
		httpRequest.setContent(paramString);
		if (gameM.httpsFailed) httpRequest.setHeader("stari-igrac","evoga");
		Gdx.net.sendHttpRequest (httpRequest, new SafeResponseListener() {
			public void onResponse (int statusCode, String response) {
				if (statusCode != 200) {
					prikaziPoruku("GRESKA 25: "+response, true);
					return;
				}
				try {
					JSONObject json = new JSONObject( response );

					// Prikazuje partiju
					gameM.prikaziPartiju( json.getInt("node"), json.getInt("partija"));
					
					// Set only after prikaziPartiju returns; if "node" or "partija" is missing,
					// getInt throws first and ucitavanje keeps its value.
					ucitavanje = false;
				} catch ( JSONException e ) {
					prikaziPoruku("GRESKA 26: "+e.getMessage(), true);
				}
			}
			public void onFail( Throwable t ) {
				prikaziPoruku("GRESKA 27: "+t.toString(), true);
			}
			public void onCancel () {
				prikaziPoruku("GRESKA: Otkazano", true);
			}
		} );

	}


	/** 
	 * Crta ekran, pa naslov preko njega
	 * 
	 * @param delta vreme proteklo od prethodnog prikaza (za animacije)
	 */
	public void drawStuff( float delta ) {
		// Base screen first, so the title ends up drawn on top of the buttons.
		super.drawStuff(delta);
		bfcNaslov.draw(batch);
	}
	
}
