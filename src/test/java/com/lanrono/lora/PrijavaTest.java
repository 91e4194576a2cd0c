/*
 * Runs the title screen's sign-in paths against the local server: email and password, a saved
 * session, a new account, a forgotten password, PIN entry, Facebook and the back key. Before each
 * test the splash screen is forced to NASLOVNA with minor 3, an empty email and cleared prefs, and
 * input.prompt is reset, so every path starts signed out with no prompt open. Prompts are answered
 * with odgovori, and progress is awaited with cekaj on the splash state and its loading flag.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.Sprite;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1-8: the title screen, the sign-in flows and the back key. */
public class PrijavaTest extends LoraTestOsnova {
	SplashScreen splash;

	@Before
	public void naslovna() throws Exception {
		// Waits for the first ping's answer (minor above 0) before overwriting minor and the
		// screen state.
		splash = gameM.splashScreen;
		cekaj("pong", () -> splash.minor > 0);
		radi(() -> {
			splash.ucitavanje = splash.ucitavanjeGreska = false;
			gameM.setScreen(splash);
			splash.minor = 3;
			splash.statusEkrana = SplashScreen.StatusEkrana.NASLOVNA;
			splash.setujUnetEmail("");
			splash.unetaEmailAdresa = "";
			// Clearing prefs drops any saved session and email, so the email button asks for an
			// address instead of signing straight in.
			gameM.prefs.clear();
			input.prompt = null;
		});
	}

	/**
	 * Touches the centre of the splash sprite held in the named field.
	 */
	void dodirni(String sprite) throws Exception {
		Sprite s = polje(splash, sprite);
		dodir(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2);
	}

	void klikni(String dugme) throws Exception {
		klikni((MenuButton) polje(splash, dugme));
	}

	/**
	 * Waits until the menu is current and done loading, then checks the signed-in name in
	 * gameM.jsonIgrac.
	 */
	void uMeni(String ime) throws Exception {
		cekaj("glavni meni", () -> gameM.getScreen() == gameM.menuScreen && !gameM.menuScreen.ucitavanje);
		assertEquals(ime, gameM.jsonIgrac.getString("ime"));
	}

	@Test
	public void naslovPingujeAGreskaSePonavljaDodirom() throws Exception {
		// Setting minor to 0 makes the ping due again, and port 1 makes it fail. With the host
		// restored, a touch retries, and the answer brings minor to 3.
		String host = gameM.resolverM.host;
		radi(() -> {
			gameM.resolverM.host = "http://localhost:1";
			splash.minor = 0;
		});
		cekaj("greska pinga", () -> splash.ucitavanjeGreska);
		assertTrue(splash.poruka.startsWith("GRESKA"));
		radi(() -> gameM.resolverM.host = host);
		dodir(0, 0);
		cekaj("pong", () -> splash.minor == 3 && !splash.ucitavanje);
	}

	@Test
	public void prijavaEmailomILozinkom() throws Exception {
		dodirni("sButtonEmail");
		assertEquals("Unesi svoju email adresu", input.naslov);
		odgovori("petar@lora.test");
		cekaj("lozinka", () -> input.prompt != null);
		odgovori("pogresna");
		cekaj("poruka", () -> splash.ucitavanjeGreska);
		assertEquals("Pogrešna lozinka.", splash.poruka);
		dodir(0, 0);
		// Once the error is dismissed, traziLozinku reopens the password prompt with the id kept
		// from the email step.
		radi(() -> splash.traziLozinku(splash.emailAdresaID));
		odgovori("petar123");
		uMeni("Petar Perić");
		assertFalse(gameM.prefs.getString("sessid").isEmpty());
		assertEquals("petar@lora.test", gameM.prefs.getString("email"));
	}

	@Test
	public void sacuvanaSesijaBezUnosa() throws Exception {
		// A session for player 5, taken straight from the server, is saved in prefs, so the email
		// button signs in with no prompt.
		JSONObject o = new JSONObject(http("POST", "/prijavaPasswordSubmit", "id=5&password=petar123&json=yes"));
		radi(() -> {
			gameM.prefs.putString("sessid", o.optString("sessid"));
			gameM.prefs.putString("hash", o.optString("hash"));
		});
		dodirni("sButtonEmail");
		uMeni("Petar Perić");
		assertNull(input.prompt);
	}

	@Test
	public void noviNalog() throws Exception {
		dodirni("sButtonEmail");
		odgovori("nova@lora.test");
		cekaj("Prijava", () -> splash.statusEkrana == SplashScreen.StatusEkrana.UNESIMAIL && !splash.ucitavanje);
		// btnPrijava asks the server for the mail. btnMailStigao with an empty answer must reach
		// UNESIPASS without loading, and the password the server generated for that address is
		// then entered.
		klikni("btnPrijava");
		cekaj("mail poslat", () -> splash.statusEkrana == SplashScreen.StatusEkrana.MAILPOSLAT && !splash.ucitavanje);
		klikni("btnMailStigao");
		odgovori("");
		assertEquals(SplashScreen.StatusEkrana.UNESIPASS, splash.statusEkrana);
		assertFalse(splash.ucitavanje);
		radi(() -> splash.traziLozinku(splash.emailAdresaID));
		odgovori(naRenderu(() -> server.poEmailu("nova@lora.test").getString("lozinka")));
		cekaj("izbor", () -> splash.statusEkrana == SplashScreen.StatusEkrana.FBILINOVI && !splash.ucitavanje);
		klikni("btnAskNovi");
		klikni("btnIme");
		odgovori("Nova Igračica");
		klikni("btnZenski");
		klikni("btnNoviNalog");
		uMeni("Nova Igračica");
		// Choosing btnZenski stores pol 2 for the new player.
		assertEquals(2, gameM.jsonIgrac.getInt("pol"));
	}

