/*
 * Lists the player's private leagues, loaded from the URL returned by dajURL. obradiPodatke
 * rebuilds everything from the JSON "data" array, creating one TableWidget and one "UĐI" button
 * per league. Because buttons is cleared first and league buttons are added before the paging and
 * menu buttons, buttons index i matches twLige index i, which next and prev rely on when showing
 * six leagues per page. With no leagues, drawStuff shows a description and a website button whose
 * link uses the sessid and hash from the server response.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meni koji prikazuje privatne lige igraca
 */
public class PrivatneLigeScreen extends BaseScreen {

	/**
	 * Created on the first otvoriLigu call and reused afterwards, with only its liga field
	 * changed.
	 */
	private PrivatnaLigaScreen ligaScreen = null;
	
	/**
	 * naslovy is the title's baseline y; offset is the index of the first league on the current
	 * page and only moves in steps of 6.
	 */
	private int naslovy=0, offset=0;
	int shortcutSessid = 0;
	String shortcutHash = new String();
	
	/**
	 * Div widgeti koji predstavljaju prikazane lige
	 */
	private Array<TableWidget> twLige = new Array<TableWidget>(1);
	
	/**
	 * Naslov ekrana
	 */
	private BitmapFontCache bfcNaslov = new BitmapFontCache( gameM.arialBig ),
	/**
	 * Opis privatnih liga kada igrac nema nijednu
	 */
		bfcOpis;
	private GlyphLayout bfcNaslovLayout = new GlyphLayout();
	MenuButton btnWebsite;
	
	/**
	 * Konstruktor ekrana privatnih liga
	 */
	public PrivatneLigeScreen( LoraGame game ) {
		super(game);
		
		bfcNaslovLayout.setText( gameM.arialBig, "PRIVATNE LIGE" );
		// Centres the title text in a 50-unit band under y=230; with a glyph height of 30 and
		// multiplier 1, that gives 230-(50-30)/2 = 220.
		naslovy = (int)(multiplier*(230-(50-bfcNaslovLayout.height)/2));
		bfcNaslov.setText( "PRIVATNE LIGE", (int)(multiplier*-365), naslovy );

		bfcOpis = new BitmapFontCache( gameM.arial );
		GlyphLayout gl = new GlyphLayout();
		gl.setText(gameM.arial, "Privatne lige organizuju igrači između sebe.\n\nIgrač koji napravi ligu određuje pravila i deli nagrade.\n\nUkoliko želiš da napraviš ligu za sebe i svoje prijatelje, otvori Loru u browseru:", Color.WHITE, screenW*.8f, Align.left, false);
		
		bfcOpis.setText( "Privatne lige organizuju igrači između sebe.\n\nIgrač koji napravi ligu određuje pravila i deli nagrade.\n\nUkoliko želiš da napraviš ligu za sebe i svoje prijatelje, otvori Loru u browseru:", -gl.width/2, gl.height, screenW*.8f, Align.left, false);
		
		// Positioned at the left edge of the centred description so the two line up.
		btnWebsite = new MenuButton( gameM.arialBig, multiplier, npGreenButton, -gl.width/2, -30*multiplier, 270, 60, "Otvori web sajt", new ClickHandler() {
			public void click( String id ) {
				gameM.otvoriBrowser("/lige/"+shortcutSessid+"/"+shortcutHash);
			}
		} );
		
	}
	

	/** 
	 * Kada nema liga, dugme za web sajt prima klik pre ostalih
	 */
	@Override
	public void onScreenTouched() {
		// btnWebsite is not in buttons, so it is checked here only when there are no leagues; a
		// click it consumes stops the base handling.
		if (twLige.isEmpty()&&btnWebsite.checkClick(touchPos.x,touchPos.y)) return;
		super.onScreenTouched();
	}


	/**
	 * Prikaz narednih 6 liga
	 */
	public void next() {
		// Advances only if a later league exists: with 13 leagues the offset goes 0→6→12, then
		// stops because 18 is not less than 13.
		if (offset+6<twLige.size) {
			for (int i = offset;i<offset+6&&i<twLige.size;i++) 
				buttons.get(i).visible = false;
			offset+=6;
			for (int i = offset;i<offset+6&&i<twLige.size;i++) 
				buttons.get(i).visible = true;
			updateTitle();
		}
	}

	/** 
	 * Prikaz prethodnih 6 liga
	 */
	public void prev() {
		// Going back stops at offset 0; hiding the old page before showing the new one keeps
		// exactly one page of league buttons visible.
		if (offset>0) {
			for (int i = offset;i<offset+6&&i<twLige.size;i++) 
				buttons.get(i).visible = false;
			offset-=6;
			for (int i = offset;i<offset+6&&i<twLige.size;i++) 
				buttons.get(i).visible = true;
			updateTitle();
		}
	}	


	@Override
	public String dajURL() {
		return gameM.resolverM.getHost()+"/lige/"+gameM.sessid+"/"+gameM.hash;
	}
	
	/** 
	 * Crta naslov, pa opis ili trenutnu stranu liga
	 * 
	 * @param delta vreme proteklo od prethodnog prikaza (za animacije)
	 */
	@Override
	public void drawStuff( float delta ) {
		bfcNaslov.draw(batch);
		// While loading, only the title and the base screen are drawn.
		if (ucitavanje) {
			super.drawStuff(delta);
			return;
		}
		if (twLige.isEmpty()) {
			bfcOpis.draw(batch);
			btnWebsite.draw(batch);
		} else {
			for (int i = offset;i<twLige.size&&i<offset+6;i++) 
				twLige.get(i).draw(batch);
		}
		super.drawStuff(delta);
	}
	
