/*
 * Drives the main menu and the screens it opens as seeded players would. Each test clicks buttons,
 * waits until the expected screen is current, then reads screen and widget fields by name with
 * polje and compares their text. Tests sign in with prijavi and leave games with izadjiIzIgre, so
 * the next step starts from the menu. Direct http calls made with a player's sesija check what the
 * server holds afterwards. The same screen objects, such as menuScreen, are read again after
 * another player signs in.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Array;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 9-10 and 12-20: the main menu and what it opens. */
public class MeniTest extends LoraTestOsnova {

	/**
	 * Returns button i of the current screen, read inside naRenderu. On the main menu the tests
	 * rely on this order: 0 profile, 1 buying tokens, 2 play, 3 Liga šampiona, 4 rules or active
	 * games, 5 contact, 6 private games, 7 private leagues, 8 rankings. Reordering the menu's
	 * buttons breaks every test here.
	 */
	MenuButton dugme(int i) throws Exception {
		return naRenderu(() -> ekran().buttons.get(i));
	}

	@Test
	public void podaciMenijaIOdgovoriPodrske() throws Exception {
		// Player 2 has support replies waiting, so signing in shows OdgovoriScreen first, and its
		// button 0 leads on to the menu.
		prijavi(2);
		cekajEkran(OdgovoriScreen.class);
		assertTrue(tekst((TableWidget) polje(gameM.odgovoriScreen, "twLista")).contains("Tokeni su upisani"));
		klikni(dugme(0));
		cekaj("meni", () -> gameM.getScreen() == gameM.menuScreen);
		JSONObject s = sesija(2);
		// Once the replies screen has been left, the server's user data for this player lists no
		// replies.
		assertTrue(http("GET", "/json/userdata6/0/" + s.getString("sessid") + "/" + s.getString("hash"), null).contains("\"odgovori\":[]"));
		MenuScreen m = gameM.menuScreen;
		// The expected name keeps the trailing space that tekst returns. The title is checked only
		// by prefix, because more text follows 150/200.
		assertEquals("Ana Petrović ", tekst((BitmapFontCache) polje(m, "bfcIme")));
		assertTrue(tekst((BitmapFontCache) polje(m, "bfcTitula")).startsWith("Šegrt: 150/200 poena"));
		// The token purchase button is hidden for player 2 but shown on the same MenuScreen object
		// after player 1 signs in, so its visibility must be set on every load.
		assertFalse(((MenuButton) polje(m, "buttonKupiTok")).visible);
		assertEquals("localhost:" + sioPort, gameM.nodes.first());
		assertEquals(3, gameM.drzaveSMS.size);
		assertTrue(gameM.prefs.getString("uredjaj").startsWith("D"));
		prijavi(1);
		assertTrue(((MenuButton) polje(m, "buttonKupiTok")).visible);
	}

	@Test
	public void igrajPartijuIliKupiTokene() throws Exception {
		// Player 5 has tokens. The first click on play starts a game, and the server's count, read
		// inside naRenderu, then reads 10. A second click after leaving must reach the game screen
		// again.
		prijavi(5);
		klikni(dugme(2));
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		assertEquals(10, (int) naRenderu(() -> server.igraci.get(5).getInt("tokena")));
		izadjiIzIgre();
		klikni(dugme(2));
		cekaj("nastavak", () -> gameM.getScreen() == gameM.gameScreen);
		izadjiIzIgre();
		// Player 3 cannot pay, so play opens KupiTokeneScreen with the bill shown and 40 named as
		// the amount needed.
		prijavi(3);
		klikni(dugme(2));
		cekajEkran(KupiTokeneScreen.class);
		assertTrue((Boolean) polje(gameM.kupiTokeneScreen, "prikaziRacun"));
		assertTrue(tekst((TableWidget) polje(gameM.kupiTokeneScreen, "twPotrebno")).contains("40"));
	}