	@Test
	public void zaboravljenaLozinka() throws Exception {
		String stara = naRenderu(() -> server.poEmailu("ana@lora.test").getString("lozinka"));
		dodirni("sButtonEmail");
		odgovori("ana@lora.test");
		cekaj("lozinka", () -> input.prompt != null);
		// With the password prompt cancelled, the forgotten-password button sends the mail, after
		// which the server holds a different password for the address.
		odgovori(null);
		klikni("btnZaboravljenaLozinka");
		cekaj("mail poslat", () -> splash.statusEkrana == SplashScreen.StatusEkrana.MAILPOSLAT && !splash.ucitavanje);
		assertNotEquals(stara, naRenderu(() -> server.poEmailu("ana@lora.test").getString("lozinka")));
	}

	@Test
	public void preuzimanjePinom() throws Exception {
		// The account is created over HTTP, so the flow starts at the password prompt. After
		// Facebook is chosen, button 0 opens the Facebook app page. The keypad presses 1 to 5,
		// then 10 (delete, as in PraviloTest), then 5 and 6, leave six entries before button 12
		// submits.
		JSONObject o = new JSONObject(http("POST", "/prijavaEmailAndroid2", "email=pin@lora.test&korakdva=true"));
		radi(() -> splash.traziLozinku(o.optInt("id")));
		odgovori(naRenderu(() -> server.poEmailu("pin@lora.test").getString("lozinka")));
		cekaj("izbor", () -> splash.statusEkrana == SplashScreen.StatusEkrana.FBILINOVI && !splash.ucitavanje);
		klikni("btnAskFB");
		klikni(splash.buttons.get(0));
		assertTrue(otvoreno.contains("https://apps.facebook.com/loraonline"));
		for (int i : new int[] { 0, 1, 2, 3, 4, 9, 4, 5 })
			klikni(splash.buttons.get(1 + i));
		klikni(splash.buttons.get(12));
		uMeni("Jelena Jovanović");
	}

	@Test
	public void facebookPrijava() throws Exception {
		// minor 1 sends the Facebook button to STARILOGIN. lora.fbid and lora.token are set before
		// each touch at (0, -50). The wrong token must fail with 403, and ucitajPonovoAkoJeGreska
		// clears that error before the right token signs in.
		radi(() -> splash.minor = 1);
		dodirni("sButtonFB");
		assertEquals(SplashScreen.StatusEkrana.STARILOGIN, splash.statusEkrana);
		System.setProperty("lora.fbid", "100001");
		System.setProperty("lora.token", "pogresan");
		dodir(0, -50);
		cekaj("greska", () -> splash.ucitavanjeGreska);
		assertTrue(splash.poruka.startsWith("GRESKA 403"));
		radi(() -> splash.ucitajPonovoAkoJeGreska());
		System.setProperty("lora.token", "fbtoken100001");
		dodir(0, -50);
		uMeni("Jelena Jovanović");
		assertTrue(gameM.jeUlogovanKrozFB);
	}

	@Test
	public void facebookPrijavaJednomPonavljaPaGreska61() throws Exception {
		String host = gameM.resolverM.host;
		// With the host unreachable, a Facebook login must end in error 61 and leave httpsFailed
		// false.
		radi(() -> gameM.resolverM.host = "http://localhost:1");
		radi(() -> gameM.login("100001", "fbtoken100001"));
		cekaj("greska 61", () -> splash.ucitavanjeGreska);
		radi(() -> gameM.resolverM.host = host);
		assertTrue(splash.poruka.startsWith("GRESKA 61"));
		assertFalse(gameM.httpsFailed);
	}

	@Test
	public void nazadSaSvakogEkrana() throws Exception {
		// Back from IMEPOL returns to NASLOVNA, and back on NASLOVNA exits.
		radi(() -> splash.statusEkrana = SplashScreen.StatusEkrana.IMEPOL);
		nazad();
		assertEquals(SplashScreen.StatusEkrana.NASLOVNA, splash.statusEkrana);
		assertTrue(izlazi(() -> {
			input.tasteri.add(com.badlogic.gdx.Input.Keys.BACK);
			splash.render(0);
			input.tasteri.clear();
		}));
		prijavi(5);
		// From contact, back returns to the menu, and back on the menu exits. In a game, back
		// opens the leave dialog and a second back closes it. Once krajPartije is set, five frames
		// with back held must not exit but must lead to the menu.
		radi(() -> gameM.prikaziKontaktEkran());
		nazad();
		cekajEkran(MenuScreen.class);
		assertTrue(izlazi(() -> {
			input.tasteri.add(com.badlogic.gdx.Input.Keys.BACK);
			gameM.menuScreen.render(0);
			input.tasteri.clear();
		}));
		radi(() -> {
			gameM.gameScreen.setup(0);
			gameM.gameScreen.reset();
			gameM.setScreen(gameM.gameScreen);
		});
		nazad();
		assertTrue(tekst((com.badlogic.gdx.graphics.g2d.BitmapFontCache) polje(gameM.gameScreen, "bfcDialog")).startsWith("NAPUŠTANJE PARTIJE"));
		nazad();
		assertNull(polje(gameM.gameScreen, "mbDialog1"));
		postavi(gameM.gameScreen, "krajPartije", true);
		assertFalse(izlazi(() -> {
			input.tasteri.add(com.badlogic.gdx.Input.Keys.BACK);
			for (int i = 0; i < 5; i++)
				gameM.getScreen().render(0);
			input.tasteri.clear();
			gameM.getScreen().render(0);
		}));
		cekajEkran(MenuScreen.class);
	}
}
