/*
 * Tests GameScreen in two ways: whole parties played through the menu against the local
 * LoraServer, and single events fed straight into obradiEvent after start has built a table from a
 * startIgre event. Fields are read and set by reflection on the render thread through the
 * LoraTestOsnova helpers. ocisti resets the screen and returns to the menu after each test, so
 * every test starts from the same state.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 11: the game table, live against the stand-in, then its events one by one. */
@SuppressWarnings("unchecked")
public class IgraTest extends LoraTestOsnova {
	/**
	 * Read when JUnit builds each test instance, after pokreni has created the shared game.
	 */
	GameScreen g = gameM.gameScreen;

	void dodirni(Sprite s) throws Exception {
		// Touches the sprite's centre, the same way klikni touches a button.
		dodir(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2);
	}

	<T> T p(String ime) throws Exception {
		// Reads a GameScreen field on the render thread, so the value is taken between frames.
		return naRenderu(() -> polje(g, ime));
	}

	@Test
	public void partijaOdPrijaveDoKraja() throws Exception {
		prijavi(1);
		// A stored protokol of 5 makes the third menu button show the protocol dialog first. The
		// wait after the click expects that confirming the dialog stores 0.
		radi(() -> gameM.prefs.putInteger("protokol", 5));
		klikni(gameM.menuScreen.buttons.get(2));
		cekaj("dijalog protokola", () -> polje(g, "mbDialog1") != null);
		klikni((MenuButton) p("mbDialog1"));
		cekaj("welcome", () -> gameM.prefs.getInteger("protokol") == 0);
		// Eight cards in hand and a running timer mean the local player is choosing the game.
		cekaj("izbor igre", () -> ((Array<?>) polje(g, "karteIgraca")).size == 8 && (float) polje(g, "timer") > 0);
		assertEquals(4, ((Array<?>) p("igraci")).size);
		dodirni(((Array<Sprite>) p("asOdabirSlot")).get(0));
		cekaj("igra izabrana", () -> (int) polje(g, "odabranaIgra") == 1 && (float) polje(g, "timer") > 0);
		assertTrue((boolean) p("jeTimerKarte"));
		dodirni(((Array<Sprite>) p("asRuka")).get(0));
		// A played card leaves 0 in its hand slot.
		cekaj("karta bacena", () -> ((Array<Integer>) polje(g, "karteIgraca")).get(0) == 0);
		cekaj("kraj partije", () -> (boolean) polje(g, "krajPartije") && (boolean) polje(g, "prikaziPoene"));
		String tabela = tekst((TableWidget) p("poeniWidget"));
		// Names are left open because they come from the server's seed; the points must be listed
		// as 10, 6, 3, 1, highest first.
		assertTrue(tabela, tabela.matches("\\[Osvojeni poeni, , , .+, 10, , .+, 6, , .+, 3, , .+, 1, \\]"));
		assertEquals(321, (int) naRenderu(() -> server.igraci.get(1).getInt("odigrano_partija")));
		// Each click of medaljaButton takes one award off; the loop ends when titles, levels and
		// medals are all empty.
		while (((Array<?>) p("titule")).size + ((Array<?>) p("nivoi")).size + ((Array<?>) p("medalje")).size > 0)
			klikni((MenuButton) p("medaljaButton"));
		klikni((MenuButton) p("mbDialog1"));
		assertFalse((boolean) p("prikaziPoene"));
		izadjiIzIgre();
	}

	@Test
	public void promenaProtokolaIIzlazakZatvarajuSocket() throws Exception {
		prijavi(3);
		radi(() -> {
			g.setup(0);
			gameM.prikaziPartiju(0, 1);
		});
		cekaj("welcome", () -> (float) polje(g, "connectWait") < 0);
		Socket stari = p("socket");
		// Calling sio must close the socket that the screen held before.
		radi(() -> g.sio());
		cekaj("stari socket zatvoren", () -> !stari.isActive());
		// Party 1 is not on the stand-in, so the new socket's welcome is answered with notLoggedIn,
		// whose dialog leaves; waiting for it keeps it from replacing the leave dialog mid-click.
		cekaj("notLoggedIn", () -> (float) polje(g, "connectWait") < 0 && polje(g, "mbDialog1") != null);
		klikni((MenuButton) p("mbDialog1"));
		cekajEkran(MenuScreen.class);
		radi(() -> {
			gameM.prefs.putInteger("protokol", 3);
			// Joins again with protokol 3 to get a new socket, then leaves through napustiButton
			// and its confirm dialog; leaving must close that socket too.
			gameM.prikaziPartiju(0, 1);
		});
		Socket novi = p("socket");
		klikni((MenuButton) p("napustiButton"));
		klikni((MenuButton) p("mbDialog1"));
		cekajEkran(MenuScreen.class);
		assertFalse(novi.isActive());
	}