	@Test
	public void aktivnePartijePoStranama() throws Exception {
		// With no active games, button 4 opens the rules page, so that link must appear among the
		// opened links.
		prijavi(4);
		klikni(dugme(4));
		assertTrue(otvoreno.contains("http://localhost:" + port + "/pravila/0/0"));
		JSONObject s = sesija(3);
		// Seven private games are created for player 3 over HTTP. The count may exceed 7 if the
		// player already had games, and n < 12 bounds that.
		for (int i = 0; i < 7; i++)
			http("POST", "/privatnaKreiraj/" + s.getString("sessid") + "/" + s.getString("hash"), "tokeni=srebrni");
		prijavi(3);
		int n = polje(gameM.menuScreen, "zapocetePartije");
		assertTrue(n >= 7 && n < 12);
		klikni(dugme(4));
		cekajEkran(PartijeScreen.class);
		PartijeScreen p = gameM.partijeScreen;
		// Games are listed six per page. Buttons 0 to n-1 stand for the games, n goes back and n+1
		// goes forward, and a game button is visible only on its own page. So button 6, the
		// seventh game, is hidden on page one. With n = 9 the second title reads "AKTIVNE PARTIJE:
		// 7-9 od 9 ".
		assertEquals("AKTIVNE PARTIJE: 1-6 od " + n + " ", tekst((BitmapFontCache) polje(p, "bfcNaslov")));
		assertFalse(p.buttons.get(6).visible);
		klikni(p.buttons.get(n + 1));
		assertEquals("AKTIVNE PARTIJE: 7-" + n + " od " + n + " ", tekst((BitmapFontCache) polje(p, "bfcNaslov")));
		assertTrue(p.buttons.get(6).visible);
		klikni(p.buttons.get(n));
		assertEquals(0, (int) polje(p, "offset"));
		// customId holds the game number after a two-character prefix, and the game screen's
		// brojPartije must match it once the game opens.
		String id = p.buttons.get(0).customId;
		klikni(p.buttons.get(0));
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		assertEquals(Integer.parseInt(id.substring(2)), (int) polje(gameM.gameScreen, "brojPartije"));
		izadjiIzIgre();
	}

	@Test
	public void ligaSampiona() throws Exception {
		// Player 3 is refused with a message on the menu rather than a new screen; player 1 may
		// enter.
		prijavi(3);
		klikni(dugme(3));
		assertTrue(gameM.menuScreen.poruka.startsWith("Za igranje Lige"));
		prijavi(1);
		klikni(dugme(3));
		cekajEkran(LigaSampionaScreen.class);
		LigaSampionaScreen ls = gameM.ligaSampionaScreen;
		assertTrue(tekst((BitmapFontCache) polje(ls, "bfcDanas")).startsWith("Ovog meseca si odigrao 1"));
		String tabela = tekst((TableWidget) polje(ls, "twLista"));
		assertTrue(tabela.contains("Petar Perić, 60, 3.833"));
		klikni(ls.buttons.get(1));
		cekajEkran(RangListaScreen.class);
		// Rankings opened from here remember this screen as prethodniEkran, so back returns to the
		// league screen, not the menu.
		assertSame(ls, gameM.prethodniEkran);
		nazad();
		assertSame(ls, gameM.getScreen());
		klikni(ls.buttons.get(0));
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		GameScreen g = gameM.gameScreen;
		// A timer above 0 means the game is running. Seat 0 first arrives with id 0, because at a
		// Liga šampiona table (privatna 3) IgraServer hides a player until he reveals himself.
		// Touching his own point box does that and turns the id into 1.
		cekaj("na potezu", () -> (float) polje(g, "timer") > 0);
		assertEquals(0, ((Array<Igrac>) polje(g, "igraci")).get(0).id);
		com.badlogic.gdx.graphics.g2d.Sprite box = ((Array<com.badlogic.gdx.graphics.g2d.Sprite>) polje(g, "asPointBox")).get(0);
		dodir(box.getBoundingRectangle().x + 5, box.getBoundingRectangle().y + 5);
		cekaj("otkriven", () -> ((Array<Igrac>) polje(g, "igraci")).get(0).id == 1);
		izadjiIzIgre();

		// With a timeout of 0 seconds and bots joining every 2000 ms, IgraServer's fill check runs
		// while fewer than four seats are taken. The game must then show the "Isteklo" dialog, and
		// its first button must lead back to the menu. The finally block resets both properties so
		// a failed assertion cannot carry them into later tests.
		System.setProperty("lora.lsTimeout", "0");
		System.setProperty("lora.pauza", "2000");
		try {
			klikni(dugme(3));
			cekajEkran(LigaSampionaScreen.class);
			klikni(ls.buttons.get(0));
			cekaj("lsTimeout", () -> polje(g, "mbDialog1") != null);
			assertTrue(tekst((BitmapFontCache) polje(g, "bfcDialog")).contains("Isteklo"));
			klikni((MenuButton) polje(g, "mbDialog1"));
			cekajEkran(MenuScreen.class);
		} finally {
			System.setProperty("lora.lsTimeout", "60");
			System.setProperty("lora.pauza", "20");
		}
	}

