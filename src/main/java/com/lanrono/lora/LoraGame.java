/*
 * Central libGDX Game that owns the shared atlases and fonts, the player's server session and the
 * app's screens, and switches between screens on request. The constructor links the platform
 * ActionResolver back to the game; create() then picks a resolution tier, loads the matching atlas
 * and fonts, shows the splash screen and builds the menu, answers and game screens. Other screens
 * are built the first time they are needed and reused after that. login() posts the credentials to
 * the server, keeps the session id and hash from the reply and opens the main menu. The player
 * helpers read jsonIgrac, so it must be set before they are called.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoraGame extends Game {

	public Preferences prefs;
	public TextureAtlas atlasCommon;
    public TextureAtlas atlas;
    
    public BitmapFont arial, arialBig;

    public SplashScreen splashScreen;
    public MenuScreen menuScreen;
    public GameScreen gameScreen;

    public PartijeScreen partijeScreen = null;
    public KontaktScreen kontaktScreen = null;
    public PrivatnaScreen privatnaScreen = null;
    public KupiTokeneScreen kupiTokeneScreen = null;
    public RangListaMenuScreen rangListaMenuScreen = null;
    public ProfilScreen profilScreen = null;
    public LigaSampionaScreen ligaSampionaScreen = null;
    public BaseScreen prethodniEkran = null;
    public PrivatneLigeScreen privatneLigeScreen = null;
    public OdgovoriScreen odgovoriScreen = null;

    public enum ScreenSize {SIZE800, SIZE1280, SIZE1920};
	/**
	 * Stays SIZE800 until create() picks the tier from the display size.
	 */
	public ScreenSize screenSize = ScreenSize.SIZE800;
	public ActionResolver resolverM;
	
	// Pristup serveru
	public String httpsFBID, httpsToken, httpsFailReason, sessid, hash;
	/**
	 * Set by the first failed login request so that the next failure is reported instead of
	 * retried, and cleared when that report is shown.
	 */
	public boolean httpsFailed = false;
	public boolean jeUlogovanKrozFB = false;
	
	/**
	 * Still null here; the player helpers call getInt on it, so it has to be assigned before they
	 * run.
	 */
	public JSONObject jsonIgrac = null;
    
    /**
     * Entries are listed in ascending order of their second argument, from 0 up to 2000.
     */
    public Titula titule[] = new Titula[] {
    		new Titula("Dunster", 0), new Titula("Kibicer", 10), new Titula("Blefer", 30), new Titula("Šegrt", 100),
    		new Titula("Majstor", 200), new Titula("Velemajstor", 500), new Titula("Kralj", 1000), new Titula("Šampion", 2000)
    };
    
    public Array<String> nodes;
    
    /**
     * Opaque colour with RGB (1, 0.85, 0).
     */
    Color gold = new Color(1f,0.85f,0f,1f);
    
    public int sfx = -1;
    
    // Podaci za kupovinu tokena
    public Array<DrzavaSMS> drzaveSMS;
    
    /**
     * Each key of jo becomes one DrzavaSMS named after that key, and every object in its array
     * becomes one CenaSMS in that entry's cene list.
     */
    public void ucitajCene(JSONObject jo) throws JSONException {
    	// Only the first call fills the list; later calls leave what is loaded, even if jo
    	// differs.
    	if (drzaveSMS.size > 0) return;
    	Iterator keys = jo.keys();
    	while (keys.hasNext()) {
    		DrzavaSMS d = new DrzavaSMS();
    		d.naziv = (String)keys.next();
    		JSONArray ja = jo.getJSONArray(d.naziv);
    		for (int i = 0; i < ja.length(); i++) 
    			d.cene.add(new CenaSMS(ja.getJSONObject(i)));
    		drzaveSMS.add(d);
    	}
    }
    
    /**
     * Runs before create(), so the resolver can reach the game before any screen exists.
     */
    public LoraGame(ActionResolver ar) {
    	super();
    	resolverM = ar;
    	resolverM.setGame(this);

    	// These lists are allocated here rather than in create(), so ucitajCene works no matter
    	// when it is called.
    	nodes = new Array<String>(10);
    	drzaveSMS = new Array<DrzavaSMS>(4);
    }
    
    
    @Override
	public void create()
    {
        Gdx.input.setCatchBackKey(true);
    	prefs = Gdx.app.getPreferences("Lora");
    	atlasCommon = new TextureAtlas("common.atlas");

    	// Ucitaj grafiku
        int fontSmall, fontBig;
        // Both dimensions must reach the tier. For example, a 1920x1000 display fails the 1080
        // height check and gets the 1280 tier with 26 and 32 point fonts.
        if (Gdx.graphics.getWidth() >= 1920 && Gdx.graphics.getHeight() >= 1080) {
        	screenSize = ScreenSize.SIZE1920;
            atlas = new TextureAtlas("1920.atlas");
            fontSmall = 38;
            fontBig = 48;
        } else if (Gdx.graphics.getWidth() >= 1280 && Gdx.graphics.getHeight() >= 720) {
        	screenSize = ScreenSize.SIZE1280;
            atlas = new TextureAtlas("1280.atlas");
            fontSmall = 26;
            fontBig = 32;
        }
        else {
        	screenSize = ScreenSize.SIZE800;
            atlas = new TextureAtlas("800.atlas");
            fontSmall = 16;
            fontBig = 20;
        }

        // Fonts are loaded by size from the data folder, for example data/arial26.fnt and
        // data/arial32.fnt in the 1280 tier.
        arial = new BitmapFont(Gdx.files.internal("data/arial" + fontSmall + ".fnt"), false);
        arialBig = new BitmapFont(Gdx.files.internal("data/arial" + fontBig + ".fnt"), false);

        // The splash screen becomes active before the other screens are constructed, because
        // libGDX's setScreen calls its show() right away.
        setScreen(splashScreen = new SplashScreen(this));
        menuScreen = new MenuScreen(this);
        odgovoriScreen = new OdgovoriScreen(this);
        gameScreen = new GameScreen(this);
	}
	
	@Override
	public void dispose() {
		atlasCommon.dispose();
		atlas.dispose();
		arial.dispose();
		arialBig.dispose();
		// Only the screen that is active at this point is disposed here.
		getScreen().dispose();
	}

	public void glavniMeni() {
        setScreen(menuScreen);
        // Data loading starts after setScreen, so the menu is already showing while it fills.
        menuScreen.ucitajPodatke();
	}
	
	public void privatneLigeMeni() {
		if (privatneLigeScreen == null) privatneLigeScreen = new PrivatneLigeScreen(this);
        setScreen(privatneLigeScreen);
        privatneLigeScreen.ucitajPodatke();
	}

	public void profilIgraca() {
		if (profilScreen == null) profilScreen = new ProfilScreen(this);
		// The profile is filled before setScreen, so the screen's show() already sees the new
		// data.
		profilScreen.postavi();
	    setScreen(profilScreen);
	}

	public void rangListaMeni() {
		if (rangListaMenuScreen == null) rangListaMenuScreen = new RangListaMenuScreen(this);
        setScreen(rangListaMenuScreen);
	}

	public void privatnaPartijaMeni() {
		if (privatnaScreen == null) privatnaScreen = new PrivatnaScreen(this);
        setScreen(privatnaScreen);
	}
	
	public void prikaziPartije() {
		if (partijeScreen == null) partijeScreen = new PartijeScreen(this);
        setScreen(partijeScreen);
        partijeScreen.ucitajPodatke();
	}

	public void prikaziKontaktEkran() {
		if (kontaktScreen == null) kontaktScreen = new KontaktScreen(this);
        setScreen(kontaktScreen);
        kontaktScreen.ucitajPodatke();
	}

	public void postaviOdgovore(JSONArray ja) {
		odgovoriScreen.postavi(ja);
		setScreen(odgovoriScreen);
	}

	public void otvoriBrowser(String url) {
		// The url is appended to the resolver's host, so callers pass a path on that host.
		resolverM.openInBrowser(resolverM.getHost()+url);
	}
	
	public void login(String id, String tok) {
	    splashScreen.prikaziPoruku("Prijava na Lora server...", false);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("fbid", id);
		parameters.put("token", tok);
    	// Kept in fields so that onFail can repeat the same login.
    	httpsFBID = id;
    	httpsToken = 	tok;
		Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.POST);
		httpRequest.setUrl(resolverM.getHost()+"/androidlogin/"+resolverM.getVersion());
		httpRequest.setContent(HttpParametersUtils.convertHttpParameters(parameters));
		Gdx.net.sendHttpRequest(httpRequest, new SafeResponseListener() {
			@Override
			public void onResponse(int statusCode, String content) {
				if (statusCode == 200) {
					// The prefix is 33 characters long, so s starts right after "/meni/". For
					// "…/meni/abc/xyz'", i is 3 and e is 7, which gives sessid "abc" and hash
					// "xyz".
					if (content.startsWith("<script>document.location='/meni/")) {
				    	String s = content.substring(33);
				    	int i = s.indexOf("/");
				    	int e = s.indexOf("'");
				    	if (i == -1 || e == -1) {
				    		splashScreen.prikaziPoruku("GRESKA 60: Neispravna sesija", true);
				    		return;
				    	}
						splashScreen.prikaziPoruku("Igrac ulogovan. Citamo podatke...", false);
				    	sessid = s.substring(0,i);
				    	hash = s.substring(i+1,e);
				    	jeUlogovanKrozFB = true;
				    	glavniMeni();
					} else splashScreen.prikaziPoruku("GRESKA "+statusCode+": "+content, true);
				} else splashScreen.prikaziPoruku("GRESKA "+statusCode+": "+content, true);
			}
 
			@Override
			public void onFail(Throwable e) {
				// Jedan ponovni pokusaj pre prijave greske
				if (httpsFailed) {
					httpsFailed = false;
					splashScreen.prikaziPoruku("GRESKA 61: "+httpsFailReason, true);
				} else {
					httpsFailed = true;
					httpsFailReason = e.getMessage();
					login(httpsFBID, httpsToken);
				}
			}
 
			@Override
			public void onCancel() {
				splashScreen.prikaziPoruku("GRESKA 62: Otkazano", true);
			}
		});
	}
	
	public void loginFailed(boolean ulogujMe) {
		splashScreen.fail(ulogujMe);
	}

	public void kupiTokene(String poruka, int potrebno, int trenutno) {
		if (kupiTokeneScreen == null) kupiTokeneScreen = new KupiTokeneScreen(this);
		kupiTokeneScreen.reset(poruka, potrebno, trenutno);
		setScreen(kupiTokeneScreen);
	}

	public void prikaziPartiju(int nod, int brojPartije) {
		gameScreen.ucitajPartiju(nod, brojPartije);
		setScreen(gameScreen);
	}

	public boolean igracImaVIP() {
		try {
			int med = jsonIgrac.getInt("medalje");
			// True only when the bit with value 1048576 is set in medalje.
			return ((med & 1048576) == 1048576);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	public int igracID() {
		try {
			// If "id" is missing, 0 is returned after the stack trace is printed.
			return jsonIgrac.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public boolean igraLS() {
		try {
			int t = jsonIgrac.getInt("titula"), m = jsonIgrac.getInt("medalje");
			// True when titula is above 5 or when the bit with value 2048 is set in medalje.
			return (t > 5 || (m & 2048) == 2048);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void ligaSampiona() {
		if (ligaSampionaScreen == null) ligaSampionaScreen = new LigaSampionaScreen(this);
		setScreen(ligaSampionaScreen);
		ligaSampionaScreen.ucitajPodatke();
	}
}
