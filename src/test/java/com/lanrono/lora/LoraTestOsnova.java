/*
 * Builds one game shared by all test classes. pokreni starts a LoraServer on two free ports, fakes
 * OpenGL with a proxy, and runs LoraGame on the headless backend with a resolver that records
 * browser opens and SMS. It then installs TestInput and an 800x450 graphics. Tests act through
 * naRenderu and the helpers built on it, which run each step on the render thread and wait for it,
 * so game state is not touched from the JUnit thread. dodir and klikni turn camera points into
 * one-frame touches, and cekaj polls a condition until it holds.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.lanrono.lora.desktop.DesktopActionResolver;
import com.lanrono.lora.stub.LoraServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/**
 * One game for all tests: LoraGame on the headless backend, joined to the desktop resolver and to
 * the stand-in server from stubs/, as the desktop start joins them.
 */
public abstract class LoraTestOsnova {
	/**
	 * Static, so pokreni's early return lets every later test class reuse the same game and
	 * server.
	 */
	static LoraGame gameM;
	static LoraServer server;
	static int port, sioPort;
	static TestInput input = new TestInput();
	/**
	 * URLs passed to openInBrowser, kept for assertions.
	 */
	static final Set<String> otvoreno = new HashSet<String>();
	/**
	 * Each SMS is appended as "number: text", with no separator between messages.
	 */
	static final StringBuilder poslatSMS = new StringBuilder();

	/** Touches, keys and prompts that a test sets; the prompt's listener waits for an answer. */
	static class TestInput extends MockInput {
		int x, y;
		/**
		 * dodir is a touch that starts in this frame; drzi is a touch held on.
		 */
		boolean dodir, drzi;
		Set<Integer> tasteri = new HashSet<Integer>();
		/**
		 * The listener of the last prompt, kept until odgovori answers it.
		 */
		Input.TextInputListener prompt;
		String naslov, tekst;

		public int getX() { return x; }
		public int getY() { return y; }
		public boolean justTouched() { return dodir; }
		public boolean isTouched() { return dodir || drzi; }
		public boolean isKeyPressed(int k) { return tasteri.contains(k); }
		public void getTextInput(Input.TextInputListener l, String naslov, String tekst, String hint) {
			prompt = l;
			this.naslov = naslov;
			this.tekst = tekst;
		}
		public void getTextInput(Input.TextInputListener l, String naslov, String tekst, String hint, Input.OnscreenKeyboardType t) {
			getTextInput(l, naslov, tekst, hint);
		}
	}