	@Test
	public void privatnePartije() throws Exception {
		// Button 0 of PrivatnaScreen creates a game and shows its password in the prompt. The test
		// keeps that password, and a null answer closes the prompt.
		prijavi(1);
		klikni(dugme(6));
		cekajEkran(PrivatnaScreen.class);
		klikni(ekran().buttons.get(0));
		cekaj("lozinka", () -> input.prompt != null);
		String lozinka = input.tekst;
		odgovori(null);
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		GameScreen g = gameM.gameScreen;
		// privatna 1 is the waiting state. In IgraServer only seat 0 can start it
		// (promeniPrivatnu), which sets it to 2 and lets bots fill the table to four.
		cekaj("prijava", () -> (int) polje(g, "privatna") == 1);
		klikni((MenuButton) polje(g, "mbPokreni"));
		cekaj("pokrenuta", () -> (int) polje(g, "privatna") == 2 && ((Array<?>) polje(g, "igraci")).size == 4);
		int id = polje(g, "brojPartije");
		// Leaving is confirmed with mbDialog2. Afterwards the server's game list for player 1 must
		// no longer name this game.
		klikni((MenuButton) polje(g, "napustiButton"));
		klikni((MenuButton) polje(g, "mbDialog2"));
		cekajEkran(MenuScreen.class);
		JSONObject s1 = sesija(1);
		assertFalse(http("GET", "/partije/" + s1.getString("sessid") + "/" + s1.getString("hash"), null).contains("\"partija\":" + id));

		JSONObject s = sesija(1);
		// The password of the second game comes from the HTTP response, and player 3 enters it
		// below.
		String druga = new JSONObject(http("POST", "/privatnaKreiraj/" + s.getString("sessid") + "/" + s.getString("hash"), "tokeni=zlatni")).getString("lozinka");
		prijavi(3);
		klikni(dugme(6));
		cekajEkran(PrivatnaScreen.class);
		// Player 3 sees three buttons, and button 1 joins by password. "0000" must fail with error
		// 25, and a touch dismisses the error before the real password is tried.
		assertEquals(3, ekran().buttons.size);
		klikni(ekran().buttons.get(1));
		odgovori("0000");
		cekaj("greska", () -> ekran().ucitavanjeGreska);
		assertTrue(ekran().poruka.startsWith("GRESKA 25"));
		dodir(0, 0);
		klikni(ekran().buttons.get(1));
		odgovori(druga);
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		// IgraServer.udji gives the first free seat, so the joining player lands on seat 1, after
		// the creator.
		cekaj("sediste", () -> (int) polje(g, "mojRedniBroj") == 1);
		izadjiIzIgre();
		// Each created game gets its own password.
		assertNotEquals(lozinka, druga);
	}

