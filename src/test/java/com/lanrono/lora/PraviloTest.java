/*
 * Checks rules that screens and widgets share. Most tests call their methods directly inside
 * naRenderu or radi instead of going through the menu, then read fields by name with polje.
 * Covered are error retry, the request the splash screen builds in each state, PIN entry, plural
 * forms, table and log scrolling, league paging and which purchase buttons show. Some tests put
 * back what they change on shared objects, such as the splash state or enteredCode, so later tests
 * see the usual values.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Array;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the jobs rest on: messages, the splash's requests, plurals, tables, the log, paging. */
@SuppressWarnings("unchecked")
public class PraviloTest extends LoraTestOsnova {

	@Test
	public void porukaGreskePonavljaIliZatvara() throws Exception {
		prijavi(3);
		// A host on port 1 makes every request fail, so the contact screen shows an error. Each
		// touch retries, and the retry button counts attempts, reading "Pokušaj ponovo (2) " after
		// the second failure. With the host restored, a touch loads the data and the count drops
		// back to 0.
		String host = gameM.resolverM.host;
		radi(() -> {
			gameM.resolverM.host = "http://localhost:1";
			gameM.prikaziKontaktEkran();
		});
		KontaktScreen k = gameM.kontaktScreen;
		cekaj("greska", () -> k.ucitavanjeGreska);
		dodir(0, 0);
		cekaj("druga greska", () -> k.ucitavanjeGreskaCnt == 2);
		assertEquals("Pokušaj ponovo (2) ", tekst((BitmapFontCache) polje(k.retryButton, "bfcLabel")));
		radi(() -> gameM.resolverM.host = host);
		dodir(0, 0);
		cekaj("ucitano", () -> !k.ucitavanje && k.shortcutSessid > 0);
		assertEquals(0, k.ucitavanjeGreskaCnt);
		// A message shown with true as its second argument must close on a touch without starting
		// a new load.
		radi(() -> {
			gameM.privatnaPartijaMeni();
			gameM.privatnaScreen.prikaziPoruku("GRESKA 25: Pogrešna lozinka", true);
		});
		dodir(0, 0);
		assertFalse(gameM.privatnaScreen.ucitavanje);
	}

	@Test
	public void splashZahteviPoStanju() throws Exception {
		// The splash state is saved first and restored at the end, because later tests share this
		// screen. Parameters are copied into a TreeMap so they print in key order. The rows follow
		// StatusEkrana's declaration order, so adding a state shifts every index checked below.
		SplashScreen s = gameM.splashScreen;
		String[] rez = naRenderu(() -> {
			int minor = s.minor;
			SplashScreen.StatusEkrana st = s.statusEkrana;
			StringBuilder sb = new StringBuilder();
			s.minor = 0;
			sb.append(s.dajMetod() + s.dajURL().replace(gameM.resolverM.getHost(), "") + s.dajParametre() + "|");
			s.minor = 3;
			s.unetaEmailAdresa = "";
			// Only NASLOVNA sends the saved sessid and hash; the other states send email, id,
			// password or PIN fields.
			gameM.prefs.putString("sessid", "S").putString("hash", "H");
			for (SplashScreen.StatusEkrana e : SplashScreen.StatusEkrana.values()) {
				s.statusEkrana = e;
				s.isMale = false;
				Map<String, String> p = new java.util.TreeMap<String, String>(s.dajParametre());
				sb.append(e + " " + s.dajMetod() + s.dajURL().replace(gameM.resolverM.getHost(), "") + p + "|");
			}
			s.minor = minor;
			s.statusEkrana = st;
			return sb.toString().split("\\|");
		});
		// With minor 0 the ping is due: a GET to /ping with no parameters. FBILINOVI and
		// STARILOGIN build neither a path nor parameters.
		assertEquals("GET/ping{}", rez[0]);
		assertEquals("NASLOVNA POST/prijavaEmailAndroid2{email=, hash=H, sessid=S}", rez[1]);
		assertEquals("UNESIMAIL POST/prijavaEmailAndroid2{email=, korakdva=true}", rez[2]);
		assertTrue(rez[3].matches("UNESIPASS POST/prijavaPasswordSubmit\\{id=\\d+, json=yes, password=.*\\}"));
		assertEquals("MAILPOSLAT POST/prijavaEmailAndroid2{email=, forgot=1, korakdva=true}", rez[4]);
		assertEquals("FBILINOVI POST{}", rez[5]);
		assertTrue(rez[6].matches("IMEPOL POST/prijavaPasswordSubmit\\{id=\\d+, ime=.*, json=yes, password=.*, pol=z, snimi=Napravi novi nalog, terms=agree\\}"));
		assertEquals("STARILOGIN POST{}", rez[7]);
		assertTrue(rez[8].matches("PRIJAVAPIN POST/prijavaPasswordSubmit\\{id=\\d+, json=yes, password=.*, pin=.*, savePIN=yes\\}"));
	}