	static int slobodanPort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed before returning so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void pokreni() throws Exception {
		if (gameM != null)
			return;
		System.setProperty("lora.pauza", "20");
		System.setProperty("lora.odbrojavanje", "0");
		System.setProperty("lora.tajmer", "5");
		System.setProperty("lora.deljenja", "1");
		port = slobodanPort();
		sioPort = slobodanPort();
		server = new LoraServer(port, sioPort, 3, "stubs/seed.json");
		server.start();
		// With no real OpenGL context, every GL call goes to this proxy.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (p, m, a) -> {
			// For shader and program status queries, 1 is written for compile and link status and
			// 0 otherwise, so shaders count as compiled and linked.
			if ((m.getName().equals("glGetShaderiv") || m.getName().equals("glGetProgramiv")) && a[2] instanceof IntBuffer)
				((IntBuffer) a[2]).put(0, ((Integer) a[1] == GL20.GL_COMPILE_STATUS || (Integer) a[1] == GL20.GL_LINK_STATUS) ? 1 : 0);
			Class<?> r = m.getReturnType();
			// Every other call returns 1, false, 0f, "" or null according to its return type, so
			// calls that create GL objects get handle 1.
			return r == int.class ? 1 : r == boolean.class ? false : r == float.class ? 0f : r == String.class ? "" : null;
		});
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// A new preferences directory for each run, so values such as protokol stored by earlier
		// runs are not read back.
		config.preferencesDirectory = ".prefs-test/" + System.nanoTime();
		LoraGame game = new LoraGame(new DesktopActionResolver("http://localhost:" + port) {
			public void openInBrowser(String url) {
				otvoreno.add(url);
			}

			public String sendSMS(String broj, String tekst) {
				poslatSMS.append(broj + ": " + tekst);
				return super.sendSMS(broj, tekst);
			}
		});
		new HeadlessApplication(game, config);
		// Set after the application is built, since the headless backend installs its own input
		// when it starts.
		Gdx.input = input;
		// gameM is still null here, so cekaj runs this condition on the calling thread until
		// create has built the screens.
		cekaj("create", () -> game.gameScreen != null);
		final Graphics prava = Gdx.graphics;
		// Swapped in after create, so screens built later see 800x450; delta time still comes from
		// the backend's graphics.
		Gdx.graphics = new MockGraphics() {
			public int getWidth() { return 800; }
			public int getHeight() { return 450; }
			public float getDeltaTime() { return prava.getDeltaTime(); }
		};
		// Assigned last; from now on cekaj runs its conditions on the render thread.
		gameM = game;
	}

	static <T> T naRenderu(Callable<T> c) throws Exception {
		// Already on the render thread: the step runs directly, because posting it and waiting
		// would block on itself.
		if (Thread.currentThread().getName().equals("HeadlessApplication"))
			return c.call();
		final AtomicReference<Object> rez = new AtomicReference<Object>();
		final CountDownLatch l = new CountDownLatch(1);
		Gdx.app.postRunnable(() -> {
			try {
				rez.set(c.call());
			} catch (Throwable t) {
				rez.set(t);
			}
			l.countDown();
		});
		if (!l.await(20, java.util.concurrent.TimeUnit.SECONDS))
			fail("render ne odgovara");
		if (rez.get() instanceof Throwable)
			throw new AssertionError((Throwable) rez.get());
		@SuppressWarnings("unchecked")
		T t = (T) rez.get();
		return t;
	}

	static void radi(Runnable r) throws Exception {
		naRenderu(() -> {
			r.run();
			return null;
		});
	}

	static void cekaj(String sta, Callable<Boolean> uslov) throws Exception {
		// 800 polls 50 ms apart give a condition about 40 seconds before the test fails.
		for (int i = 0; i < 800; i++) {
			if (gameM == null ? uslov.call() : naRenderu(uslov))
				return;
			Thread.sleep(50);
		}
		fail("nije se desilo: " + sta);
	}

	/** A touch at a point of the camera (0,0 in the middle of the 800x450 screen), one frame long. */
	static void dodir(float x, float y) throws Exception {
		radi(() -> {
			// Example: camera point 0,0 becomes window pixel 400,225; camera point 100,50 becomes
			// 500,175.
			input.x = (int) (x + 400);
			input.y = (int) (225 - y);
			input.dodir = true;
			// One render with dodir set, so handleControls sees justTouched in this frame only.
			gameM.getScreen().render(0);
			input.dodir = false;
		});
	}

	static void klikni(MenuButton b) throws Exception {
		dodir(b.getBounds().x + b.getBounds().width / 2, b.getBounds().y + b.getBounds().height / 2);
	}

	/** The back key pressed for one frame and let go in the next. */
	static void nazad() throws Exception {
		radi(() -> {
			// Q counts as back in handleControls; the second frame, with no key held, is the
			// release that triggers glavniMeni.
			input.tasteri.add(Input.Keys.Q);
			gameM.getScreen().render(0);
			input.tasteri.clear();
			gameM.getScreen().render(0);
		});
	}

	static void odgovori(String tekst) throws Exception {
		radi(() -> {
			Input.TextInputListener l = input.prompt;
			// The prompt is cleared before answering, so a new prompt opened by the answer is
			// kept.
			input.prompt = null;
			// A null answer cancels the prompt.
			if (tekst == null)
				l.canceled();
			else
				l.input(tekst);
		});
	}

	/** A private field of o's class or of a class above it, made accessible. */
	static Field nadjiPolje(Object o, String ime) throws NoSuchFieldException {
		// Walks up the class chain, so fields declared in BaseScreen are found on a subclass
		// instance; the first class that declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(ime);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(ime);
	}

	@SuppressWarnings("unchecked")
	static <T> T polje(Object o, String ime) throws Exception {
		return (T) nadjiPolje(o, ime).get(o);
	}

	/** Sets a private field of o on the render thread. */
	static void postavi(Object o, String ime, Object vrednost) throws Exception {
		naRenderu(() -> {
			nadjiPolje(o, ime).set(o, vrednost);
			return null;
		});
	}

	static String http(String metod, String putanja, String telo) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + putanja).openConnection();
		c.setRequestMethod(metod);
		if (telo != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(telo.getBytes(StandardCharsets.UTF_8));
		}
		// Status 400 and above reads the error stream, so the error body is returned instead of an
		// exception being thrown.
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Logs in through the stand-in and opens the main menu with that session, as the splash does. */
	static void prijavi(int id) throws Exception {
		JSONObject o = sesija(id);
		radi(() -> {
			gameM.privatnaScreen = null;
			gameM.prefs.putInteger("protokol", 0);
			gameM.splashScreen.minor = 3;
			gameM.setScreen(gameM.splashScreen);
			try {
				gameM.splashScreen.ulogujIgraca(o.getString("sessid"), o.getString("hash"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The menu must have finished loading; after login the game may open odgovoriScreen
		// instead, and either counts.
		cekaj("glavni meni", () -> !gameM.menuScreen.ucitavanje && (gameM.getScreen() == gameM.menuScreen || gameM.getScreen() == gameM.odgovoriScreen));
	}

	static JSONObject sesija(int id) throws Exception {
		JSONObject ig = naRenderu(() -> server.igraci.get(id));
		if (!ig.has("lozinka")) {
			// The answer is split on slashes and single quotes, and its parts 3 and 4 are taken as
			// sessid and hash.
			String[] sh = http("POST", "/androidlogin/1.0", "fbid=" + ig.getString("fbid") + "&token=" + ig.getString("token")).split("/|'");
			return new JSONObject().put("sessid", sh[3]).put("hash", sh[4]);
		}
		String lozinka = ig.getString("lozinka");
		// Players with a password log in with json=yes, and the answer is read as the session
		// object.
		return new JSONObject(http("POST", "/prijavaPasswordSubmit", "id=" + id + "&password=" + lozinka + "&json=yes"));
	}

	/** The text that a font cache shows. */
	static String tekst(BitmapFontCache c) {
		StringBuilder sb = new StringBuilder();
		for (GlyphLayout l : c.getLayouts())
			for (GlyphLayout.GlyphRun r : l.runs) {
				for (BitmapFont.Glyph g : r.glyphs)
					sb.append((char) g.id);
				// One space after each glyph run, so a single-run name reads as "I2 ".
				sb.append(' ');
			}
		return sb.toString();
	}

	static String tekst(TableWidget t) throws Exception {
		// The table's data list, as its toString prints it.
		return polje(t, "data").toString();
	}

	static void cekajEkran(Class<?> klasa) throws Exception {
		// A BaseScreen that is still loading does not count as arrived.
		cekaj(klasa.getSimpleName(), () -> klasa.isInstance(gameM.getScreen()) && !(gameM.getScreen() instanceof BaseScreen && ((BaseScreen) gameM.getScreen()).ucitavanje));
	}

	static void izadjiIzIgre() throws Exception {
		GameScreen g = gameM.gameScreen;
		cekaj("welcome", () -> (float) polje(g, "connectWait") < 0);
		klikni((MenuButton) polje(g, "napustiButton"));
		// Leaving may end at once or first ask in a dialog; the confirm button is clicked only
		// while the game screen is still current.
		if (gameM.getScreen() == g)
			klikni((MenuButton) polje(g, "mbDialog1"));
		cekajEkran(MenuScreen.class);
	}

	/** Runs a step on the render thread with Gdx.app.exit only counted, and tells whether it was called. */
	static boolean izlazi(Runnable korak) throws Exception {
		final boolean[] izasao = { false };
		radi(() -> {
			com.badlogic.gdx.Application app = Gdx.app;
			Gdx.app = (com.badlogic.gdx.Application) Proxy.newProxyInstance(app.getClass().getClassLoader(), new Class<?>[] { com.badlogic.gdx.Application.class },
					(p, m, a) -> m.getName().equals("exit") ? izasao[0] = true : m.invoke(app, a));
			try {
				korak.run();
			} finally {
				Gdx.app = app;
			}
		});
		return izasao[0];
	}

	static BaseScreen ekran() throws Exception {
		// The cast fails for a current screen that is not a BaseScreen.
		return naRenderu(() -> (BaseScreen) gameM.getScreen());
	}
}