	public void updateTitle() {
		// With six or fewer leagues there is a single page, so no range is shown. Otherwise the
		// range is clamped, for example offset 12 of 13 gives "13-13 od 13". The layout is
		// measured again so obradiPodatke can place the paging buttons after the title's current
		// width.
		if (twLige.size<7) {
			bfcNaslov.setText( "PRIVATNE LIGE", (int)(multiplier*-365), naslovy );
			bfcNaslovLayout.setText(gameM.arialBig, "PRIVATNE LIGE");
		} else {
			int offset2 = (offset+6>twLige.size)?(twLige.size):offset+6;
		
			String s = String.format("PRIVATNE LIGE: %d-%d od %d", offset+1,offset2,twLige.size );
			bfcNaslovLayout.setText(gameM.arialBig,  s);
			bfcNaslov.setText( s, (int)(multiplier*-365), naslovy );
		}
	}
	
	/**
	 * Parses the server date with one pattern and formats it with the other; on a ParseException
	 * it prints the stack trace and returns "-".
	 */
	private String fmtDate( String stariDatum ) {
		SimpleDateFormat DBDateFormat = new SimpleDateFormat("yyyy-mm-dd");
		Date datum;
		SimpleDateFormat UserDateFormat = new SimpleDateFormat("dd.mm.yyyy");
		try {
			datum = DBDateFormat.parse(stariDatum);
		} catch (ParseException e) {
			e.printStackTrace();
			return "-";
		}
		return UserDateFormat.format(datum);
	}
	
	/**
	 * Pozvano kada ucitavanje podataka o ligama ode dobro
	 * 
	 * @param json podaci o ligama
	 * @throws JSONException ako podaci nisu ispravni
	 */
	@Override
	public void obradiPodatke( JSONObject json ) throws JSONException {
		twLige.clear();
		buttons.clear();
		offset = 0;
		
		JSONArray niz = json.getJSONArray("data");
		
		// Svaka liga dobija svoju tabelu i dugme
		for (int i=0;i<niz.length();i++) {
			JSONObject liga = niz.getJSONObject(i);
			int iid = liga.getInt("id");
			TableWidget tw = new TableWidget(gameM.arial, 8,1,0,(int)(multiplier*5));
			tw.set(0,0,"Broj lige: "+iid,Color.LIGHT_GRAY);
			tw.set(1,0,liga.getString("ime"));
			tw.set(2,0,"Minimum "+liga.getInt("min_partija")+" partija",gameM.gold);
			tw.set(3,0,"od "+fmtDate(liga.getString("pocetak")),gameM.gold);
			tw.set(4,0,"do "+fmtDate(liga.getString("kraj")),gameM.gold);
			tw.set(5,0,"Tvoj učinak:",Color.LIGHT_GRAY);
			tw.set(6,0,liga.getInt("poena")+" poena");
			tw.set(7,0,liga.getInt("partija")+" partija");
			// Leagues fill a 3×2 grid, column i%3 and row i/3%2, so every page reuses the same six
			// slots. For example, i=4 gives column 1 and row 1, so x = (255-365)*m = -110*m and y
			// = (180-215)*m = -35*m.
			int x = (int)(( (i%3)*255 -365) * multiplier),
				y = (int)(( 180-(i/3%2)*215 ) * multiplier);
			tw.setBackground(gameM.atlasCommon.createSprite("darkpixel"), null, null);
			tw.layout(x,y,multiplier*220,multiplier*190);
			twLige.add(tw);
			
			// The button sits at (135, -150) relative to its table, near the table's lower right.
			MenuButton bt = new MenuButton( gameM.arialBig, multiplier, npGreenButton, x+multiplier*135,y-multiplier*150,80,30,"UĐI", new ClickHandler() {
				public void click( String id ) {
					otvoriLigu(id);
				}
			} );
			// Holds the league id; otvoriLigu turns the id it receives into an int with
			// Integer.parseInt.
			bt.customId = ""+iid;
			// Only the first page, indices 0–5, starts visible; next and prev toggle the rest.
			if (i>5) bt.visible = false;
			buttons.add(bt);
		}
		
		// Dugmad za prethodnu i narednu stranu
		updateTitle();
		if (twLige.size>6) {
			// Dugmad za listanje idu desno od naslova
			float xCoord = -345*multiplier+bfcNaslovLayout.width;
			buttons.add( new MenuButton( gameM.arialBig, multiplier, npGreenButton, (int)xCoord,multiplier*220,100,30,"-", new ClickHandler() {
				public void click( String id ) {
					prev();
				}
			} ));
			buttons.add( new MenuButton( gameM.arialBig, multiplier, npGreenButton, (int)(xCoord+105*multiplier),multiplier*220,100,30,"+", new ClickHandler() {
				public void click( String id ) {
					next();
				}
			} ));
		}
			
		// Vratimo se na glavni meni
		buttons.add( new MenuButton( gameM.arialBig, multiplier, npGreenButton, multiplier*200,multiplier*220,165,30,"Glavni meni", new ClickHandler() {
			public void click( String id ) {
				glavniMeni();
			}
		} ));
		
		// These values build the website button's link, separate from the gameM session used by
		// dajURL.
		shortcutSessid = json.optInt("sessid",0);
		// With no values from the server, the link gets sessid 0 and an empty hash.
		shortcutHash = json.optString("hash","");
	}

	public void otvoriLigu( String lid ) {
		// Resets this screen's loading state before handing control to the league screen.
		ucitavanjeGreskaCnt = 0;
		ucitavanje = false;

		if (ligaScreen==null) ligaScreen = new PrivatnaLigaScreen(gameM);
		// A non-numeric id throws NumberFormatException here, before the screen changes.
		ligaScreen.liga = Integer.parseInt(lid);
		gameM.setScreen( ligaScreen );
		ligaScreen.ucitajPodatke();
	}
	
}