	@Test
	public void pinDoDevetCifaraIBrisanje() throws Exception {
		SplashScreen s = gameM.splashScreen;
		// Eleven presses of button 1 keep only nine digits, and button 10 deletes one, so 11
		// presses give 9 digits and then 8. The label shows those digits followed by an underscore
		// once spaces are removed. enteredCode is emptied afterwards so later tests start with no
		// code.
		radi(() -> {
			for (int i = 0; i < 11; i++)
				s.buttons.get(1).checkClick(s.buttons.get(1).getBounds().x + 1, s.buttons.get(1).getBounds().y + 1);
			MenuButton brisi = s.buttons.get(10);
			brisi.checkClick(brisi.getBounds().x + 1, brisi.getBounds().y + 1);
		});
		assertEquals("11111111", polje(s, "enteredCode"));
		assertEquals("11111111_", tekst((BitmapFontCache) polje(s.buttons.peek(), "bfcLabel")).replace(" ", ""));
		postavi(s, "enteredCode", "");
	}

	@Test
	public void mnozine() throws Exception {
		// Both screens' mnozina must choose alike: the first form for 1, 21 and 101, the second
		// for 2 and 24, and the third for 5, 11, 12 and 111. So 11 and 12 take the third form
		// although they end in 1 and 2.
		String[] oblici = naRenderu(() -> {
			ProfilScreen p = new ProfilScreen(gameM);
			LigaSampionaScreen l = new LigaSampionaScreen(gameM);
			StringBuilder sb = new StringBuilder();
			for (int n : new int[] { 1, 2, 5, 11, 12, 21, 24, 101, 111 })
				sb.append(p.mnozina(n, "partiju", "partije", "partija") + "=" + l.mnozina(n, "partiju", "partije", "partija") + " ");
			return sb.toString().split(" ");
		});
		assertArrayEquals(new String[] { "partiju=partiju", "partije=partije", "partija=partija", "partija=partija", "partija=partija",
				"partiju=partiju", "partije=partije", "partiju=partiju", "partija=partija" }, oblici);
		prijavi(3);
		JSONObject s = sesija(3);
		JSONObject podaci = new JSONObject(http("GET", "/json/userdata6/D1/" + s.getString("sessid") + "/" + s.getString("hash"), null));
		String labele = naRenderu(() -> {
			StringBuilder sb = new StringBuilder();
			// Each nastavi value fed to obradiPodatke relabels buttonZapocete. 0 gives the rules
			// label; other counts follow the plural rule above, so 1 gives aktivna, 22 aktivne,
			// and 11, 12 and 25 aktivnih.
			for (int n : new int[] { 0, 1, 11, 22, 12, 25 }) {
				podaci.put("nastavi", n);
				gameM.menuScreen.obradiPodatke(podaci);
				sb.append(tekst((BitmapFontCache) polje(polje(gameM.menuScreen, "buttonZapocete"), "bfcLabel")) + "|");
			}
			return sb.toString();
		});
		assertEquals("Pravila, poeni, tokeni, pehari |1 aktivna partija |11 aktivnih partija |22 aktivne partije |12 aktivnih partija |25 aktivnih partija |", labele);
	}