	@Test
	public void privatneLige() throws Exception {
		// For player 3, a touch at (-100, -40) opens the leagues page, built from the screen's
		// shortcut session and hash.
		prijavi(3);
		klikni(dugme(7));
		cekajEkran(PrivatneLigeScreen.class);
		dodir(-100, -40);
		PrivatneLigeScreen pl = gameM.privatneLigeScreen;
		assertTrue(otvoreno.contains("http://localhost:" + port + "/lige/" + polje(pl, "shortcutSessid") + "/" + polje(pl, "shortcutHash")));
		prijavi(1);
		klikni(dugme(7));
		cekajEkran(PrivatneLigeScreen.class);
		assertTrue(tekst(((Array<TableWidget>) polje(pl, "twLige")).get(0))
				.matches("\\[Broj lige: 1, Liga prijatelja, Minimum 5 partija, od 01.12.2026, do 30.06.2027, Tvoj učinak:, \\d+ poena, \\d+ partija\\]"));
		klikni(pl.buttons.get(0));
		cekajEkran(PrivatnaLigaScreen.class);
		PrivatnaLigaScreen liga = (PrivatnaLigaScreen) ekran();
		// The last column equals 60 / 11 to four decimals.
		assertTrue(tekst((TableWidget) polje(liga, "twLista")).contains("1, Petar Perić, 60, 11, 5.4545"));
		assertTrue((double) polje(liga, "seconds") > 0);
		cekaj("nema partije", () -> tekst((BitmapFontCache) polje(liga, "bfcPartija")).contains("Nema aktivne"));
		// The league's own JSON, with seconds set to 0 and min_partija raised to 7, is fed to
		// obradiPodatke inside naRenderu. The description must follow the data given and show zero
		// time left as 00:00:00.
		JSONObject l = new JSONObject(http("GET", "/liga/1/" + gameM.sessid + "/" + gameM.hash, null)).put("seconds", 0);
		l.getJSONObject("liga").put("min_partija", 7);
		String opis = naRenderu(() -> {
			liga.obradiPodatke(l);
			return tekst((BitmapFontCache) polje(liga, "bfcOpis"));
		});
		assertTrue(opis, opis.startsWith("Minimum 7 partija. Preostalo 00:00:00"));
		klikni(liga.buttons.get(0));
		cekaj("igra", () -> gameM.getScreen() == gameM.gameScreen);
		// The league screen is made current while the game runs, and a reload must name the active
		// game. The game screen is then made current again so izadjiIzIgre can leave it.
		radi(() -> gameM.setScreen(liga));
		radi(() -> liga.ucitajPodatke());
		cekaj("aktivna partija", () -> tekst((BitmapFontCache) polje(liga, "bfcPartija")).contains("1. Marko Marković"));
		radi(() -> gameM.setScreen(gameM.gameScreen));
		izadjiIzIgre();
	}

	@Test
	public void rangListe() throws Exception {
		// Buttons 4 and 5 of the rankings menu open different lists. Button 0 of a list returns to
		// rangListaMenuScreen at once, without any wait.
		prijavi(3);
		klikni(dugme(8));
		cekaj("rang liste", () -> gameM.getScreen() == gameM.rangListaMenuScreen);
		klikni(ekran().buttons.get(4));
		cekajEkran(RangListaScreen.class);
		assertTrue(tekst((TableWidget) polje(ekran(), "twLista")).contains("Vuk Vipović, Majstor, 10.400"));
		klikni(ekran().buttons.get(0));
		assertSame(gameM.rangListaMenuScreen, gameM.getScreen());
		klikni(ekran().buttons.get(5));
		cekajEkran(RangListaScreen.class);
		assertTrue(tekst((TableWidget) polje(ekran(), "twLista")).startsWith("[#, Igrač, Titula, Partija, "));
		assertTrue(tekst((TableWidget) polje(ekran(), "twLista")).contains("Vuk Vipović, Majstor, 9,"));
	}

