/*
 * Runs games for clients that connect over socket.io: game events are queued onto one scheduled
 * thread and handled while holding the LoraServer object's lock, and dogadjaj drops an event
 * unless its session is the client registered for that seat of a party that has not ended. prijava
 * matches the signed-in player to a seat that nova or udji reserved and sends that seat the table
 * through startIgre. popuni, reached from prijava or pokreniPrivatnu, adds one bot per pause until
 * four seats are taken, counts down, and podeli deals. cekajPotez numbers each turn in potez, so a
 * scheduled bot move or timeout move is ignored once that turn has passed. baci plays the card and
 * settles a full trick. After the last card of a deal, baci adds the points and either deals again
 * or, after the set number of deals, ends the party with krajPartije, which updates the player
 * records held by LoraServer.
 */
package com.lanrono.lora.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Lora server's game node: a socket.io server (netty-socketio) that seats the
 * player with bots, deals, lets the seats choose games and play cards in turn, and ends the party
 * with 10/6/3/1 by points. Plain rules, not Lora's: a trick goes to the highest card of the led
 * suit and counts one point; Ređanje only lays the cards by suit. Settings (system properties, read
 * when used): lora.deljenja (deals in a party, 28), lora.pauza (a bot's pause in ms, 700),
 * lora.tajmer (seconds for a move, 20), lora.odbrojavanje (countdown before the first deal, 3),
 * lora.lsTimeout (seconds for a Liga šampiona table to fill, 60).
 */
public class IgraServer {
	static final String[] BOTOVI = { "Bot Mika", "Bot Žika", "Bot Laza", "Bot Pera" };

	class Partija {
		int id, privatna, deljenja, odabranaIgra = 0, naPotezu = -1, prvi, redjanjePrva = -1, potez = 0;
		String lozinka;
		Integer liga;
		boolean kraj = false, popunjava = false;
		Integer[] sedista = new Integer[4];
		SocketIOClient[] klijenti = new SocketIOClient[4];
		boolean[] otkriven = new boolean[4], odustao = new boolean[4];
		int[][] ruke = new int[4][8];
		int[] poena = new int[4], poenaIgra = new int[4], poenaPartija = new int[4], stoPoBoji = new int[4];
		List<Integer> odigraneIgre = new ArrayList<Integer>(), sto = new ArrayList<Integer>();

		boolean skriven(int s) {
			return privatna == 3 && !otkriven[s];
		}

		String ime(int s) {
			if (skriven(s))
				return "Igrač " + (s + 1);
			return sedista[s] > 0 ? server.igraci.get(sedista[s]).optString("ime") : BOTOVI[s];
		}

		int brojIgraca() {
			int n = 0;
			for (Integer x : sedista)
				if (x != null)
					n++;
			return n;
		}

		boolean bot(int s) {
			return sedista[s] <= 0 || odustao[s];
		}
	}

	final LoraServer server;
	final int port;
	final Map<Integer, Partija> partije = new HashMap<Integer, Partija>();
	final Map<UUID, int[]> klijenti = new HashMap<UUID, int[]>();
	final ScheduledExecutorService izvrsilac = Executors.newSingleThreadScheduledExecutor();
	final ObjectMapper mapper = new ObjectMapper();
	SocketIOServer sio;
	int sledecaPartija = 1000;

	IgraServer(LoraServer server, int port) {
		this.server = server;
		this.port = port;
	}

	interface Dogadjaj {
		void obradi(Partija p, int sediste, Map<?, ?> podaci) throws Exception;
	}

	void start() {
		Configuration c = new Configuration();
		c.setHostname("127.0.0.1");
		c.setPort(port);
		sio = new SocketIOServer(c);
		sio.addConnectListener(k -> k.sendEvent("welcome"));
		sio.addEventListener("prijava", Map.class, (k, podaci, ack) -> radi(() -> prijava(k, podaci)));
		dogadjaj("odabirIgre", (p, s, d) -> izaberi(p, s, ((Number) d.get("odabranaIgra")).intValue()));
		dogadjaj("baciKartu", (p, s, d) -> baci(p, s, ((Number) d.get("karta")).intValue()));
		dogadjaj("odigrajAI", (p, s, d) -> odigrajAI(p, s, p.potez));
		dogadjaj("otkrijIgraca", (p, s, d) -> {
			if (p.privatna == 3) {
				p.otkriven[s] = true;
				svima(p, "otkrijIgraca", LoraServer.jo("igraci", igraciJson(p, true), "otkrioSe", s));
			}
		});
		dogadjaj("promeniPrivatnu", (p, s, d) -> pokreniPrivatnu(p, s == 0 && p.privatna == 1, 2));
		dogadjaj("promeniPrivatnuLiga", (p, s, d) -> pokreniPrivatnu(p, p.privatna == 10, 11));
		dogadjaj("odustaniOdPartije", (p, s, d) -> {
			p.odustao[s] = true;
			svima(p, "napustioPartiju", LoraServer.jo("igrac", s));
			p.klijenti[s] = null;
			if (p.naPotezu == s)
				cekajPotez(p);
		});
		sio.start();
	}

	void stop() {
		sio.stop();
		izvrsilac.shutdownNow();
	}

	interface Posao {
		void radi() throws Exception;
	}

	void radi(Posao posao) {
		izvrsilac.execute(() -> {
			synchronized (server) {
				try {
					posao.radi();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	void kasnije(long ms, Posao posao) {
		izvrsilac.schedule(() -> radi(posao), ms, TimeUnit.MILLISECONDS);
	}

	void dogadjaj(String naziv, Dogadjaj d) {
		sio.addEventListener(naziv, Object.class, (k, podaci, ack) -> radi(() -> {
			int[] ps = klijenti.get(k.getSessionId());
			Partija p = ps == null ? null : partije.get(ps[0]);
			if (p != null && !p.kraj && p.klijenti[ps[1]] == k)
				d.obradi(p, ps[1], podaci instanceof Map ? (Map<?, ?>) podaci : new HashMap<String, Object>());
		}));
	}

	static int podesavanje(String ime, int podrazumevano) {
		return Integer.getInteger(ime, podrazumevano);
	}

	// ------------------------------------------------------------------ called by LoraServer

	Partija nova(int igrac, int privatna, String lozinka, Integer liga) {
		Partija p = new Partija();
		p.id = sledecaPartija++;
		p.privatna = privatna;
		p.lozinka = lozinka;
		p.liga = liga;
		p.sedista[0] = igrac;
		p.deljenja = 28 - podesavanje("lora.deljenja", 28);
		partije.put(p.id, p);
		return p;
	}

	Partija udji(int igrac, String lozinka) {
		for (Partija p : partije.values())
			if (p.privatna == 1 && !p.kraj && lozinka.equals(p.lozinka)) {
				for (int s = 0; s < 4; s++)
					if (p.sedista[s] == null || p.sedista[s] == igrac) {
						p.sedista[s] = igrac;
						return p;
					}
			}
		return null;
	}

	List<Partija> partijeIgraca(int igrac) {
		List<Partija> l = new ArrayList<Partija>();
		for (Partija p : partije.values())
			for (int s = 0; s < 4; s++)
				if (!p.kraj && p.sedista[s] != null && p.sedista[s] == igrac && !p.odustao[s])
					l.add(p);
		return l;
	}

	// ------------------------------------------------------------------ the game

	void posalji(SocketIOClient k, String naziv, JSONObject o) throws Exception {
		if (k != null)
			k.sendEvent(naziv, mapper.readValue(o.toString(), Map.class));
	}

	void svima(Partija p, String naziv, JSONObject o) throws Exception {
		for (int s = 0; s < 4; s++)
			posalji(p.klijenti[s], naziv, o);
	}

	JSONArray igraciJson(Partija p, boolean start) throws Exception {
		JSONArray ja = new JSONArray();
		for (int s = 0; s < 4 && p.sedista[s] != null; s++) {
			JSONObject o = LoraServer.jo("ime", p.ime(s), "poena", p.poena[s], "poenaIgra", p.poenaIgra[s]);
			if (start)
				o.put("id", p.skriven(s) || p.sedista[s] < 0 ? 0 : p.sedista[s]).put("pol", p.sedista[s] > 0 ? server.igraci.get(p.sedista[s]).optInt("pol") : 1);
			else
				o.put("poenaPartija", p.poenaPartija[s]);
			ja.put(o);
		}
		return ja;
	}

	void startIgre(Partija p, int s, int odbrojavanje) throws Exception {
		JSONArray karte = new JSONArray(), naStolu = new JSONArray();
		for (int i = 0; i < 8; i++)
			karte.put(p.ruke[s][i] == 0 ? JSONObject.NULL : (Object) p.ruke[s][i]);
		for (int k : (p.odabranaIgra == 7 ? toList(p.stoPoBoji) : p.sto))
			naStolu.put(k);
		posalji(p.klijenti[s], "startIgre", LoraServer.jo("naPotezu", p.kraj ? 10 : Math.max(p.naPotezu, 0), "privatna", p.privatna, "mojRedniBroj", s,
				"tajmer", podesavanje("lora.tajmer", 20), "odabranaIgra", p.odabranaIgra, "redjanjePrva", p.redjanjePrva,
				"igraci", igraciJson(p, true), "karte", karte, "odigraneIgre", new JSONArray(p.odigraneIgre), "karteNaStolu", naStolu,
				"odbrojavanje", odbrojavanje));
	}

	static List<Integer> toList(int[] a) {
		List<Integer> l = new ArrayList<Integer>();
		for (int x : a)
			l.add(x);
		return l;
	}

	void prijava(SocketIOClient k, Map<?, ?> podaci) throws Exception {
		JSONObject ig = server.igrac(String.valueOf(podaci.get("sessid")), String.valueOf(podaci.get("hash")));
		Partija p = partije.get(((Number) podaci.get("partija")).intValue());
		int s = -1;
		for (int i = 0; p != null && ig != null && i < 4; i++)
			if (p.sedista[i] != null && p.sedista[i] == ig.getInt("id") && !p.odustao[i])
				s = i;
		if (s < 0 || p.kraj) {
			posalji(k, "notLoggedIn", LoraServer.jo("poruka", "Nisi prijavljen za ovu partiju. Prijavi se ponovo."));
			return;
		}
		boolean prvi = p.klijenti[s] == null && p.naPotezu == -1;
		p.klijenti[s] = k;
		klijenti.put(k.getSessionId(), new int[] { p.id, s });
		startIgre(p, s, 0);
		if (prvi && s > 0)
			for (int i = 0; i < 4; i++)
				if (i != s)
					posalji(p.klijenti[i], "noviIgrac", LoraServer.jo("ime", p.ime(s)));
		if (p.privatna == 3 && p.naPotezu == -1)
			kasnije(podesavanje("lora.lsTimeout", 60) * 1000L, () -> {
				if (p.brojIgraca() < 4 && !p.kraj) {
					svima(p, "lsTimeout", new JSONObject());
					p.kraj = true;
					JSONObject vlasnik = server.igraci.get(p.sedista[0]);
					vlasnik.put("tokena", vlasnik.getInt("tokena") + 40);
				}
			});
		if (p.privatna != 1 && p.privatna != 10)
			popuni(p);
	}

	void pokreniPrivatnu(Partija p, boolean moze, int nova) throws Exception {
		if (!moze)
			return;
		p.privatna = nova;
		svima(p, "privatnaIzmenjena", LoraServer.jo("privatna", nova));
		popuni(p);
	}

	/** Bots take the free seats one by one; a full table counts down and deals. */
	void popuni(Partija p) throws Exception {
		if (p.popunjava || p.naPotezu != -1)
			return;
		p.popunjava = true;
		kasnije(podesavanje("lora.pauza", 700), () -> dodajBota(p));
	}

	void dodajBota(Partija p) throws Exception {
		if (p.kraj)
			return;
		int s = p.brojIgraca();
		if (s < 4) {
			p.sedista[s] = -s;
			svima(p, "noviIgrac", LoraServer.jo("ime", p.ime(s)));
			kasnije(podesavanje("lora.pauza", 700), () -> dodajBota(p));
			return;
		}
		int odbrojavanje = podesavanje("lora.odbrojavanje", 3);
		p.naPotezu = 0;
		for (int i = 0; i < 4; i++)
			startIgre(p, i, odbrojavanje);
		kasnije(odbrojavanje * 1000L, () -> podeli(p));
	}

	void podeli(Partija p) throws Exception {
		List<Integer> spil = new ArrayList<Integer>();
		for (int b = 1; b <= 4; b++)
			for (int r = 0; r < 8; r++)
				spil.add(b * 10 + r);
		Collections.shuffle(spil, server.random);
		for (int i = 0; i < 32; i++)
			p.ruke[i / 8][i % 8] = spil.get(i);
		p.odabranaIgra = 0;
		p.naPotezu = p.odigraneIgre.size() % 4;
		p.sto.clear();
		p.stoPoBoji = new int[4];
		p.poenaIgra = new int[4];
		p.redjanjePrva = -1;
		for (int i = 0; i < 4; i++)
			startIgre(p, i, 0);
		cekajPotez(p);
	}

	/** A bot (or a seat given up) moves after a pause; a player's move is made for him when his time runs out. */
	void cekajPotez(Partija p) {
		final int potez = ++p.potez, s = p.naPotezu;
		kasnije(p.bot(s) ? podesavanje("lora.pauza", 700) : (podesavanje("lora.tajmer", 20) + 3) * 1000L, () -> odigrajAI(p, s, potez));
	}

	void odigrajAI(Partija p, int s, int potez) throws Exception {
		if (p.kraj || p.naPotezu != s || p.potez != potez)
			return;
		if (p.odabranaIgra == 0) {
			int igra = 0;
			while (iskoriscena(p, s, igra))
				igra++;
			izaberi(p, s, igra);
		} else
			for (int i = 0; i < 8; i++)
				if (dozvoljena(p, s, i)) {
					baci(p, s, i);
					return;
				}
	}

	boolean iskoriscena(Partija p, int s, int igra) {
		for (int i = s; i < p.odigraneIgre.size(); i += 4)
			if (p.odigraneIgre.get(i) == igra)
				return true;
		return false;
	}

	boolean dozvoljena(Partija p, int s, int slot) {
		int k = p.ruke[s][slot];
		if (k == 0)
			return false;
		if (p.odabranaIgra == 7 || p.sto.isEmpty() || k / 10 == p.sto.get(0) / 10)
			return true;
		for (int x : p.ruke[s])
			if (x / 10 == p.sto.get(0) / 10)
				return false;
		return true;
	}

	void izaberi(Partija p, int s, int igra) throws Exception {
		if (p.naPotezu != s || p.odabranaIgra != 0 || p.sedista[3] == null)
			return;
		if (igra < 0 || igra > 6 || iskoriscena(p, s, igra)) {
			posalji(p.klijenti[s], "poruka", LoraServer.jo("tekst", "Tu igru si već birao.", "reset", 1));
			return;
		}
		p.odigraneIgre.add(igra);
		p.odabranaIgra = igra + 1;
		p.prvi = s;
		svima(p, "odabranaIgra", LoraServer.jo("igrac", s, "igra", igra, "tajmer", podesavanje("lora.tajmer", 20)));
		cekajPotez(p);
	}

	void baci(Partija p, int s, int slot) throws Exception {
		if (p.naPotezu != s || p.odabranaIgra == 0)
			return;
		if (slot < 0 || slot > 7 || !dozvoljena(p, s, slot)) {
			posalji(p.klijenti[s], "poruka", LoraServer.jo("tekst", slot >= 0 && slot < 8 && p.ruke[s][slot] != 0 ? "Moraš da odgovoriš na boju." : "Ta karta je već odigrana.", "reset", 1));
			return;
		}
		int karta = p.ruke[s][slot], nosi = -1;
		p.ruke[s][slot] = 0;
		boolean obrisiSto = false, krajDeljenja = true;
		for (int[] r : p.ruke)
			for (int x : r)
				krajDeljenja &= x == 0;
		if (p.odabranaIgra == 7) {
			if (p.redjanjePrva == -1)
				p.redjanjePrva = karta % 10;
			p.stoPoBoji[karta / 10 - 1] = karta;
			p.naPotezu = (s + 1) % 4;
		} else {
			p.sto.add(karta);
			p.naPotezu = (s + 1) % 4;
			if (p.sto.size() == 4) {
				nosi = p.prvi;
				for (int j = 1; j < 4; j++) {
					int k = p.sto.get(j), naj = p.sto.get((nosi - p.prvi + 4) % 4);
					if (k / 10 == p.sto.get(0) / 10 && k % 10 < naj % 10)
						nosi = (p.prvi + j) % 4;
				}
				p.poenaIgra[nosi]++;
				p.sto.clear();
				p.prvi = p.naPotezu = nosi;
				obrisiSto = true;
			}
		}
		JSONArray medalje = new JSONArray();
		if (krajDeljenja) {
			for (int i = 0; i < 4; i++)
				p.poena[i] += p.poenaIgra[i];
			p.deljenja++;
			p.naPotezu = p.deljenja < 28 ? p.odigraneIgre.size() % 4 : 10;
			if (p.deljenja >= 28)
				krajPartije(p, medalje);
		}
		svima(p, "bacenaKarta", LoraServer.jo("igrac", s, "bacenaKarta", karta, "kartaPoRedu", slot, "obrisiSto", obrisiSto,
				"krajDeljenja", krajDeljenja, "odigrano", p.deljenja, "naPotezu", p.naPotezu, "tajmer", podesavanje("lora.tajmer", 20),
				"nosi", nosi, "redjanjePrva", p.redjanjePrva, "igraci", igraciJson(p, false), "medalje", medalje));
		if (p.kraj)
			return;
		if (krajDeljenja)
			kasnije(2L * podesavanje("lora.pauza", 700), () -> podeli(p));
		else
			cekajPotez(p);
	}

	/** 10/6/3/1 by points (a seat given up gets 0), the players' statistics, and what they earned. */
	void krajPartije(Partija p, JSONArray medalje) throws Exception {
		p.kraj = true;
		Integer[] red = { 0, 1, 2, 3 };
		java.util.Arrays.sort(red, (a, b) -> p.poena[b] - p.poena[a]);
		int[] nagrade = { 10, 6, 3, 1 };
		for (int m = 0; m < 4; m++) {
			int s = red[m];
			p.poenaPartija[s] = p.odustao[s] ? 0 : nagrade[m];
			if (p.sedista[s] <= 0 || p.odustao[s])
				continue;
			JSONObject ig = server.igraci.get(p.sedista[s]);
			int pp = p.poenaPartija[s], staraTitula = ig.getInt("titula"), stariNivo = ig.getInt("poena_ukupno") / 50;
			for (String k : new String[] { "odigrano_partija", "odigrano_partija_mesec", "igara_danas", "mesto" + (m + 1) })
				ig.put(k, ig.getInt(k) + 1);
			ig.put("poena_mesec", ig.getInt("poena_mesec") + pp).put("poena_ukupno", ig.getInt("poena_ukupno") + pp).put("poslednja_igra", LocalDate.now().toString());
			ig.put("uzastopno_mesto123", m < 3 ? ig.getInt("uzastopno_mesto123") + 1 : 0);
			ig.put("najduze_mesto123", Math.max(ig.getInt("najduze_mesto123"), ig.getInt("uzastopno_mesto123")));
			if (p.privatna == 3)
				ig.put("ls_igara", ig.optInt("ls_igara") + 1).put("ls_poena", ig.optInt("ls_poena") + pp).put("igara_mesec_ls", ig.optInt("igara_mesec_ls") + 1);
			JSONObject clan = p.liga == null ? null : server.lige.get(p.liga).getJSONObject("clanovi").optJSONObject("" + p.sedista[s]);
			if (clan != null)
				clan.put("poena", clan.getInt("poena") + pp).put("partija", clan.getInt("partija") + 1);
			int titula = staraTitula;
			while (titula < 7 && LoraServer.PRAGOVI[titula + 1] <= ig.getInt("poena_mesec") + ig.getInt("poena_preneto"))
				titula++;
			if (titula > staraTitula) {
				ig.put("titula", titula).put("tokenas", ig.getInt("tokenas") + 10);
				medalje.put(LoraServer.jo("igrac", s, "tip", "titula", "tokena", 10, "vrednost", new JSONArray()
						.put(LoraServer.jo("naziv", LoraServer.TITULE[staraTitula], "poena", LoraServer.PRAGOVI[staraTitula]))
						.put(LoraServer.jo("naziv", LoraServer.TITULE[titula], "poena", LoraServer.PRAGOVI[titula]))));
			}
			int nivo = ig.getInt("poena_ukupno") / 50;
			if (nivo > stariNivo) {
				ig.put("tokenas", ig.getInt("tokenas") + 5);
				medalje.put(LoraServer.jo("igrac", s, "tip", "nivo", "tokena", 5, "vrednost", LoraServer.jo("nivo", nivo, "poena", nivo * 50)));
			}
			if (m == 0) {
				ig.put("pehara", ig.optInt("pehara") + 1).put("pehara_mesec", ig.optInt("pehara_mesec") + 1);
				medalje.put(LoraServer.jo("igrac", s, "tip", "medalja", "tokena", 0, "vrednost",
						LoraServer.jo("naziv", "Pobednik", "slika", "pobeda", "razlog", "Prvo mesto u partiji " + p.id + ".")));
			}
		}
	}
}