	@Test
	public void tabelaRasporedIPomeranje() throws Exception {
		float[] r = naRenderu(() -> {
			// Twenty rows laid out in a 300 by 100 box come out taller than the box (v.y above
			// 100). The second column gets what the first leaves after 20 units of padding: 300 -
			// w0 - 20.
			TableWidget t = new TableWidget(gameM.arial, 20, 2, 1, 5);
			for (int i = 0; i < 20; i++) {
				t.set(i, 0, "" + i);
				t.set(i, 1, "Igrač " + i);
			}
			com.badlogic.gdx.math.Vector2 v = t.layout(0, 100, 300, 100);
			Array<Integer> sirine = polje(t, "columnWidths");
			// A touch at y 50 starts a drag, and holding at 10000 scrolls as far as allowed, about
			// -(v.y - 100). After reLayout the first cell's y equals that distance with its sign
			// flipped, and holding at -10000 scrolls back to 0. The two-row table fits its box, so
			// dragging leaves its offset at 0. drzi is cleared at the end so later code sees no
			// held touch.
			input.dodir = true;
			t.handleControls(10, 50);
			input.dodir = false;
			input.drzi = true;
			t.handleControls(10, 10000);
			float kraj = polje(t, "scrollOffset");
			t.reLayout();
			float y = ((Array<BitmapFontCache>) polje(t, "cellsM")).get(0).getY();
			t.handleControls(10, -10000);
			TableWidget mala = new TableWidget(gameM.arial, 2, 2, 1, 5);
			mala.set(0, 0, "1");
			mala.layout(0, 100, 300, 100);
			input.drzi = false;
			input.dodir = true;
			mala.handleControls(10, 50);
			input.dodir = false;
			input.drzi = true;
			mala.handleControls(10, 10);
			input.drzi = false;
			return new float[] { v.y, sirine.get(1), sirine.get(0), kraj, (float) polje(t, "scrollOffset"), y, (float) polje(mala, "scrollOffset") };
		});
		assertEquals(300 - r[2] - 10 - 10, r[1], 0.01);
		assertTrue(r[0] > 100);
		assertEquals(-(r[0] - 100), r[3], 1);
		assertEquals(0, r[4], 0.01);
		assertEquals(-r[3], r[5], 0.01);
		assertEquals(0, r[6], 0.01);
	}

	@Test
	public void logPrelamaIPomera() throws Exception {
		Object[] r = naRenderu(() -> {
			// A short line fits the 60-unit log, so a 45-unit drag leaves scrollOffset at 0. lines
			// is emptied directly so only the long text's wrapped lines count. Four copies need
			// more than four lines at width 120, and a wrapped line must not begin with a space.
			// The drag then scrolls 45 / (int) lineHeight lines, for example 45 / 15 = 3 for a
			// line height of 15.5.
			LogWidget w = new LogWidget(0, 100, 120, 60, 2);
			ColoredText t = new ColoredText(gameM.arial);
			t.addWhite("Kratko");
			w.add(t);
			w.dragStart(45);
			w.drag(0);
			int pre = polje(w, "scrollOffset");
			t.clear();
			t.add("Marko ", Color.SKY);
			t.addWhite("igra dve karte i nosi stih posle duge partije");
			Array<ColoredText> redovi = polje(w, "lines");
			redovi.clear();
			for (int i = 0; i < 4; i++)
				w.add(t);
			w.dragStart(45);
			w.drag(0);
			return new Object[] { redovi.size, redovi.get(0).getText(), redovi.get(1).getText(), pre, polje(w, "scrollOffset"), polje(w, "firstToDraw") };
		});
		assertTrue((int) r[0] > 4);
		assertTrue(((String) r[1]).startsWith("Marko igra"));
		assertFalse(((String) r[2]).startsWith(" "));
		assertEquals(0, r[3]);
		assertEquals(45 / (int) gameM.arial.getLineHeight(), r[4]);
	}