	@Test
	public void profil() throws Exception {
		// The accuracy line is a ratio: 40 / 140 gives 28.571%.
		prijavi(3);
		klikni(dugme(0));
		ProfilScreen p = gameM.profilScreen;
		String t = tekst((TableWidget) polje(p, "twLista"));
		assertTrue(t.contains("Majstor, skupljeno 270/500 poena za sledeću (Velemajstor)"));
		assertTrue(t.contains("17.12.2026, 7 dana uzastopno"));
		assertTrue(t.contains("28.571%     40/140"));
		// Button 2 opens the forgotten-password page. Logging out with button 1 must exit, keep
		// the device id in prefs and empty sessid.
		klikni(p.buttons.get(2));
		assertTrue(otvoreno.contains("http://localhost:" + port + "/prijavaForgotPass.html"));
		String uredjaj = gameM.prefs.getString("uredjaj");
		MenuButton odjava = p.buttons.get(1);
		assertTrue(izlazi(() -> odjava.checkClick(odjava.getBounds().x + 1, odjava.getBounds().y + 1)));
		assertEquals(uredjaj, gameM.prefs.getString("uredjaj"));
		assertEquals("", gameM.prefs.getString("sessid"));
		assertFalse(uredjaj.isEmpty());
	}

	@Test
	public void kontakt() throws Exception {
		// Contact's button 0 opens a menu link built from the screen's shortcut sessid and hash,
		// and fetching that path directly must show the signed-in player's name.
		prijavi(1);
		klikni(dugme(5));
		cekajEkran(KontaktScreen.class);
		KontaktScreen k = gameM.kontaktScreen;
		klikni(k.buttons.get(0));
		String put = "/meni/" + k.shortcutSessid + "/" + k.shortcutHash;
		assertTrue(otvoreno.contains("http://localhost:" + port + put));
		assertTrue(http("GET", put, null).contains("Marko Marković"));
		klikni(k.buttons.get(1));
		cekajEkran(MenuScreen.class);
	}

	@Test
	public void kupovinaTokenaSMSom() throws Exception {
		prijavi(1);
		klikni(dugme(1));
		cekajEkran(KupiTokeneScreen.class);
		KupiTokeneScreen k = gameM.kupiTokeneScreen;
		// Country buttons start at index 1 in drzaveSMS order, so the indexes of Crna Gora and
		// Srbija are looked up, not fixed. dugmad maps each country to the button indexes of its
		// packages.
		int cg = 0, srb = 0;
		for (int i = 0; i < gameM.drzaveSMS.size; i++) {
			if (gameM.drzaveSMS.get(i).naziv.equals("CrnaGora")) cg = i;
			if (gameM.drzaveSMS.get(i).naziv.equals("Srbija")) srb = i;
		}
		klikni(k.buttons.get(1 + cg));
		Array<Array<Integer>> dugmad = polje(k, "dugmad");
		klikni(k.buttons.get(dugmad.get(cg).get(0)));
		assertTrue(tekst((TableWidget) polje(k, "twInfo")).contains("Crna Gora, Tokena:, 100, Iznos:, 1 EUR"));
		// For Crna Gora the last button stays hidden, and the one before it sends the SMS, which
		// poslatSMS records as number and text.
		assertFalse(k.buttons.peek().visible);
		klikni(k.buttons.get(k.buttons.size - 2));
		assertEquals("14545: LORA 1", poslatSMS.toString());
		assertEquals("Slanje SMS poruke gotovo.", k.poruka);
		dodir(0, 0);
		nazad();
		cekajEkran(MenuScreen.class);
		// For Srbija the last button is shown and asks for a code. A rejected code must leave this
		// screen current and, after a touch, not loading.
		klikni(dugme(1));
		klikni(k.buttons.get(1 + srb));
		klikni(k.buttons.get(dugmad.get(srb).get(0)));
		klikni(k.buttons.peek());
		odgovori("123456");
		cekaj("kod odbijen", () -> k.ucitavanjeGreska);
		assertEquals("Kod nije prihvaćen.", k.poruka);
		dodir(0, 0);
		assertFalse(k.ucitavanje);
		assertSame(k, gameM.getScreen());
	}
}