	void dogadjaj(String ime, String json) throws Exception {
		radi(() -> {
			try {
				// A null json gives an event with no data.
				g.obradiEvent(new ServerEvent(ime, json == null ? null : new JSONObject(json)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static String igraci(int n) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n; i++)
			sb.append(i > 0 ? "," : "").append("{id:" + (i + 1) + ",ime:'I" + i + "',pol:1,poena:" + i + ",poenaIgra:0,poenaPartija:" + new int[] { 3, 10, 0, 6 }[i] + "}");
		return sb.append("]").toString();
	}

	void start(int moj, int naPotezu, int igra, String karte, String sto, String odigrane) throws Exception {
		radi(() -> {
			g.setup(0);
			// setup(0) and reset give each event test a fresh screen before the startIgre event.
			g.reset();
		});
		dogadjaj("startIgre", "{naPotezu:" + naPotezu + ",privatna:0,mojRedniBroj:" + moj + ",tajmer:15,odabranaIgra:" + igra + ",igraci:" + igraci(4)
				+ ",karte:" + karte + ",odigraneIgre:" + odigrane + ",karteNaStolu:" + sto + ",odbrojavanje:65}");
	}

	String baci(int igrac, int karta, boolean obrisi, boolean kraj, int odigrano, int naPotezu, String medalje) {
		return "{igrac:" + igrac + ",bacenaKarta:" + karta + ",kartaPoRedu:0,obrisiSto:" + obrisi + ",krajDeljenja:" + kraj + ",odigrano:" + odigrano
				+ ",naPotezu:" + naPotezu + ",tajmer:5,nosi:-1,igraci:" + igraci(4) + ",medalje:" + medalje + "}";
	}

	@After
	public void ocisti() throws Exception {
		naRenderu(() -> {
			// A non-null logWidget is taken as the sign that setup ran, so reset is called only on
			// a screen that was built.
			if (polje(g, "logWidget") != null)
				g.reset();
			gameM.setScreen(gameM.menuScreen);
			return null;
		});
	}

	@Test
	public void sedistaSeOkrecuKaLokalnomIgracu() throws Exception {
		start(2, 2, 0, "[10,11,12,13,14,15,16,17]", "[]", "[0,1,2,3]");
		boolean[] odigrane = p("odigraneIgre");
		// With mojRedniBroj 2 the table turns so that server player 2 sits in seat 0. Player 2's
		// game 2 is at seat 0, player 3's game 3 at seat 1, player 0's game 0 at seat 2 and player
		// 1's game 1 at seat 3, each at index seat*7+game.
		assertTrue(odigrane[0 * 7 + 2] && odigrane[1 * 7 + 3] && odigrane[2 * 7 + 0] && odigrane[3 * 7 + 1]);
		// The first name slot shows I2, the local player; tekst adds a space after each glyph run.
		assertEquals("I2 ", tekst(((Array<com.badlogic.gdx.graphics.g2d.BitmapFontCache>) p("aImeIgraca")).get(0)));
		assertEquals(11f, (float) p("timer"), 0.01f);
		assertFalse((boolean) p("jeTimerKarte"));
	}

	@Test
	public void odbrojavanjeDoPocetka() throws Exception {
		start(0, 1, 0, "[null,null,null,null,null,null,null,null]", "[]", "[]");
		// Half a second off the 65 second countdown leaves 64.5 s, shown as 00:01:04; the turn
		// timer stays at 0 while the countdown runs.
		radi(() -> g.render(0.5f));
		assertEquals("Partija počinje za 00:01:04", ((ColoredText) p("ctStatus")).getText());
		assertEquals(0f, (float) p("timer"), 0.01f);
	}

	@Test
	public void stihSeDrziPaBrise() throws Exception {
		start(0, 1, 1, "[10,11,12,13,14,15,16,17]", "[20,21,22]", "[0]");
		assertEquals(2, (int) p("prvaKarta"));
		dogadjaj("bacenaKarta", baci(1, 23, true, false, 0, 1, "[]"));
		assertEquals(0, ((Array<?>) p("karteNaStolu")).size);
		// obrisiSto clears the table at once but keeps the finished trick in stariTalon, with the
		// new card first.
		assertEquals("[23, 20, 21, 22]", p("stariTalon").toString());
		radi(() -> g.render(1f));
		assertEquals(23, (int) ((Array<Integer>) p("stariTalon")).get(0));
		radi(() -> g.render(1f));
		// The old trick is still there after one second of frames and gone, as all zeros, after
		// two.
		assertEquals("[0, 0, 0, 0]", p("stariTalon").toString());
	}

	@Test
	public void redjanjePoBojama() throws Exception {
		start(0, 1, 7, "[10,11,12,13,14,15,16,17]", "[0,0,0,0]", "[6]");
		// redjanjePrva is spliced into the event by string replace, since baci has no parameter
		// for it.
		dogadjaj("bacenaKarta", baci(1, 43, false, false, 0, 2, "[]").replace("nosi:-1", "nosi:-1,redjanjePrva:3"));
		assertEquals(3, (int) p("redjanjePrva"));
		dogadjaj("bacenaKarta", baci(2, 25, false, false, 0, 3, "[]"));
		// The two played cards land at table slots 3 and 1.
		assertEquals("[0, 25, 0, 43]", p("karteNaStolu").toString());
	}

	@Test
	public void nagradeRedomTituleNivoiMedalje() throws Exception {
		start(0, 1, 1, "[10,11,12,13,14,15,16,17]", "[]", "[0]");
		String medalje = "[{igrac:0,tip:'medalja',tokena:0,vrednost:{naziv:'Pobednik',slika:'p',razlog:'Prvo mesto'}},"
				+ "{igrac:0,tip:'nivo',tokena:5,vrednost:{nivo:4,poena:200}},{igrac:1,tip:'nivo',tokena:5,vrednost:{nivo:9,poena:450}},"
				+ "{igrac:0,tip:'titula',tokena:10,vrednost:[{naziv:'Blefer',poena:30},{naziv:'Šegrt',poena:100}]}]";
		dogadjaj("bacenaKarta", baci(1, 23, false, false, 0, 2, medalje));
		// dodir renders the current screen, so g must be current for the clicks below to reach it.
		radi(() -> gameM.setScreen(g));
		LogWidget w = p("medaljaWidget");
		assertEquals("Šegrt", ((Array<ColoredText>) polje(w, "lines")).get(3).getText());
		assertEquals(1, ((Array<?>) p("nivoi")).size);
		klikni((MenuButton) p("medaljaButton"));
		assertTrue(((Array<ColoredText>) polje(w, "lines")).get(2).getText().contains("na 4. nivo"));
		klikni((MenuButton) p("medaljaButton"));
		assertEquals("Pobednik", ((Array<ColoredText>) polje(w, "lines")).get(3).getText());
		klikni((MenuButton) p("medaljaButton"));
		assertEquals(0, ((Array<?>) p("medalje")).size);
	}

	@Test
	public void tabelaNaKrajuPartije() throws Exception {
		start(0, 1, 1, "[10,0,0,0,0,0,0,0]", "[]", "[0]");
		// The end-of-party event has its medalje list removed; the points table and dialog must
		// still appear without it.
		dogadjaj("bacenaKarta", baci(1, 23, true, true, 28, 10, "[]").replace(",medalje:[]", ""));
		assertTrue((boolean) p("krajPartije"));
		// Rows are sorted by party points, 10, 6, 3, 0, and I2 is marked (odustao).
		assertEquals("[Osvojeni poeni, , , I1, 10, , I3, 6, , I0, 3, , I2, 0, (odustao)]", tekst((TableWidget) p("poeniWidget")));
		assertNotNull(p("mbDialog1"));
	}

	@Test
	public void porukaVracaTajmerINapustanje() throws Exception {
		start(0, 0, 1, "[10,11,12,13,14,15,16,17]", "[]", "[0]");
		// timerStore is set by hand; a poruka with reset 1 must copy it back into timer.
		postavi(g, "timerStore", 7f);
		dogadjaj("poruka", "{tekst:'Moraš da odgovoriš na boju.',reset:1}");
		assertEquals(7f, (float) p("timer"), 0.01f);
		assertTrue(((ColoredText) p("ctStatus")).getText().startsWith("Moraš da odgovoriš"));
		dogadjaj("notLoggedIn", "{poruka:'Nisi prijavljen.'}");
		assertTrue(tekst((com.badlogic.gdx.graphics.g2d.BitmapFontCache) p("bfcDialog")).contains("Nisi prijavljen."));
		// Made current so that napustioPartiju for igrac 0, the local player, can lead back to the
		// menu screen.
		radi(() -> gameM.setScreen(g));
		dogadjaj("napustioPartiju", "{igrac:0}");
		cekaj("meni", () -> gameM.getScreen() == gameM.menuScreen);
	}
}