	@Test
	public void ligePoStranama() throws Exception {
		// Eight leagues at six per page: page one reads "1-6 od 8" with button 6 hidden. prev on
		// the first page and next on the last change nothing, so the offset stays 6. Page two
		// shows 7-8 with button 0 hidden and button 7 shown. An end date of "x" shows as "-",
		// while 2026-01-02 becomes 02.01.2026.
		prijavi(3);
		JSONArray lige = new JSONArray();
		for (int i = 1; i <= 8; i++)
			lige.put(new JSONObject().put("id", i).put("ime", "L" + i).put("min_partija", 1).put("pocetak", "2026-01-02").put("kraj", "x").put("poena", 0).put("partija", 0));
		String[] r = naRenderu(() -> {
			gameM.privatneLigeMeni();
			PrivatneLigeScreen p = gameM.privatneLigeScreen;
			p.obradiPodatke(new JSONObject().put("data", lige));
			StringBuilder sb = new StringBuilder(tekst((BitmapFontCache) polje(p, "bfcNaslov")) + p.buttons.get(6).visible + "|");
			p.prev();
			p.next();
			sb.append(tekst((BitmapFontCache) polje(p, "bfcNaslov")) + p.buttons.get(0).visible + p.buttons.get(7).visible + "|");
			p.next();
			sb.append(polje(p, "offset") + "|" + tekst(((Array<TableWidget>) polje(p, "twLige")).get(0)));
			return sb.toString().split("\\|");
		});
		assertEquals("PRIVATNE LIGE: 1-6 od 8 false", r[0]);
		assertEquals("PRIVATNE LIGE: 7-8 od 8 falsetrue", r[1]);
		assertEquals("6", r[2]);
		assertTrue(r[3].contains("od 02.01.2026, do -"));
	}

	@Test
	public void kupovinaVidljivaDugmad() throws Exception {
		// Each group holds one digit per button, 1 when visible. With no country chosen only
		// buttons 0 to 3 show. A chosen country shows 1 plus its number of prices. For Srbija,
		// package 0 leaves the last two buttons visible, and package 2 leaves only the one before
		// the last.
		prijavi(3);
		String r = naRenderu(() -> {
			gameM.kupiTokene("", 0, 0);
			KupiTokeneScreen k = gameM.kupiTokeneScreen;
			Array<Array<Integer>> dugmad = polje(k, "dugmad");
			StringBuilder sb = new StringBuilder();
			for (int d = -1; d < gameM.drzaveSMS.size; d++) {
				if (d >= 0)
					k.biraDrzavu(d);
				for (MenuButton b : k.buttons)
					sb.append(b.visible ? 1 : 0);
				sb.append(" ");
			}
			int srb = 0;
			for (int i = 0; i < gameM.drzaveSMS.size; i++)
				if (gameM.drzaveSMS.get(i).naziv.equals("Srbija"))
					srb = i;
			for (int paket : new int[] { 0, 2 }) {
				k.biraDrzavu(srb);
				k.biraPaket(paket);
				for (MenuButton b : k.buttons)
					sb.append(b.visible ? 1 : 0);
				sb.append(" ");
			}
			return sb + " " + dugmad;
		});
		String[] v = r.split(" ");
		assertEquals("111100000000", v[0]);
		for (int d = 0; d < 3; d++)
			assertEquals(1 + gameM.drzaveSMS.get(d).cene.size, v[d + 1].replace("0", "").length());
		assertTrue(v[4].endsWith("11") && v[5].endsWith("10"));
	}
}
