/*
 * Serves the client's HTTP requests through one synchronized handler that picks an action by the
 * first path segment. The email, password and Facebook logins create a random "sessid/hash"
 * session pair in memory. Every other request, apart from a few pages, must end its path with that
 * pair, and is answered from the shared player and league maps. Short numeric sessions with a hex
 * hash open the menu and league HTML pages. Games are created and looked up through IgraServer,
 * and start must run before any request is served.
 */
package com.lanrono.lora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Lora server, which no registry serves: a plain HTTP server on this machine that
 * answers what the client asks (shared/server-protocol.md) from players, leagues and prices kept in
 * memory, seeded from stubs/seed.json. The socket.io game is IgraServer. It is not the real server:
 * no real Lora rules, mail or payments. Settings (system properties): lora.port (HTTP, 8765),
 * lora.sioPort (socket.io, 8766), lora.minor (the ping's minor, 3), lora.seed (seed file), and the
 * game's settings in IgraServer.
 */
public class LoraServer {
	static final String[] TITULE = { "Dunster", "Kibicer", "Blefer", "Šegrt", "Majstor", "Velemajstor", "Kralj", "Šampion" };
	static final int[] PRAGOVI = { 0, 10, 30, 100, 200, 500, 1000, 2000 };
	static final String[] PRIVATNO = { "email", "lozinka", "fbid", "token", "pin", "prijatelji", "odgovori", "lige", "novi" };

	public final Map<Integer, JSONObject> igraci = new HashMap<Integer, JSONObject>();
	final Map<Integer, JSONObject> lige = new HashMap<Integer, JSONObject>();
	JSONObject cenesms;
	final Map<String, Integer> sesije = new HashMap<String, Integer>();
	final Map<Integer, Integer> kratkeSesije = new HashMap<Integer, Integer>();
	final Map<Integer, String> kratkiHash = new HashMap<Integer, String>();
	final Random random = new Random();
	int sledeciId = 100, sledeciUredjaj = 1;
	final int httpPort, minor;
	final IgraServer igra;
	HttpServer http;

	public LoraServer(int httpPort, int sioPort, int minor, String seed) throws Exception {
		this.httpPort = httpPort;
		this.minor = minor;
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
		JSONArray ja = s.getJSONArray("igraci");
		for (int i = 0; i < ja.length(); i++)
			igraci.put(ja.getJSONObject(i).getInt("id"), ja.getJSONObject(i));
		ja = s.getJSONArray("lige");
		for (int i = 0; i < ja.length(); i++)
			lige.put(ja.getJSONObject(i).getInt("id"), ja.getJSONObject(i));
		cenesms = s.getJSONObject("cenesms");
		igra = new IgraServer(this, sioPort);
	}

	public static void main(String[] args) throws Exception {
		LoraServer server = new LoraServer(Integer.getInteger("lora.port", 8765), Integer.getInteger("lora.sioPort", 8766),
				Integer.getInteger("lora.minor", 3), System.getProperty("lora.seed", "stubs/seed.json"));
		server.start();
		System.out.println("Stand-in Lora server: http://localhost:" + server.httpPort + ", socket.io on port " + server.igra.port);
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::obradi);
		http.start();
		igra.start();
	}

	public void stop() {
		http.stop(0);
		igra.stop();
	}

	// ------------------------------------------------------------------ helpers

	static Map<String, String> parametri(HttpExchange ex) throws Exception {
		String q = ex.getRequestURI().getRawQuery();
		if (ex.getRequestMethod().equals("POST")) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			in.transferTo(bo);
			q = bo.toString("UTF-8");
		}
		Map<String, String> m = new HashMap<String, String>();
		if (q != null)
			for (String par : q.split("&")) {
				int i = par.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	static void posalji(HttpExchange ex, int status, String tekst, String tip) throws Exception {
		byte[] b = tekst.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tip + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	static JSONObject jo(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	String novaSesija(int id) {
		String s = Long.toHexString(random.nextLong() & Long.MAX_VALUE), h = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sesije.put(s + "/" + h, id);
		return s + "/" + h;
	}

	/** The player of a session pair, or null. */
	JSONObject igrac(String s, String h) {
		Integer id = sesije.get(s + "/" + h);
		return id == null ? null : igraci.get(id);
	}

	JSONObject igracJson(JSONObject ig) throws Exception {
		JSONObject o = new JSONObject(ig.toString());
		for (String k : PRIVATNO)
			o.remove(k);
		return o;
	}

	int kratkaSesija(int id) {
		int s = 1000 + random.nextInt(9000);
		while (kratkeSesije.containsKey(s))
			s++;
		kratkeSesije.put(s, id);
		kratkiHash.put(s, Integer.toHexString(random.nextInt(0xfffff)));
		return s;
	}

	public JSONObject poEmailu(String email) throws Exception {
		for (JSONObject ig : igraci.values())
			if (email.equalsIgnoreCase(ig.optString("email")))
				return ig;
		return null;
	}

	String loggedIn(JSONObject ig) throws Exception {
		String[] sh = novaSesija(ig.getInt("id")).split("/");
		return jo("akcija", "loggedIn", "sessid", sh[0], "hash", sh[1]).toString();
	}

	static String lozinka(Random r) {
		return Integer.toString(100000 + r.nextInt(900000));
	}

	// ------------------------------------------------------------------ requests

	synchronized void obradi(HttpExchange ex) {
		try {
			String[] p = ex.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> par = parametri(ex);
			String a = p[0];
			if (a.equals("ping")) {
				posalji(ex, 200, jo("akcija", "pong", "minor", minor, "msg", "Lora server (zamena) na ovom računaru.").toString(), "application/json");
			} else if (a.equals("prijavaEmailAndroid2")) {
				posalji(ex, 200, prijavaEmail(par), "application/json");
			} else if (a.equals("prijavaPasswordSubmit")) {
				posalji(ex, 200, prijavaLozinka(par), "application/json");
			} else if (a.equals("androidlogin")) {
				JSONObject nadjen = null;
				for (JSONObject ig : igraci.values())
					if (ig.has("fbid") && ig.getString("fbid").equals(par.get("fbid")) && ig.getString("token").equals(par.get("token")))
						nadjen = ig;
				if (nadjen == null)
					posalji(ex, 403, "Neispravan Facebook nalog", "text/plain");
				else
					posalji(ex, 200, "<script>document.location='/meni/" + novaSesija(nadjen.getInt("id")) + "'</script>", "text/html");
			} else if (a.equals("pravila") || a.equals("prijavaForgotPass.html") || (p.length == 3 && (a.equals("meni") || a.equals("lige")) && kratkeSesije.containsKey(broj(p[1])))) {
				posalji(ex, 200, stranica(a, p), "text/html");
			} else if (a.equals("meni") && p.length == 3 && igrac(p[1], p[2]) != null) {
				posalji(ex, 200, "<html><body><h1>Lora</h1><p>Igrač: " + igrac(p[1], p[2]).getString("ime") + "</p></body></html>", "text/html");
			} else {
				// the rest is asked with a session pair at the end of the path
				JSONObject ig = p.length >= 3 ? igrac(p[p.length - 2], p[p.length - 1]) : null;
				if (ig == null) {
					posalji(ex, 403, "Nisi prijavljen", "text/plain");
					return;
				}
				String[] odgovor = sPrijavom(a, p, par, ig);
				posalji(ex, Integer.parseInt(odgovor[0]), odgovor[1], odgovor[0].equals("200") ? "application/json" : "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				posalji(ex, 500, "Greska servera: " + e, "text/plain");
			} catch (Exception e2) {
			}
		}
	}

	static int broj(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	String stranica(String a, String[] p) throws Exception {
		String telo;
		if (a.equals("pravila"))
			telo = "<h1>Pravila Lore</h1><p>Partija ima 28 igara: svaki igrač bira svih 7 igara po jednom. Partija košta 40 tokena.</p>";
		else if (a.equals("prijavaForgotPass.html"))
			telo = "<h1>Promena lozinke</h1><p>Unesi e-mail adresu i poslaćemo ti novu lozinku.</p>";
		else {
			int s = broj(p[1]);
			if (!p[2].equals(kratkiHash.get(s)))
				return "<html><body><p>Sesija je istekla.</p></body></html>";
			JSONObject ig = igraci.get(kratkeSesije.get(s));
			telo = "<h1>" + (a.equals("lige") ? "Privatne lige" : "Lora") + "</h1><p>Igrač: " + ig.getString("ime") + "</p>";
		}
		return "<html><body>" + telo + "</body></html>";
	}

	String prijavaEmail(Map<String, String> par) throws Exception {
		if (par.containsKey("sessid") && par.containsKey("hash")) {
			JSONObject ig = igrac(par.get("sessid"), par.get("hash"));
			if (ig != null)
				return loggedIn(ig);
		}
		String email = par.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return jo("akcija", "Neispravna e-mail adresa.").toString();
		JSONObject ig = poEmailu(email);
		if (par.containsKey("forgot")) {
			if (ig == null)
				return jo("akcija", "Ne postoji nalog sa tom e-mail adresom.").toString();
			ig.put("lozinka", lozinka(random));
			System.out.println("MAIL za " + email + ": nova lozinka za Loru je " + ig.getString("lozinka"));
			return jo("akcija", "sent", "id", ig.getInt("id")).toString();
		}
		if (ig != null && !ig.optBoolean("novi"))
			return jo("akcija", "askPWD", "id", ig.getInt("id")).toString();
		if (!par.containsKey("korakdva"))
			return jo("akcija", "confirmSEND").toString();
		if (ig != null) {
			System.out.println("MAIL za " + email + ": lozinka za Loru je " + ig.getString("lozinka"));
			return jo("akcija", "sentBefore", "id", ig.getInt("id")).toString();
		}
		ig = jo("id", sledeciId++, "email", email, "lozinka", lozinka(random), "novi", true);
		igraci.put(ig.getInt("id"), ig);
		System.out.println("MAIL za " + email + ": potvrdi adresu, lozinka za Loru je " + ig.getString("lozinka"));
		return jo("akcija", "sent", "id", ig.getInt("id")).toString();
	}

	String prijavaLozinka(Map<String, String> par) throws Exception {
		JSONObject ig = igraci.get(broj(par.getOrDefault("id", "0")));
		if (ig == null || !ig.optString("lozinka", "\0").equals(par.get("password")))
			return jo("akcija", "Pogrešna lozinka.").toString();
		if (par.containsKey("pin")) {
			JSONObject fb = null;
			for (JSONObject x : igraci.values())
				if (par.get("pin").equals(x.optString("pin", null)))
					fb = x;
			if (fb == null)
				return jo("akcija", "Pogrešan PIN broj.").toString();
			fb.remove("pin");
			fb.put("email", ig.getString("email"));
			fb.put("lozinka", ig.getString("lozinka"));
			igraci.remove(ig.getInt("id"));
			return loggedIn(fb);
		}
		if (par.containsKey("snimi")) {
			if (!ig.optBoolean("novi"))
				return jo("akcija", "doubleClick").toString();
			String ime = par.getOrDefault("ime", "").trim();
			if (ime.isEmpty())
				return jo("akcija", "Unesi ime i prezime.").toString();
			JSONObject nov = new JSONObject(igraci.get(2).toString());
			for (Iterator<?> it = nov.keys(); it.hasNext();) {
				String k = (String) it.next();
				if (nov.get(k) instanceof Integer)
					nov.put(k, 0);
			}
			nov.put("id", ig.getInt("id")).put("ime", ime).put("pol", "z".equals(par.get("pol")) ? 2 : 1).put("email", ig.getString("email"))
					.put("lozinka", ig.getString("lozinka")).put("tokena", 100).put("tokenas", 100).put("sfx", 15).put("auto_token", 50)
					.put("poslednja_igra", LocalDate.now().toString()).put("prijatelji", new JSONArray()).put("odgovori", new JSONArray())
					.put("lige", new JSONArray());
			igraci.put(ig.getInt("id"), nov);
			return loggedIn(nov);
		}
		if (ig.optBoolean("novi"))
			return jo("akcija", "askFB").toString();
		return loggedIn(ig);
	}

	String[] ok(Object o) {
		return new String[] { "200", o.toString() };
	}

	String[] sPrijavom(String a, String[] p, Map<String, String> par, JSONObject ig) throws Exception {
		int id = ig.getInt("id");
		if (a.equals("json") && p[1].equals("userdata6")) {
			String uredjaj = p[2].equals("0") ? "D" + (sledeciUredjaj++) : "";
			JSONArray odgovori = new JSONArray();
			JSONArray sviOdgovori = ig.optJSONArray("odgovori");
			for (int i = 0; sviOdgovori != null && i < sviOdgovori.length(); i++)
				if (!sviOdgovori.getJSONObject(i).optBoolean("procitano"))
					odgovori.put(sviOdgovori.getJSONObject(i));
			int pehara = ig.optInt("pehara");
			return ok(jo("igrac", igracJson(ig), "nastavi", igra.partijeIgraca(id).size(),
					"hostovi", new JSONArray().put("localhost:" + igra.port), "cenesms", cenesms, "device", uredjaj, "odgovori", odgovori,
					"lmNext", " " + (pehara / 100 + 1), "lmPehara", pehara, "lmNextPeh", (pehara / 100 + 1) * 100, "lmMesec", ig.optInt("pehara_mesec")));
		}
		if (a.equals("igraj") || a.equals("novaigra")) {
			IgraServer.Partija nastavi = null;
			for (IgraServer.Partija x : igra.partijeIgraca(id))
				if (x.privatna == 0)
					nastavi = x;
			if (nastavi != null)
				return ok(jo("action", "play", "node", 0, "partija", nastavi.id));
			if (ig.getInt("tokena") < 40)
				return ok(jo("action", "kupitoken", "poruka", "Za partiju je potrebno zlatnih tokena", "potrebno", 40, "ima", ig.getInt("tokena")));
			if (a.equals("igraj"))
				return ok(jo("action", "novaigra", "host", "localhost:" + httpPort));
			ig.put("tokena", ig.getInt("tokena") - 40);
			return ok(jo("action", "play", "node", 0, "partija", igra.nova(id, 0, null, null).id));
		}
		if (a.equals("igrajls") || a.equals("igrajligu")) {
			Integer liga = a.equals("igrajligu") ? broj(p[1]) : null;
			if (liga == null && !(ig.getInt("titula") > 5 || (ig.getInt("medalje") & 2048) == 2048))
				return new String[] { "403", "Liga šampiona je za titule Kralj i Šampion." };
			if (liga != null && !lige.containsKey(liga))
				return new String[] { "404", "Nema te lige." };
			if (liga != null && !lige.get(liga).getJSONObject("clanovi").has("" + id))
				return new String[] { "403", "Nisi član ove lige." };
			if (ig.getInt("tokena") < 40)
				return ok(jo("action", "kupitoken", "poruka", "Za partiju je potrebno zlatnih tokena", "potrebno", 40, "ima", ig.getInt("tokena")));
			ig.put("tokena", ig.getInt("tokena") - 40);
			return ok(jo("action", "play", "node", 0, "partija", igra.nova(id, liga == null ? 3 : 10, null, liga).id));
		}
		if (a.equals("partije")) {
			JSONArray ja = new JSONArray();
			for (IgraServer.Partija x : igra.partijeIgraca(id)) {
				JSONArray imena = new JSONArray();
				for (int s = 0; s < 4; s++)
					if (x.sedista[s] != null)
						imena.put(jo("ime", x.ime(s)));
				ja.put(jo("partija", jo("nod", 0, "partija", x.id, "privatna", x.privatna, "lozinka", x.lozinka == null ? "" : x.lozinka), "igraci", imena));
			}
			return ok(jo("partije", ja));
		}
		if (a.equals("privatnaKreiraj")) {
			boolean zlatni = "zlatni".equals(par.get("tokeni"));
			boolean vip = (ig.getInt("medalje") & 1048576) == 1048576;
			String kljuc = zlatni ? "tokena" : "tokenas";
			int cena = zlatni ? 50 : (vip ? 50 : 160);
			if (zlatni && vip)
				return new String[] { "403", "VIP igrači plaćaju srebrnim tokenima." };
			if (ig.getInt(kljuc) < cena)
				return ok(jo("action", "kupitoken", "poruka", "Za privatnu partiju je potrebno " + (zlatni ? "zlatnih" : "srebrnih") + " tokena",
						"potrebno", cena, "ima", ig.getInt(kljuc)));
			ig.put(kljuc, ig.getInt(kljuc) - cena);
			IgraServer.Partija x = igra.nova(id, 1, Integer.toString(1000 + random.nextInt(9000)), null);
			return ok(jo("action", "play", "node", 0, "partija", x.id, "lozinka", x.lozinka));
		}
		if (a.equals("privatnaUdji")) {
			IgraServer.Partija x = igra.udji(id, par.getOrDefault("lozinka", ""));
			if (x == null)
				return new String[] { "404", "Pogrešna lozinka ili je partija već počela." };
			return ok(jo("node", 0, "partija", x.id));
		}
		if (a.equals("lige") && p.length == 3) {
			JSONArray ja = new JSONArray();
			JSONArray mojeLige = ig.optJSONArray("lige");
			for (int i = 0; mojeLige != null && i < mojeLige.length(); i++) {
				JSONObject l = lige.get(mojeLige.getInt(i));
				JSONObject clan = l.getJSONObject("clanovi").optJSONObject("" + id);
				ja.put(jo("id", l.getInt("id"), "ime", l.getString("ime"), "min_partija", l.getInt("min_partija"), "pocetak", l.getString("pocetak"),
						"kraj", l.getString("kraj"), "poena", clan == null ? 0 : clan.getInt("poena"), "partija", clan == null ? 0 : clan.getInt("partija")));
			}
			int s = kratkaSesija(id);
			return ok(jo("data", ja, "sessid", s, "hash", kratkiHash.get(s)));
		}
		if (a.equals("liga") || (a.equals("json") && p[1].equals("liga"))) {
			boolean aktivna = a.equals("json");
			JSONObject l = lige.get(broj(p[aktivna ? 2 : 1]));
			if (l == null)
				return new String[] { "404", "Nema te lige." };
			if (aktivna) {
				for (IgraServer.Partija x : igra.partije.values())
					if (x.liga != null && x.liga == l.getInt("id") && !x.kraj) {
						JSONArray imena = new JSONArray();
						for (int s = 0; s < 4; s++)
							if (x.sedista[s] != null)
								imena.put(jo("ime", x.ime(s)));
						String b64 = Base64.getEncoder().encodeToString(jo("nod", 0, "soba", x.id, "igraci", imena).toString().getBytes(StandardCharsets.UTF_8));
						return ok(b64);
					}
				return new String[] { "404", "Nema aktivne partije u ligi." };
			}
			JSONArray tabela = new JSONArray();
			List<JSONObject> redovi = new ArrayList<JSONObject>();
			JSONObject clanovi = l.getJSONObject("clanovi");
			for (Iterator<?> it = clanovi.keys(); it.hasNext();) {
				String k = (String) it.next();
				JSONObject c = clanovi.getJSONObject(k);
				redovi.add(jo("id", Integer.parseInt(k), "ime", igraci.get(Integer.parseInt(k)).getString("ime"), "poena", c.getInt("poena"),
						"partija", c.getInt("partija"), "prosek", c.getInt("partija") == 0 ? 0.0 : c.getInt("poena") / (double) c.getInt("partija")));
			}
			sortiraj(redovi, "poena");
			for (JSONObject r : redovi)
				tabela.put(r);
			long sekundi = ChronoUnit.SECONDS.between(LocalDateTime.now(), LocalDate.parse(l.getString("kraj")).plusDays(1).atStartOfDay());
			return ok(jo("seconds", (int) sekundi, "liga", jo("min_partija", l.getInt("min_partija")), "tabela", tabela));
		}
		if (a.equals("json") && p[1].equals("menils")) {
			return ok(jo("igrac", jo("igara_mesec_ls", ig.optInt("igara_mesec_ls"), "pol", ig.getInt("pol")), "ranglista", rangLista("lsppro", ig)));
		}
		if (a.equals("ranglista100")) {
			return ok(jo("data", rangLista(p[1], ig)));
		}
		if (a.equals("getShortSession")) {
			int s = kratkaSesija(id);
			return ok(jo("sessid", s, "hash", kratkiHash.get(s)));
		}
		if (a.equals("supportread")) {
			JSONArray odgovori = ig.optJSONArray("odgovori");
			for (int i = 0; odgovori != null && i < odgovori.length(); i++)
				odgovori.getJSONObject(i).put("procitano", true);
			return ok(jo("status", 1));
		}
		if (a.equals("proverikod")) {
			// billing stand-in: no code is ever accepted, the purchase stays unpaid
			return ok(jo("status", 0));
		}
		return new String[] { "404", "Nepoznat zahtev" };
	}

	static void sortiraj(List<JSONObject> l, final String kljuc) {
		Collections.sort(l, (x, y) -> Double.compare(y.optDouble(kljuc, 0), x.optDouble(kljuc, 0)));
	}

	/**
	 * A rank list computed from the players. Averages of players with at least 10 games count as
	 * qualified and go up by 100.
	 */
	JSONArray rangLista(String kod, JSONObject ja) throws Exception {
		List<JSONObject> redovi = new ArrayList<JSONObject>();
		JSONArray prijatelji = ja.optJSONArray("prijatelji");
		for (JSONObject ig : igraci.values()) {
			if (ig.optBoolean("novi"))
				continue;
			boolean prijatelj = ig.getInt("id") == ja.getInt("id");
			for (int i = 0; prijatelji != null && i < prijatelji.length(); i++)
				prijatelj |= prijatelji.getInt(i) == ig.getInt("id");
			if ((kod.equals("prm") || kod.equals("pru") || kod.equals("ptm") || kod.equals("ptu")) && !prijatelj)
				continue;
			double v;
			JSONObject r = jo("id", ig.getInt("id"), "ime", ig.getString("ime"), "titula", TITULE[ig.getInt("titula")]);
			if (kod.equals("pm") || kod.equals("prm"))
				v = ig.getInt("poena_mesec");
			else if (kod.equals("pu") || kod.equals("pru"))
				v = ig.getInt("poena_ukupno");
			else if (kod.equals("ppm"))
				v = ig.getInt("poena_prethodni_mesec");
			else if (kod.equals("tm") || kod.equals("ptm"))
				v = ig.getInt("najbolji_skor_meseca");
			else if (kod.equals("ptu"))
				v = ig.getInt("najbolji_skor");
			else if (kod.equals("uz"))
				v = ig.getInt("uzastopno_mesto123");
			else if (kod.equals("pp")) {
				int n = ig.getInt("odigrano_partija_mesec");
				v = n == 0 ? 0 : ig.getInt("poena_mesec") / (double) n + (n >= 10 ? 100 : 0);
			} else if (kod.equals("lsppro")) {
				int n = ig.optInt("ls_igara");
				if (n == 0)
					continue;
				v = ig.optInt("ls_poena") / (double) n + (n >= 10 ? 100 : 0);
				r.put("igara", n);
			} else
				throw new IllegalArgumentException("nepoznata lista " + kod);
			r.put("vrednost", v);
			redovi.add(r);
		}
		sortiraj(redovi, "vrednost");
		// the best games are the ones with the fewest points
		if (kod.equals("tm") || kod.equals("ptm") || kod.equals("ptu"))
			Collections.reverse(redovi);
		JSONArray rez = new JSONArray();
		for (int i = 0; i < redovi.size() && i < 100; i++)
			rez.put(redovi.get(i));
		return rez;
	}
}
