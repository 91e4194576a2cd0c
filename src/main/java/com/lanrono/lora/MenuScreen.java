/*
 * Builds the main menu: a column of buttons at positive x, a mirrored column at negative x, a
 * player info panel and a "Loremeister" progress panel. The constructor places the buttons
 * top-down by stepping a running py below each one. obradiPodatke later fills and sizes the panels
 * from the JSON fetched at dajURL, and drawStuff shows them only while ucitavanje is false. The
 * play button sends a GET to /igraj, whose "novaigra" answer hands off to novaPartija on a host
 * the server names. zapocetePartije, taken from the "nastavi" field, decides where the rules
 * button leads.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuScreen extends BaseScreen {

	
	/**
	 * Unscaled width: positions multiply it by multiplier, while MenuButton receives it raw, e.g.
	 * the token button gets buttonWidth-180 = 120.
	 */
	private float buttonWidth;
	/**
	 * Bottom y of the play button's bounds, recorded in the constructor; obradiPodatke builds the
	 * Loremeister panel upward from this edge.
	 */
	private float dnoIgrajButtona;
	/**
	 * Active game count from the last "nastavi" value; 0 makes the rules button open the rules
	 * page, and any other value opens the game list instead.
	 */
	private int zapocetePartije;

	private MenuButton buttonProfile;
	private MenuButton buttonZapocete;
	private MenuButton buttonKupiTok;
	
	private BitmapFontCache bfcTokeniZlatni;
	private BitmapFontCache bfcTokeniSrebrni;
	
	private BitmapFontCache bfcTitula;
	/**
	 * Created empty in createLMsection, given text and positions in obradiPodatke, drawn by
	 * drawLMsection.
	 */
	private BitmapFontCache bfcPostaniLM, bfcSledeceZvanje, bfcTvojiPehari, bfcSledeceZvanjeTitle, bfcTekuciMesec, bfcTekuciMesecPoena;
	/**
	 * ColoredText lets a single row mix colours, here a white count followed by a grey unit.
	 */
	private ColoredText ctTvojiPehari, ctTekuciMesecPehara;
	
	private BitmapFontCache bfcIme;
	
	protected Sprite sBackground;
	protected Sprite sBackground2;
	

	public MenuScreen(LoraGame game) {
		super(game);

		buttonWidth = 300;
		dnoIgrajButtona = 0;
		zapocetePartije = 0;
		
		buttonProfile = null;
		buttonZapocete = null;
		buttonKupiTok = null;
		
		bfcTokeniZlatni = new BitmapFontCache(gameM.arial);
		bfcTokeniSrebrni = new BitmapFontCache(gameM.arial);
		
		bfcTokeniZlatni.setColor(gameM.gold);
		bfcTokeniSrebrni.setColor(Color.LIGHT_GRAY);
		
		bfcIme = new BitmapFontCache(gameM.arialBig);
		
		bfcTitula = new BitmapFontCache(gameM.arial);
		bfcTokeniZlatni = new BitmapFontCache(gameM.arial);
		bfcTokeniSrebrni = new BitmapFontCache(gameM.arial);
		
		bfcTokeniZlatni.setColor(gameM.gold);
		bfcTokeniSrebrni.setColor(Color.LIGHT_GRAY);
		
		// Places the logo on the negative-x side, at x = -330*multiplier and y = 145*multiplier.
		sLogo.setPosition((int)(-(buttonWidth+30)*multiplier), (int)(145*multiplier));
		
			
		sBackground = game.atlasCommon.createSprite("darkpixel");
		
		//drugi panel
		createLMsection();
		
		float px, py;
		
		py = 20*multiplier;
		px = 30*multiplier;
		
		// Top y for the profile button: 207*multiplier is the info panel's top, as in
		// obradiPodatke, less the name line, two arial lines and a 10*multiplier gap, so the
		// button sits under the name, title and token rows.
		float ipy = 207*multiplier - gameM.arialBig.getLineHeight() - gameM.arial.getLineHeight()*2 - 10*multiplier;
		
		buttonProfile = new MenuButton(gameM.arial, multiplier, npGreenButton, px + 10*multiplier, ipy, 150, 36, "Tvoj profil", new ClickHandler () { 
			public void click(String type) {
				clickProfil();
			}
		});
		buttons.add(buttonProfile);
		
		Rectangle brec = buttonProfile.getBounds();
		
		// Its y is the profile bounds' top edge, which lines both buttons up, since the y argument
		// marks a button's top while py steps down by each height; the 10*multiplier gap separates
		// them horizontally.
		buttonKupiTok = new MenuButton(gameM.arial, multiplier, npGreenButton, brec.x + brec.width + 10*multiplier, brec.y + brec.height, buttonWidth-180, 36, "Kupi tokene", new ClickHandler () { 
			public void click(String type) {
				clickKupiTokene();
			}
		});
		// Hidden until obradiPodatke checks the player's auto_token and odigrano_partija values.
		buttonKupiTok.visible = false;
		buttons.add(buttonKupiTok);

		px = 30*multiplier;
		// py still holds 20*multiplier here, so the play button starts 30*multiplier below the
		// profile button.
		py = ipy - brec.height - 10*multiplier - py;
		
		MenuButton igrajb = new MenuButton(gameM.arialBig, gameM.arial, multiplier, npRedButton, px, py, py + 70, buttonWidth, 70, "IGRAJ PARTIJU", "40 tokena", new ClickHandler () { 
			public void click(String type) {
				clickIgraj();
			}
		});
				
		// Kept for obradiPodatke, which anchors the Loremeister panel's bottom here.
		dnoIgrajButtona = igrajb.getBounds().y;	
		
		MenuButton b;

		// Each button moves py down by its own height plus a 20*multiplier gap.
		py -= igrajb.getBounds().height + (20*multiplier);
		
		// desna kolona pocinje u visini dugmeta Liga Sampiona
		float pyDesno = py;
		
		buttons.add(igrajb);

		b = new MenuButton(gameM.arialBig, multiplier, npGreenButton, px, py, buttonWidth, 50, "LIGA ŠAMPIONA", new ClickHandler () { 
			public void click(String type) {
				clickLigaSampiona();
			}
		});
		
		py -= b.getBounds().height + (20*multiplier);
		
		buttons.add(b);

		buttonZapocete = new MenuButton(gameM.arialBig, multiplier, npGreenButton, px, py, buttonWidth, 50, "Pravila, poeni, tokeni, pehari", new ClickHandler () { 
			public void click(String type) {
				clickZapocetePartije();
			}
		});
		
		py -= buttonZapocete.getBounds().height + (20*multiplier);
		
		buttons.add(buttonZapocete);

		b = new MenuButton(gameM.arialBig, multiplier, npGreenButton, px, py, buttonWidth, 50, "KONTAKT", new ClickHandler () { 
			public void click(String type) {
				gameM.prikaziKontaktEkran();
			}
		});
		
		buttons.add(b);
		
		//-----------------
		
		py = pyDesno;
		
		// Mirror column: x = -30*multiplier - scaled width, so it ends 30*multiplier short of the
		// origin on the negative side.
		b = new MenuButton(gameM.arialBig, multiplier, npGreenButton, -px - buttonWidth*multiplier, py, buttonWidth, 50, "PRIVATNE PARTIJE", new ClickHandler () { 
			public void click(String type) {
				clickPrivatnePartije();
			}
		});
		
		py -= b.getBounds().height + (20*multiplier);
		
		buttons.add(b);

		b = new MenuButton(gameM.arialBig, multiplier, npGreenButton, -px - buttonWidth*multiplier, py, buttonWidth, 50, "PRIVATNE LIGE", new ClickHandler () { 
			public void click(String type) {
				clickPrivatneLige();
			}
		});
		
		py -= b.getBounds().height + (20*multiplier);
		
		buttons.add(b);
		
		b = new MenuButton(gameM.arialBig, multiplier, npGreenButton, -px - buttonWidth*multiplier, py, buttonWidth, 50, "RANG LISTE", new ClickHandler () { 
			public void click(String type) {
				clickRangListe();
			}
		});
		
		py -= b.getBounds().height + (20*multiplier);
		
		buttons.add(b);

 	}

	/**
	 * The background goes first so the texts land on top of it; until obradiPodatke has run, the
	 * caches hold no text.
	 */
	void drawLMsection() {
		
		sBackground2.draw(batch);
		
		bfcPostaniLM.draw(batch);
		bfcSledeceZvanjeTitle.draw(batch);
		bfcSledeceZvanje.draw(batch);
		bfcTvojiPehari.draw(batch);
		
		ctTvojiPehari.draw(batch);
		
		bfcTekuciMesec.draw(batch);
		bfcTekuciMesecPoena.draw(batch);
		
		ctTekuciMesecPehara.draw(batch);
		
	}


	void createLMsection() {
		
		sBackground2 = gameM.atlasCommon.createSprite("darkpixel");
		
		bfcPostaniLM = new BitmapFontCache(gameM.arialBig);
		
		bfcSledeceZvanjeTitle = new BitmapFontCache(gameM.arial);
		bfcSledeceZvanjeTitle.setColor(Color.GOLD);
		
		bfcSledeceZvanje = new BitmapFontCache(gameM.arial);
		bfcTvojiPehari = new BitmapFontCache(gameM.arial);
		bfcTvojiPehari.setColor(Color.GOLD);
		
		ctTvojiPehari = new ColoredText(gameM.arial);
		
		bfcTekuciMesec = new BitmapFontCache(gameM.arial);
		bfcTekuciMesec.setColor(Color.GOLD);
		
		bfcTekuciMesecPoena = new BitmapFontCache(gameM.arial);
		bfcTekuciMesecPoena.setColor(Color.LIGHT_GRAY);
		
		ctTekuciMesecPehara = new ColoredText(gameM.arial);

	}
	
	
	protected void clickOdjaviSe() {
		gameM.prefs.putString("kod", "0");
		gameM.prefs.flush();

		gameM.resolverM.facebookDisconnect();

		Gdx.app.exit();
	}
	
	/**
	 * Empty message and zero counts, unlike the server-driven call in clickIgraj, which passes the
	 * message and the required and owned counts.
	 */
	protected void clickKupiTokene() {
		gameM.kupiTokene("", 0, 0);
	}
	
	protected void clickZapocetePartije() {
		// Reads the count from the latest obradiPodatke, so before any data arrives it opens the
		// rules page.
		if ( zapocetePartije == 0 )
			gameM.otvoriBrowser("/pravila/0/0");
		else
			gameM.prikaziPartije();
	}
	
	protected void clickRangListe() {
		gameM.rangListaMeni();
	}
	
	protected void clickLigaSampiona() {
		// igraLS gates entry; otherwise the requirement message is shown with the same true flag
		// the error messages use.
		if (! gameM.igraLS() ) {
			prikaziPoruku("Za igranje Lige Šampiona moraš imati titulu KRALJ ili ŠAMPION\n(osvoji 1000 poena u jednom kalendarskom mesecu)", true);
		}
		else {
			gameM.ligaSampiona();
		}
	}
	
	protected void clickPrivatneLige() {
		gameM.privatneLigeMeni();
	}


	public void clickProfil() {
		gameM.profilIgraca();
	}

	public void clickPrivatnePartije() {
		gameM.privatnaPartijaMeni();		
	}


	public void clickIgraj() {
		// Loading messages pass false, while every error message below passes true.
		prikaziPoruku("Učitavam podatke sa servera...", false);
		
        
		Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
		httpRequest.setUrl(gameM.resolverM.getHost() + "/igraj/" + gameM.sessid + "/" + gameM.hash);

		// Once gameM.httpsFailed is set, every request here and in novaPartija carries the
		// stari-igrac header.
		if ( gameM.httpsFailed ) {
			httpRequest.setHeader("stari-igrac", "evoga");
		}

		Gdx.net.sendHttpRequest(httpRequest, new SafeResponseListener() {
			public void onResponse (int code, String response) {
				// A non-200 status shows the raw body as error 66.
				if ( code != 200 ) {
					prikaziPoruku("GRESKA 66: " + response, true);
				}
				else {
					try {
						JSONObject jso = new JSONObject(response);
						// A missing "action" throws JSONException, which is reported as error 67.
						String action = jso.getString("action");
						
						// The loading flags are cleared for any parsed action, including one that
						// matches none of the branches below.
						ucitavanje = false;
						ucitavanjeGreskaCnt = 0;
							
						if ( action.equals("play") ) {
							gameM.prikaziPartiju(jso.getInt("node"), jso.getInt("partija"));
						}
						else if ( action.equals("novaigra") ) {
							// "novaigra" names the host on which a new game is started.
							novaPartija(jso.getString("host"));
						}
						else if ( action.equals("kupitoken") ) {
							gameM.kupiTokene(jso.getString("poruka"), jso.getInt("potrebno"), jso.getInt("ima"));
						}						
					} catch(JSONException e) {
						prikaziPoruku("GRESKA 67: " + e.getMessage(), true);
					}
				}
			}
			public void onFail(Throwable e) {
				prikaziPoruku("GRESKA 68: " + e.toString(), true);
			}
			public void onCancel() {
				prikaziPoruku("GRESKA 69: Otkazano", true);
			}

		});		
   
	}
	
	/**
	 * Works like clickIgraj but prefixes the server-given host with getProtocol() instead of using
	 * getHost(); the flags are reset only on "play", and a further "novaigra" calls this method
	 * again with the next host.
	 */
	private void novaPartija(final String host) {
		System.out.println("novaPartija() host = " + host);
		
		prikaziPoruku("Nova partija...", false);
		
        
		Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
		httpRequest.setUrl(gameM.resolverM.getProtocol() + host + "/novaigra/" + gameM.sessid + "/" + gameM.hash);

		if ( gameM.httpsFailed ) {
			httpRequest.setHeader("stari-igrac", "evoga");
		}

		Gdx.net.sendHttpRequest(httpRequest, new SafeResponseListener() {
			public void onResponse (int code, String response) {
				System.out.println("novaPartija response = " + response);
				if ( code != 200 ) {
					prikaziPoruku("GRESKA 62: " + response, true);
				}
				else {
					try {
						JSONObject jso = new JSONObject(response);
						String action = jso.getString("action");
							
						if ( action.equals("play") ) {
							ucitavanjeGreskaCnt = 0;
							ucitavanje = false;	
							gameM.prikaziPartiju(jso.getInt("node"), jso.getInt("partija"));
						}
						else if ( action.equals("novaigra") ) {
							novaPartija(jso.getString("host"));
						}
												
					} catch(JSONException e) {
						prikaziPoruku("GRESKA 63: " + e.getMessage(), true);
					}
				}
			}
			public void onFail(Throwable e) {
				prikaziPoruku("GRESKA 64: " + e.toString(), true);
			}
			public void onCancel() {
				prikaziPoruku("GRESKA 65: Otkazano", true);
			}

		});		
   
	}

	@Override
	public void handleControls() {
		//back dugme
		if (Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.Q))   {
			Gdx.app.exit();
		}
		else {
			super.handleControls();
		}
	}
	
	@Override
	public void drawStuff(float delta) {
		
		sLogo.draw(batch);
		
		// The logo is always drawn, but the panels only once loading is done; super.drawStuff runs
		// last, so anything it draws lands over the panels.
		if ( ! ucitavanje ) {
			sBackground.draw(batch);
			
			bfcIme.draw(batch);
			bfcTitula.draw(batch);

			bfcTokeniZlatni.draw(batch);
			bfcTokeniSrebrni.draw(batch);
			
			drawLMsection();
		}	

		super.drawStuff(delta);
	}	
		
	@Override
	public void obradiPodatke(JSONObject jso) throws JSONException {
		
		gameM.jsonIgrac = jso.getJSONObject("igrac");
		
		// Takes the server's sfx only while the local value is still -1, so a value already set is
		// kept.
		if ( gameM.sfx == -1 )
			gameM.sfx = gameM.jsonIgrac.getInt("sfx");
		
		// Example: auto_token 20 with 51 games played shows the button, while 50 games or
		// auto_token 30 hides it.
		buttonKupiTok.visible = gameM.jsonIgrac.getInt("auto_token") < 30 && gameM.jsonIgrac.getInt("odigrano_partija") > 50;
	
		//izracunaj duzinu velikog box-a
		
		float px = 10*multiplier;
		float px2 = 30*multiplier;
		float py = 207*multiplier;
		// Panel height: two arial lines, one big line, the profile button's height and
		// 10*multiplier padding at top and bottom.
		float ipy = gameM.arial.getLineHeight()*2 + gameM.arialBig.getLineHeight()*1 + buttonProfile.getBounds().height + px*2;
		
		sBackground.setScale(buttonWidth*multiplier, ipy);
		// Sprite scales about its origin, which defaults to its centre, so subtracting half the
		// scaled height puts the box's top at py when the atlas region is one pixel.
		sBackground.setPosition(px2 + buttonWidth*multiplier /2, py - (ipy)/2);

		bfcIme.setText(gameM.jsonIgrac.getString("ime"), px2 + px, py - px);
		
		float ty = py - px - gameM.arialBig.getLineHeight();
		
		int idx = gameM.jsonIgrac.getInt("titula");
		String titulaStr = gameM.titule[idx].naziv;
		
		// Below 7, progress toward titule[idx+1].poena is added, e.g. 300 monthly points plus 50
		// carried over against 500 gives "naziv: 350/500 poena"; from 7 up only the name shows.
		if ( idx < 7 ) {
			int poena = gameM.jsonIgrac.getInt("poena_mesec");
			
			int poenaMax = gameM.titule[idx+1].poena;
			
			titulaStr += ": " + String.format("%d/%d", (poena + gameM.jsonIgrac.getInt("poena_preneto")), poenaMax) + " poena";
			
			bfcTitula.setText(titulaStr, px2 + px, ty);
		}
		else {
			bfcTitula.setText(titulaStr, px2 + px, ty);			
		}
		
		ty -= gameM.arial.getLineHeight();

		String tokeniStrZ = String.format("%d zlatnih, ", gameM.jsonIgrac.getInt("tokena"));
		String tokeniStrS = String.format("%d srebrnih tokena", gameM.jsonIgrac.getInt("tokenas"));
				
		GlyphLayout layout = new GlyphLayout();
		// The measured width of the gold text lets the silver text start 5*multiplier after it on
		// the same line.
		layout.setText(gameM.arial, tokeniStrZ);

		bfcTokeniZlatni.setText(tokeniStrZ, px2 + px, ty);
		bfcTokeniSrebrni.setText(tokeniStrS, px2 + px + 5 *multiplier + layout.width, ty);
		
		zapocetePartije = jso.getInt("nastavi");
		
		String str = "";
		
		if ( zapocetePartije == 0 )
			str = "Pravila, poeni, tokeni, pehari";
		else {
			// Serbian plural forms: 1, 21 and 101 give "aktivna partija"; 2–4, 22–24 and 102 give
			// "aktivne partije"; 5–20, 25 and 111–114 give "aktivnih partija".
			if ( zapocetePartije%10 == 1 && zapocetePartije%100 != 11) 
				str = (zapocetePartije + " aktivna partija");
			else if ( zapocetePartije%10 != 0 && zapocetePartije%10 <= 4 && (zapocetePartije%100 <= 10 || zapocetePartije%100 >= 20) )
				str = (zapocetePartije + " aktivne partije" );
			else
				str = (zapocetePartije + " aktivnih partija" );
		}
			
		buttonZapocete.setLabel(str);

		// The node list is replaced each time rather than appended to.
		gameM.nodes.clear();
		JSONArray hostovi = jso.getJSONArray("hostovi");
			
		for( int k=0; k<hostovi.length(); ++k ) {
			gameM.nodes.add(hostovi.getString(k));
		}
		
        gameM.ucitajCene(jso.getJSONObject("cenesms"));
        gameM.gameScreen.setup(gameM.jsonIgrac.getInt("odabrane_karte"));
		
		String uredjaj = jso.getString("device");
		
		// An empty device keeps the stored value; dajURL reads it back.
		if ( uredjaj.length() > 0 ) {
			gameM.prefs.putString("uredjaj", uredjaj);
			gameM.prefs.flush();
		}
		
		JSONArray odgovori = jso.getJSONArray("odgovori");
		
		// postaviOdgovore is skipped for an empty array.
		if ( odgovori.length() > 0 ) {
			gameM.postaviOdgovore(odgovori);
		}
		
		//LOREMEISTER section
		px2 = -multiplier*(buttonWidth + 30);
		float sbh;
		
		// Room for the heading in the big font, four arial rows and 10*multiplier padding top and
		// bottom.
		sbh = gameM.arial.getLineHeight()*4 + gameM.arialBig.getLineHeight()*1 + px*2;
		
		py = dnoIgrajButtona + sbh;
		sBackground2.setScale(buttonWidth*multiplier, sbh);
		sBackground2.setPosition(px2 + buttonWidth*multiplier/2, py - sbh/2);

		py -= px;
		
		GlyphLayout layout2 = new GlyphLayout();
		// The label width sets a shared value column, so every row's value starts at the same x,
		// 5*multiplier past the label.
		layout2.setText(gameM.arial, "Sledeće zvanje:");

		bfcPostaniLM.setText("Postani Loremeister", px2 + px, py);
		
		py -= gameM.arialBig.getLineHeight();
		
		bfcSledeceZvanjeTitle.setText("Sledeće zvanje:", px2 + px, py);
		// lmNext is appended directly after "Loremeister" with no separator.
		bfcSledeceZvanje.setText("Loremeister" + jso.getString("lmNext"), px2 + px + 5 *multiplier + layout2.width, py);
		
		py -= gameM.arial.getLineHeight();
		
		int pLM = jso.getInt("lmPehara");
		int pNP = jso.getInt("lmNextPeh");
		bfcTvojiPehari.setText("Tvoji pehari:", px2 + px, py);
		
		ctTvojiPehari.clear();
		ctTvojiPehari.addWhite(pLM + " / " + pNP);
		ctTvojiPehari.add(" pehara", Color.LIGHT_GRAY);
		ctTvojiPehari.setPosition(px2 + px + 5*multiplier + layout2.width, py, 400*multiplier, Align.left);
		
		py -= gameM.arial.getLineHeight();
		
		int pTM = jso.getInt("lmMesec");
		// The monthly cup count is shown against a fixed 300, with a gold " MAX" once it is
		// reached.
		int pMax = 300;
		bfcTekuciMesec.setText("Tekući mesec:", px2 + px, py);
		
		ctTekuciMesecPehara.clear();
		ctTekuciMesecPehara.addWhite(pTM + " / " + pMax);
		ctTekuciMesecPehara.add(" pehara", Color.LIGHT_GRAY);
		
		if ( pTM >= pMax )
			ctTekuciMesecPehara.add(" MAX", Color.GOLD);
		
		ctTekuciMesecPehara.setPosition(px2 + px + 5*multiplier + layout2.width, py, 400*multiplier, Align.left);

		int poena = gameM.jsonIgrac.getInt("poena_mesec");
		// Despite its name, poenaMax is the clamped point count: 1500 points shows "1200 / 1200
		// poena", and 800 shows "800 / 1200 poena".
		int poenaMax = poena > 1200 ? 1200 : poena;
		
		py -= gameM.arial.getLineHeight();
		
		bfcTekuciMesecPoena.setText(poenaMax + " / 1200 poena", px2 + px + 5*multiplier + layout2.width, py);

	}

	@Override
	public String dajURL() {
		
		// Both a missing and an empty stored device become "0", so the URL path segment is never
		// empty.
		String device = gameM.prefs.getString("uredjaj", "0");
		
		if ( device.length() == 0 )
			device = "0";
		
		return gameM.resolverM.getHost() + "/json/userdata6/" + device + "/" + gameM.sessid + "/" + gameM.hash;
	}
}
