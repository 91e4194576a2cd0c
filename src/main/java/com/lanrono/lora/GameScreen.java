/*
 * Runs one online card-game session: it lays out the table, hand, score boxes and dialogs, talks
 * to the game server over Socket.IO, and redraws everything each frame from its fields. setup must
 * run once before ucitajPartiju, which resets state and calls sio to connect. Server events reach
 * the render thread through Gdx.app.postRunnable, or through sioEvents and obradiEvent, and the
 * onMessage* methods rewrite the shared fields and sprite positions there. render handles input
 * through handleTouch, runs the timers and draws back to front. Actions go out through emit, and
 * each server seat is rotated by mojRedniBroj so the local player always sits in screen slot 0.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScreen implements Screen {
    
    /**
     * Replaced on every sio() call and disconnected first; izlaz checks it for null, but emit uses
     * it directly, so nothing may emit before sio has run.
     */
    private Socket socket = null;

    private LoraGame gameM;
    /**
     * Concurrent queue, so any thread may offer events; render polls it empty at the start of
     * every frame and passes each event to obradiEvent on the render thread.
     */
    private ConcurrentLinkedQueue<ServerEvent> sioEvents;
    private OrthographicCamera camera;
    private Vector3 touchPos;
    private SpriteBatch batch;

    private int brojPartije;
    private String hostname;
    private int nod;
    private int privatna;
    private int protokol = 0; //0=auto, 1=wbs, 2=xhr, 3=ssl, 4=wss, 5=https
    /**
     * Connection watchdog in seconds: -1 means idle, sio sets it to 0.1, render adds frame time
     * until 8, then shows the protocol dialog once and parks it at 20; the welcome handler sets it
     * back to -1.
     */
    private float connectWait = -1.0f;
    private boolean prikaziPoene = false;
    private boolean showSfxSettings = false;
    private boolean backPressed = false;
    /**
     * Chooses what the running timer belongs to: true draws the countdown under the "Baci kartu"
     * label for a card play, false draws the centred game-choice countdown.
     */
    private boolean jeTimerKarte;

    private Color skyBlue =  new Color(0.8f, 0.8f, 1.0f, 1.0f);
    private Color brick   =  new Color(1.0f, 0.6f, 0.2f, 1.0f);
    private Color[] bojeKarti =  {
        new Color(0.4f, 1.0f, 0.2f, 1.0f),
        new Color(1.0f, 0.73f, 0.2f, 1.0f),
        new Color(0.67f, 0.67f, 1.0f, 1.0f),
        new Color(1.0f, 0.2f, 0.2f, 1.0f) };
    private String[] nazivIgre = {
        "Minimum",
        "Maximum",
        "Srce sve ili ništa",
        "Dame NE",
        "Kralj srce i 6.ruka",
        "B tref ne odneti",
        "Ređanje" };

    /**
     * Screen offsets, before scaling by multiplier, of the four table-card spots, indexed by
     * screen slot: 0 is lowest, 2 highest, 1 left and 3 right, matching the slot order used for
     * players.
     */
    private float[] talonX = { -37f, -112f, -37f,  38f };
    private float[] talonY = { -44f,   13f,  63f,  13f };

    /**
     * -1 until setup runs, which is also how setup knows it has already run; afterwards 1, 1.6 or
     * 2.4 and multiplied into almost every coordinate and size.
     */
    private float multiplier = -1.0f;
    private MenuButton mbPokreni;
    private MenuButton napustiButton;
    private Sprite sLogo;
    private Sprite sCoja;
    private Sprite sAktivanIgrac;
    private Sprite sSfxSettings;
    private Sprite sStatus;
    private Sprite sHistory;
    private Sprite sDialog;
    private Sprite sOdabirIgre;
    private Sprite sMedalja;
    private Sprite sTitula;
    private Sprite sMedaljaBack;
    private Sprite sSfx;

    private LogWidget logWidget;
    private TableWidget poeniWidget;
    /**
     * Own seat as the server numbers it; slot = (seat + 4 - mojRedniBroj) % 4. Example: with
     * mojRedniBroj 2, seat 1 maps to slot 3 and seat 2 to slot 0.
     */
    private int mojRedniBroj = 0;
    /**
     * Seat whose turn it is. Values outside 0..3 hide the active-player marker and block
     * postaviAktivnog; reset uses -1, and onMessageStartIgre treats anything above 5 as a finished
     * match.
     */
    private int naPotezu = 20;
    private boolean krajPartije = false;
    /**
     * Seat that played the first card of the current trick; postaviTalon adds the table index to
     * it to find who played each card.
     */
    private int prvaKarta = 0;
    /**
     * 0 while no game is chosen, 1..7 once the server reports one (server index + 1); 7 switches
     * table drawing and card placement to the per-suit layout.
     */
    private int odabranaIgra = -1;
    /**
     * Rank index 0..7 sent with game 7, shown as a letter beside the current-game icon; -1 hides
     * it.
     */
    private int redjanjePrva = -1;
    /**
     * Text of the last status message without its repeat suffix, so justStatus can count identical
     * messages in a row.
     */
    private String poslednjaPoruka = "";
    private int brojIstihPoruka = 0;

    /**
     * Seconds left for the local player's decision; 0 means no decision is pending, and
     * handleTouch ignores card and game taps while it is 0.
     */
    private float timer = 0f;
    /**
     * Holds the timer value while a choice is in flight; a "poruka" event with reset 1, or a
     * reveal by the local player, puts it back into timer.
     */
    private float timerStore = 0f;
    /**
     * Seconds until the match starts, counted down in render; the status line is rewritten only
     * when the whole-second part changes.
     */
    private float odbrojavanje = 0f;
    /**
     * Seconds the cards of a just-cleared trick stay visible; when it runs out, render zeroes
     * stariTalon.
     */
    private float obrisiTimeout = 0f;

    /**
     * Card codes of the last cleared trick, four entries, 0 meaning nothing to draw; only read
     * while obrisiTimeout is positive.
     */
    private Array<Integer> stariTalon = new Array<Integer>(4);
    /**
     * Four screen slots times seven games, index slot * 7 + game (0-based); true draws the empty
     * slot instead of the game icon. The same index order is used for asOdigraneIgre and
     * asOdigraneSlot.
     */
    private boolean[] odigraneIgre = { false, false, false, false, false, false, false,   
                                       false, false, false, false, false, false, false,
                                       false, false, false, false, false, false, false,
                                       false, false, false, false, false, false, false };

    private Array<Igrac> igraci = new Array<Igrac>(4);
    private Array<Medalja> medalje = new Array<Medalja>(1);
    private Array<Nivo> nivoi = new Array<Nivo>(1);
    private Array<Titula> titule = new Array<Titula>(1);
    /**
     * 32 small card sprites in the order suit * 8 + rank, so karta2int of a card code gives its
     * index; each card has a single sprite whose position is whatever was last set.
     */
    private Array<Sprite> asCards = new Array<Sprite>(32);
    private Array<Sprite> asCardsBig = new Array<Sprite>(32);
    private Array<Sprite> asTalon = new Array<Sprite>(4);
    private Array<Sprite> asRuka = new Array<Sprite>(8);
    private Array<Sprite> asBoje = new Array<Sprite>(4);
    /**
     * Card codes by hand position 0..7, 0 for an empty position; "baciKartu" sends the position,
     * not the code.
     */
    private Array<Integer> karteIgraca = new Array<Integer>(8);
    /**
     * Cards on the table in play order, or by suit position in game 7; a 0 entry draws the empty
     * placeholder for that index.
     */
    private Array<Integer> karteNaStolu = new Array<Integer>(4);
    private Array<Sprite> asTekucaIgra = new Array<Sprite>(8);
    private Array<Sprite> asOdigraneIgre = new Array<Sprite>(28);
    private Array<Sprite> asOdigraneSlot = new Array<Sprite>(28);
    private Array<Sprite> asOdabirIgre = new Array<Sprite>(7);
    private Array<Sprite> asOdabirSlot = new Array<Sprite>(7);
    /**
     * One stretched dark-pixel box per screen slot, behind each player's point totals;
     * postaviAktivnog puts the active marker at its lower-left corner.
     */
    private Array<Sprite> asPointBox = new Array<Sprite>(4);
    private Array<BitmapFontCache> asSfx;
    private Array<MenuButton> asSfxButtons;

    private BitmapFontCache bfcBaciKartu;
    private BitmapFontCache bfcTekucaIgra;
    private BitmapFontCache bfcRedjanjePrva;
    private BitmapFontCache bfcBrojPartije;
    private BitmapFontCache bfcPartija;
    private BitmapFontCache bfcDialog;
    private Array<BitmapFontCache> aImeIgraca = new Array<BitmapFontCache>(4);
    private Array<BitmapFontCache> aPoeni = new Array<BitmapFontCache>(4);
    private Array<BitmapFontCache> aPoeniBig = new Array<BitmapFontCache>(4);
    private ColoredText ctStatus;
    private NinePatch greenPatch;
    private MenuButton mbDialog1 = null;
    private MenuButton mbDialog2 = null;
    private LogWidget medaljaWidget;
    private MenuButton medaljaButton;
    protected int screenW;
    protected int screenH;

    /**
     * Returns every per-match field to its empty state and puts four placeholder players back; it
     * needs setup to have run because it uses logWidget and the placeholder sprites. naPotezu -1
     * hides the active marker and odabranaIgra 0 means no game chosen.
     */
    public void reset()
    {
        for(int i = 0; i < 28; i++)
            this.odigraneIgre[i] = false;

        this.logWidget.clear();
        this.odabranaIgra = 0;
        this.karteNaStolu.clear();
        // Runs after the table is cleared, so all four entries are 0 and only the empty
        // placeholders are repositioned for the current seat rotation.
        postaviTalon();
        this.karteIgraca.clear();
        this.igraci.clear();
        for(int i = 0; i < 4; i++) {
            this.igraci.add(new Igrac(0, "Igrač " + (i+1), 0, 0, 0));
            postaviPodatkeIgraca(i);
        }

        this.obrisiTimeout = 0f;
        this.timer = 0f;
        this.naPotezu = -1;
        this.krajPartije = false;
        this.showSfxSettings = false;
        this.mbDialog1 = null;
        this.mbDialog2 = null;
        this.medalje.clear();
        this.titule.clear();
        this.nivoi.clear();
        this.prikaziPoene = false;
        this.odbrojavanje = 0f;
        this.sioEvents.clear();
    }

    /**
     * Set when the sound-effect mask changes in the settings dialog; the next "odabirIgre" emit
     * carries gameM.sfx and clears it.
     */
    private boolean newSfx;

    /**
     * Builds the sound-effect settings panel: a title, four labelled toggle buttons and a close
     * button. The toggles must stay at indexes 0..3 of asSfxButtons because those indexes are also
     * the bit positions read by the close handler and by handleTouch.
     */
    private void setupSfxDialog()
    {
        this.asSfx = new Array<BitmapFontCache>(5);
        this.asSfxButtons = new Array<MenuButton>(5);

        this.sSfxSettings.setBounds(-300f * this.multiplier, -190f * this.multiplier, 600f * this.multiplier, 390f * this.multiplier);

        BitmapFontCache temp = new BitmapFontCache(this.gameM.arialBig);
        temp.setText("Odaberi zvučne efekte koje želiš da čuješ:",
                -174f * this.multiplier, 146f * this.multiplier + this.gameM.arial.getLineHeight());
        this.asSfx.add(temp);

        String[] tekstSfx = { "Početak partije",
                "Mešanje i podela karata", "Bačena karta", "Dobijena medalja ili titula" };
        for (int a = 0; a < 4; a++) {
            float tempY = 110f * this.multiplier - a * 60 * this.multiplier;
            float tempX = -100f * this.multiplier;
            temp = new BitmapFontCache(this.gameM.arialBig);
            temp.setText(tekstSfx[a], tempX, tempY);
            asSfx.add(temp);
            MenuButton mb = new MenuButton(this.gameM.arialBig,
                this.multiplier, this.greenPatch, tempX - 64f * this.multiplier, tempY + 16f * this.multiplier, 50f, 50f, "X", new ClickHandler() {
                public void click(String id) {
                    // customId holds the toggle's index as text, so one handler serves all four
                    // buttons; a toggle is on when its label is "X".
                    Integer i = new Integer(id);
                    if (GameScreen.this.asSfxButtons.get(i).hasText)
                        GameScreen.this.asSfxButtons.get(i).setLabel("");
                    else
                        GameScreen.this.asSfxButtons.get(i).setLabel("X");
                }
            });
            mb.customId = "" + a;
            this.asSfxButtons.add(mb);
        }
        // Folds the four toggles into a bit mask with weights 1, 2, 4, 8, e.g. toggles 0 and 2 on
        // gives 5; the value is stored and flagged for sending only when it differs from
        // gameM.sfx.
        asSfxButtons.add(new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, -100f * this.multiplier, -120f * this.multiplier, 200f, 50f, "Zatvori", new ClickHandler() {
            public void click(String id) {
                GameScreen.this.showSfxSettings = false;
                int k = 0;
                int t = 1;
                for(int i=0; i<4; i++) {
                    if(GameScreen.this.asSfxButtons.get(i).hasText)
                        k += t;
                    t *= 2;
                }
                if (k !=  GameScreen.this.gameM.sfx) {
                    GameScreen.this.gameM.sfx = k;
                    GameScreen.this.newSfx = true;
                }
            }
        }));
    }

    /**
     * Loads only the batch, the event queue and the four sounds; all layout waits for setup, which
     * needs the screen size and the atlases.
     */
    public GameScreen(LoraGame gameM) {
        this.gameM = gameM;
        this.sioEvents = new ConcurrentLinkedQueue<ServerEvent>();
        this.touchPos = new Vector3();
        this.batch = new SpriteBatch();
        this.sfxGong = Gdx.audio.newSound(Gdx.files.internal("data/sfx_gong.wav"));
        this.sfxKarta = Gdx.audio.newSound(Gdx.files.internal("data/sfx_karta.wav"));
        this.sfxDelenje = Gdx.audio.newSound(Gdx.files.internal("data/sfx_delenje.wav"));
        this.sfxNagrada = Gdx.audio.newSound(Gdx.files.internal("data/sfx_nagrada.wav"));
    }

    /**
     * One-time layout for the current screen. Later calls return at once because multiplier is no
     * longer -1. odabraneKarte picks the card-image set: values above 1 fall back to set 0, and the
     * 1920 size always uses set 0.
     */
    public void setup(int odabraneKarte) 
    {
        if (this.multiplier > -1f)
            return;

        if (odabraneKarte > 1)
            odabraneKarte = 0;

        this.screenW = Gdx.graphics.getWidth();
        this.screenH = Gdx.graphics.getHeight();
        this.multiplier = 1f;
        if (this.gameM.screenSize == LoraGame.ScreenSize.SIZE1920) {
            this.multiplier = 2.4f;
            odabraneKarte = 0;
        } else if (this.gameM.screenSize == LoraGame.ScreenSize.SIZE1280) {
            this.multiplier = 1.6f;
        }

        // Below 800 by 450 the layout is computed for an 800 by 450 view; the camera below then
        // scales that view to the real window.
        if (this.screenW < 800 || this.screenH < 450) {
            this.screenW = 800;
            this.screenH = 450;
        }

        // The camera is never moved, so world (0,0) is the screen centre, which is why positions
        // are written as offsets from ±screenW/2 and ±screenH/2.
        this.camera = new OrthographicCamera(this.screenW, this.screenH);
        
        this.sLogo = this.gameM.atlas.createSprite("logo");
        this.sLogo.setPosition((int)(-this.screenW/2 + 10 * this.multiplier),
            (int)(this.screenH/2 - 10 * this.multiplier) - this.sLogo.getHeight());

        this.sCoja = this.gameM.atlasCommon.createSprite("coja800x480");
        // Scales the background about its centre, which sits at the origin when placed at
        // (-400,-240), stretching it by screenW/800 and screenH/480 to cover the view.
        this.sCoja.setScale(this.screenW / 800f, this.screenH / 480f);
        this.sCoja.setPosition(-400f, -240f);

        this.greenPatch = this.gameM.atlasCommon.createPatch("greenButton");
        this.sAktivanIgrac = this.gameM.atlas.createSprite("active");
        this.sMedalja = this.gameM.atlas.createSprite("medalja");
        this.sMedalja.setPosition((int)(250f * this.multiplier - sMedalja.getWidth()),
            (int)(130f * this.multiplier - sMedalja.getHeight()));

        this.sTitula = this.gameM.atlas.createSprite("titula");
        this.sTitula.setPosition((int)(250f * this.multiplier - sTitula.getWidth()),
            (int)(130f * this.multiplier - sTitula.getHeight()));

        this.sMedaljaBack = this.gameM.atlasCommon.createSprite("darkpixel");
        this.sMedaljaBack.setScale(600f * this.multiplier, 360f * this.multiplier);
        this.sStatus = this.gameM.atlasCommon.createSprite("blackpixel");
        this.sHistory = this.gameM.atlasCommon.createSprite("darkpixel");
        this.sOdabirIgre = this.gameM.atlasCommon.createSprite("darkpixel");
        this.sSfxSettings = this.gameM.atlasCommon.createSprite("darkpixel");
        this.sDialog = this.gameM.atlasCommon.createSprite("darkpixel");
        this.bfcDialog = new BitmapFontCache(this.gameM.arialBig);
        
        this.sOdabirIgre.setScale(362f * this.multiplier, 200f * this.multiplier);
        this.sOdabirIgre.setPosition(0f, 63f * this.multiplier);

        this.bfcBaciKartu = new BitmapFontCache(this.gameM.arial);
        this.bfcBaciKartu.setText("Baci kartu", (int)(80f * this.multiplier), (int)(-10f * this.multiplier));

        // The history panel starts near the left edge but never left of -400 * multiplier; the
        // cut-off part is subtracted from its width. Example at multiplier 1 and width 1000: x =
        // -483 is clamped to -400, tempHiddenWidth = -83, width = 500 - 206 - 83 = 211.
        float tempHistoryX = (int)(-this.screenW/2 + 17 * this.multiplier);
        float tempHiddenWidth = 0f;
        if (tempHistoryX < -400f * this.multiplier) {
            tempHiddenWidth = tempHistoryX + 400f * this.multiplier;
            tempHistoryX = (int)(-400f * this.multiplier);
        }
        int tempHistoryH = (int)(110f * this.multiplier);
        int tempHistoryW = (int)(this.screenW/2 - 206f * this.multiplier + tempHiddenWidth);

        this.sHistory.setScale(tempHistoryW, tempHistoryH);
        this.sHistory.setPosition((int)(-this.screenW/2 - tempHiddenWidth + 12f * this.multiplier + tempHistoryW / 2),
            (int)(-102f * this.multiplier + tempHistoryH / 2));
        this.logWidget = new LogWidget(tempHistoryX, -106f * this.multiplier + tempHistoryH,
            tempHistoryW - 10f * this.multiplier, tempHistoryH - 10f * this.multiplier, 4f * this.multiplier);

        // The scroll bar is a 5 * multiplier wide strip along the right edge of the history
        // panel's bounds, full panel height.
        Rectangle hs = this.sHistory.getBoundingRectangle();

        this.logWidget.setMinScrollHeight((int) (12f * this.multiplier));
        this.logWidget.scrollRect = new Rectangle(
            (int) (hs.getX() + hs.getWidth() - 5f * this.multiplier), hs.getY(),
            (int) (5f * this.multiplier), hs.getHeight());
        this.logWidget.sScroll = this.gameM.atlasCommon.createSprite("lightpixel");
        this.logWidget.setScrollBackground(this.gameM.atlasCommon.createSprite("blackpixel"));

        this.sSfx = this.gameM.atlas.createSprite("sfx");
        this.sSfx.setPosition(hs.x, (int)(hs.y + hs.height + 3f * this.multiplier));

        this.medaljaWidget = new LogWidget(-250f * this.multiplier, 130f * this.multiplier, 500f * this.multiplier, 260f * this.multiplier, 10f * this.multiplier);
        this.medaljaWidget.defaultColor = Color.WHITE;
        // Closes the shown award: it pops from the highest-priority non-empty queue (titles, then
        // levels, then medals) and fills the widget with the next one. Array.pop and peek both use
        // the last element, so within a queue the newest entry is shown first.
        this.medaljaButton = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, -100f * this.multiplier, -80f * this.multiplier, 200f, 50f, "U redu", new ClickHandler() {
            public void click(String id) {
                if (GameScreen.this.titule.size > 0)
                    GameScreen.this.titule.pop();
                else if (GameScreen.this.nivoi.size > 0)
                    GameScreen.this.nivoi.pop();
                else if (GameScreen.this.medalje.size > 0)
                    GameScreen.this.medalje.pop();

                if (GameScreen.this.titule.size > 0)
                    GameScreen.this.setujTitule();
                else if (GameScreen.this.nivoi.size > 0)
                    GameScreen.this.setujNivoe();
                else
                    GameScreen.this.setujMedalje();
            }
        });

        setupSfxDialog();

        // Row 0 holds the header set here; the end-of-match handler fills rows from 1 down in
        // point order.
        this.poeniWidget = new TableWidget(this.gameM.arialBig, 5, 3, 0, (int) (5f * this.multiplier));
        this.poeniWidget.setAlignment(0, Align.left);
        this.poeniWidget.setAlignment(1, Align.right);
        this.poeniWidget.setAlignment(0, Align.left);
        this.poeniWidget.set(0, 0, "Osvojeni poeni", Color.YELLOW);

        // Suit markers in the same order as talonX and talonY, so in game 7 an empty suit spot
        // shows its suit's marker.
        this.asBoje.add(this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/small/pik"));
        this.asBoje.add(this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/small/karo"));
        this.asBoje.add(this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/small/tref"));
        this.asBoje.add(this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/small/herc"));
        for (int i=0; i<4; i++) {
            Sprite s = this.asBoje.get(i);
            s.setPosition((int)(this.talonX[i] * this.multiplier), (int)(this.talonY[i] * this.multiplier));
        }

        // Builds sprites in suit-major order, eight ranks per suit, which is the layout karta2int
        // assumes; a missing atlas region leaves null in the array and is only printed.
        for (int b=0; b<4; b++) {
            for (int k=0; k<8; k++) {
                Sprite s = this.gameM.atlas.createSprite(
                    "cards/" + odabraneKarte + "/big/" + "PKTH".substring(b, b + 1) + "AKQJ0987".substring(k, k + 1));
                if (s == null) {
                    System.out.println("CARD NOT FOUND: " +
                        "cards/" + odabraneKarte + "/big/" + "PKTH".substring(b, b + 1) + "AKQJ0987".substring(k, k + 1));
                }
                this.asCardsBig.add(s);
                Sprite t = this.gameM.atlas.createSprite(
                    "cards/" + odabraneKarte + "/small/" + "PKTH".substring(b, b + 1) + "AKQJ0987".substring(k, k + 1));
                if (t == null) {
                    System.out.println("CARD NOT FOUND: " +
                        "cards/" + odabraneKarte + "/small/" + "PKTH".substring(b, b + 1) + "AKQJ0987".substring(k, k + 1));
                }
                this.asCards.add(t);
            }
            this.asTalon.add(this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/small/prazno"));
            this.karteNaStolu.add(0);
            this.stariTalon.add(0);
        }

        postaviTalon();

        // Empty hand placeholders, 94 units apart: position k sits at x = (k * 94 - 371) *
        // multiplier, e.g. -371 for k = 0 and 287 for k = 7; onMessageStartIgre moves real cards
        // to the same spots.
        for (int k=0; k<8; k++) {
            Sprite s = this.gameM.atlas.createSprite("cards/" + odabraneKarte + "/big/prazno");
            s.setPosition((int)((k * 94 - 371) * this.multiplier), (int)(-232 * this.multiplier));
            this.asRuka.add(s);
        }

        for (int i=0; i<4; i++) {
            this.aPoeni.add(new BitmapFontCache(this.gameM.arial));
            this.aPoeniBig.add(new BitmapFontCache(this.gameM.arialBig));
            this.aImeIgraca.add(new BitmapFontCache(this.gameM.arial));
            this.igraci.add(new Igrac(0, "Igrač " + (i+1), 0, 0, 0));
            postaviPodatkeIgraca(i);

            Sprite s = this.gameM.atlasCommon.createSprite("darkpixel");
            float sirina = 52f * this.multiplier;
            s.setScale(sirina, sirina);
            float polaSirine = sirina / 2;
            // Box origins per slot before the half-width shift: even slots at x -160, slot 3 at
            // 186, slot 1 at -246; y is 95 for side slots, 170 for slot 2 and -102 for slot 0.
            // Adding half the width compensates for setScale stretching about the sprite centre,
            // so the box's lower-left lands on those coordinates, which postaviPodatkeIgraca also
            // uses for its text.
            float px = ((i%2 == 0) ? -160 : ((i==3) ? 186 : -246)) * this.multiplier + polaSirine;
            float py = ((i%2 == 1) ? 95 : ((i==2) ? 170 : -102)) * this.multiplier + polaSirine;
            s.setPosition((int) px, (int) py);
            this.asPointBox.add(s);

            // Seven small game icons per slot, added in slot-major order so index slot * 7 + game
            // matches odigraneIgre. Top and bottom slots get a row of seven 38 units apart; side
            // slots get four above three, slot 1 shifting its lower row right by 38 and slot 3
            // shifting by 530. Example: slot 3, game 5 gives x = 1 * 38 - 342 + 530 = 226, y = 18.
            for (int j=0; j<7; j++) {
                Sprite t = this.gameM.atlas.createSprite("games/game" + j);
                float tx = j * 38 - 103;
                float ty = (i==2) ? 170f : -102f;
                if (i%2 == 1) {
                    tx = j % 4 * 38f - 342f;
                    if (i == 1 && j > 3)
                        tx += 38f;
                    if (i == 3)
                        tx += 530f;
                    ty = (j < 4) ? 57f : 18f;
                }
                t.setPosition((int)(tx * this.multiplier), (int)(ty * this.multiplier));
                Sprite z = this.gameM.atlas.createSprite("games/gameslot");
                z.setPosition((int)(tx * this.multiplier), (int)(ty * this.multiplier));
                this.asOdigraneIgre.add(t);
                this.asOdigraneSlot.add(z);
            }
        }

        // Lays out the seven large game buttons as a centred row of four over a centred row of
        // three, gap 18 * multiplier. First row left edge is -2w - 1.5 gaps; for i = 4 the second
        // row starts at -1.5w - 1 gap after adding i steps, and it drops by one gap plus the
        // sprite width.
        for (int i=0; i<7; i++)
        {
            Sprite s = this.gameM.atlas.createSprite("games/big" + i);
            float ssirina = s.getWidth();
            float tx = -2f * ssirina - 1.5f * 18f * this.multiplier;
            float ty = 60f * this.multiplier;
            if (i > 3) {
                tx = -1.5f * ssirina - 18f * this.multiplier - 4f * 18f * this.multiplier - 4f * ssirina;
                ty -= 18f * this.multiplier + ssirina;
            }
            tx += i * (18f * this.multiplier + ssirina);
            s.setPosition((int) tx, (int) ty);
            Sprite s2 = this.gameM.atlas.createSprite("games/bigslot");
            s2.setPosition((int) tx, (int) ty);
            this.asOdabirIgre.add(s);
            this.asOdabirSlot.add(s2);
        }

        this.bfcTekucaIgra = new BitmapFontCache(this.gameM.arial);
        this.bfcTekucaIgra.setText("TEKUĆA IGRA", (int)(this.screenW / 2 - 10 * this.multiplier), 
            (int)(this.screenH / 2 - 10 * this.multiplier), 0, Align.right, false);
        
        // Index 0 is the empty slot and indexes 1..7 are the game icons, all at one spot, so
        // render can pick by odabranaIgra directly.
        for (int i=0; i<8; i++) {
            Sprite s;
            if (i == 0)
                s = this.gameM.atlas.createSprite("games/gameslot");
            else
                s = this.gameM.atlas.createSprite("games/game" + (i - 1));
            s.setPosition((int)(this.screenW / 2 - 10 * this.multiplier - s.getWidth()),
                (int)(this.screenH / 2 - 10 * this.multiplier - this.gameM.arial.getLineHeight() - s.getHeight()));
            this.asTekucaIgra.add(s);
        }

        this.bfcRedjanjePrva = new BitmapFontCache(this.gameM.arialBig);
        this.bfcRedjanjePrva.setColor(Color.YELLOW);

        this.bfcBrojPartije = new BitmapFontCache(this.gameM.arial);
        this.bfcBrojPartije.addText("Partija broj", (int)(289f * this.multiplier), (int)(-5f * this.multiplier), 0f, Align.center, true);

        this.bfcPartija = new BitmapFontCache(this.gameM.arial);
        this.bfcPartija.setColor(Color.YELLOW);

        this.napustiButton = new MenuButton(this.gameM.arial,
            this.multiplier, this.greenPatch, (int)(224f * this.multiplier), -41f * this.multiplier, 130f, 45f, "Napusti partiju", new ClickHandler() {
            public void click(String id) {
                GameScreen.this.napustiPartiju();
            }
        });

        this.mbPokreni = new MenuButton(this.gameM.arial,
            this.multiplier, this.greenPatch, (int)(186f * this.multiplier), 196f * this.multiplier, 140f, 40f, "Pokreni partiju", new ClickHandler() {
            public void click(String id) {
                GameScreen.this.promeniPrivatnu();
            }
        });

        this.ctStatus = new ColoredText(this.gameM.arial);
        this.ctStatus.addWhite("Povezujem se na server...");
        statusLog(this.ctStatus);
    }

    /**
     * Only privatna 1 and 10 emit anything; the two values send different event names. The start
     * button is drawn and clickable for privatna 10, or for privatna 1 when the local seat is 0.
     */
    private void promeniPrivatnu() 
    {
        if (this.privatna == 1)
            emit("promeniPrivatnu");
        else if (this.privatna == 10) 
            emit("promeniPrivatnuLiga");
    }

    /**
     * Resets state before disconnecting so nothing from this match remains when the screen is
     * shown again; a failing disconnect is only printed, and the menu screen is still shown and
     * reloaded.
     */
    private void izlaz() 
    {
        reset();
        try {
            if (this.socket != null)
                this.socket.disconnect();
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }

        this.gameM.setScreen(this.gameM.menuScreen);
        this.gameM.menuScreen.ucitajPodatke();
    }

    /**
     * Shows the start-timeout dialog with one button; dismissing it leaves the match through
     * izlaz.
     */
    private void istekloVremeLS() 
    {
        this.sDialog.setScale(600f * this.multiplier, 360f * this.multiplier);
        this.sDialog.setPosition(0f, 0f);

        this.bfcDialog.setText("Isteklo je vreme za start partije.\n\n" +
            "Nije se skupilo dovoljno igrača. Partija se poništava, tokeni su vraćeni.\n\n"
            + "Ukoliko imaš još vremena, uđi u novu partiju",
            -250f * this.multiplier, 130f * this.multiplier, 500f * this.multiplier, Align.left, true);

        this.mbDialog1 = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, -100f * this.multiplier, -80f * this.multiplier, 200f, 50f, "U redu", new ClickHandler() {
                public void click(String id) {
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.izlaz();
                }
            });
    }

    /**
     * Text form of protokol for status messages; every value above 4 reads as https.
     */
    private String protokol2text() 
    {
        if (this.protokol == 0)
            return "auto";
        else if (this.protokol == 1)
            return "wbs";
        else if (this.protokol == 2)
            return "xhr";
        else if (this.protokol == 3)
            return "ssl";
        else if (this.protokol == 4)
            return "wss";
        else
            return "https";
    }

    private void postaviProtokolLabel() 
    {
        this.bfcDialog.setText("Povezujem se na server (protokol: " + protokol2text() + ") ...\n\n" +
            "Ako neće da se učita 10-15 sekundi, probaj da promeniš protokol:", -200f * this.multiplier, 100f * this.multiplier, 400f * this.multiplier, Align.left, true);
    }

    /**
     * Shown by render when the connection has not been welcomed after about 8 seconds; its first
     * button moves to the next protocol and reconnects, the second only closes the dialog.
     */
    private void prikaziPovezivanjeDialog()
    {
        postaviProtokolLabel();

        this.sDialog.setScale(500f * this.multiplier, 300f * this.multiplier);
        this.sDialog.setPosition(0f, 0f);

        this.mbDialog1 = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, -220f * this.multiplier, -80f * this.multiplier, 200f, 50f, "Promeni protokol", new ClickHandler() {
                public void click(String id) {
                    // Cycles 0..5 and wraps to 0; the new value is stored in preferences only
                    // after a welcome arrives.
                    GameScreen.this.protokol++;
                    if (GameScreen.this.protokol == 6)
                        GameScreen.this.protokol = 0;

                    GameScreen.this.postaviProtokolLabel();
                    sio();
                    GameScreen.this.justStatus("Povezivanje na server (protokol: " + protokol2text() + ")...");
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.mbDialog2 = null;
                }
            });

        this.mbDialog2 = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, 20f * this.multiplier, -80f * this.multiplier, 200f, 50f, "Zatvori", new ClickHandler() {
                public void click(String id) {
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.mbDialog2 = null;
                }
            });        
    }

    /**
     * After the match has ended this leaves at once. Otherwise it opens a two-button dialog: one
     * just leaves through izlaz, the other emits "odustaniOdPartije" and stays on this screen.
     */
    private void napustiPartiju()
    {
        if(this.krajPartije) {
            izlaz();
            return;
        }

        this.sDialog.setScale(600f * this.multiplier, 360f * this.multiplier);
        this.sDialog.setPosition(0f, 0f);

        this.bfcDialog.setText("NAPUŠTANJE PARTIJE\n\n" +
            "Server će nastaviti da igra umesto tebe dok se ne vratiš ili se partija ne završi.\n\n"
            + "Ukoliko želiš da igraš drugu partiju, možeš odustati od partije u potpunosti, " +
            "ali ti se piše 0 poena.",
            -250f * this.multiplier, 130f * this.multiplier, 500f * this.multiplier, Align.left, true);

        this.mbDialog1 = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, 20f * this.multiplier, -80f * this.multiplier, 200f, 50f, "Samo izađi", new ClickHandler() {
                public void click(String id) {
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.mbDialog2 = null;
                    GameScreen.this.izlaz();
                }
            });

        this.mbDialog2 = new MenuButton(this.gameM.arialBig,
            this.multiplier, this.greenPatch, -220f * this.multiplier, -80f * this.multiplier, 200f, 50f, "Odustani (0 poena)", new ClickHandler() {
                public void click(String id) {
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.mbDialog2 = null;
                    GameScreen.this.emit("odustaniOdPartije");
                }
            });        
    }

    /**
     * Card codes are suit * 10 + rank with suit 1..4 and rank 0..7; the result is (suit - 1) * 8 +
     * rank, e.g. 23 becomes 3 + 16 - 8 = 11. Code 0 must not be passed, as it would give -8.
     */
    private int karta2int(Integer i) {
        return i%10 + i/10*8 - 8;
    }

    /**
     * Places each table card, or the empty placeholder, at the spot of the seat that played it:
     * table index i was played by seat prvaKarta + i, rotated to a screen slot. Example: prvaKarta
     * 1, mojRedniBroj 3, i = 2 gives slot (1 + 4 + 2 - 3) % 4 = 0.
     */
    private void postaviTalon() 
    {
        for (int i=0; i<4; i++) {
            int pos = (this.prvaKarta + 4 + i - this.mojRedniBroj) % 4;
            Integer y = 0;
            Sprite x;
            if (i < this.karteNaStolu.size)
                y = this.karteNaStolu.get(i);

            // In game 7 cards sit by suit, not by player: code 34 goes to spot 34 / 10 - 1 = 2.
            // Empty entries are skipped here because render draws the suit marker there instead.
            if (this.odabranaIgra == 7) {
                if (y == 0)
                    continue;
                pos = y / 10 - 1;
            }
            
            if (y == 0)
                x = this.asTalon.get(i);
            else
                x = this.asCards.get(karta2int(y));
            x.setPosition((int)(this.talonX[pos] * this.multiplier), (int)(this.talonY[pos] * this.multiplier));
        }
    }

    /**
     * Writes player k's name, total points and per-game points into the text caches of that
     * player's screen slot. Must be called after each change to igraci, since render only draws
     * the caches.
     */
    private void postaviPodatkeIgraca(int k)
    {
        Igrac x = this.igraci.get(k);
        int i = (k + 4 - this.mojRedniBroj) % 4;
        BitmapFontCache b = this.aImeIgraca.get(i);
        float tempx = -103f * this.multiplier;
        float tempy = -68f * this.multiplier + this.gameM.arial.getLineHeight();
        float sirina = this.screenW;
        int poravnanje = Align.left;
        // Side slots get wrapped names beside their boxes: slot 3 left-aligned from x 242, slot 1
        // right-aligned in the space from the left screen edge; slot 2 sits above the table and
        // slot 0 uses the defaults.
        if (i%2 == 1) {
            tempy = 145f * this.multiplier;
            if (i == 3) {
                tempx = 242f * this.multiplier;
                sirina = sirina / 2 - 252f * this.multiplier;
                poravnanje = Align.left;
            } else {
                tempx = -sirina / 2 + 10f * this.multiplier;
                sirina = sirina / 2 - 258f * this.multiplier;
                poravnanje = Align.right;
            }
        } else if (i == 2)
            tempy = 203f * this.multiplier + this.gameM.arial.getLineHeight();

        b.setText(x.ime, (int)tempx, (int)tempy, (int)sirina, poravnanje, true);

        float sirinaBoxa = 52f * this.multiplier;
        float dole = (i%2 == 1) ? 95 : ((i==2) ? 171 : -102);
        float levo = ((i%2 == 0) ? -160 : (i==3) ? 186 : -246) * this.multiplier;

        b = this.aPoeniBig.get(i);
        b.setText("" + x.poena, (int)levo, (int)(dole * this.multiplier + 44f * this.multiplier),
            sirinaBoxa, Align.center, true);

        // Positive per-game points get a plus sign: 3 shows "+3", -2 shows "-2", 0 shows "0".
        String poeniTekst = "" + x.poenaIgra;
        if (x.poenaIgra > 0) poeniTekst = "+" + x.poenaIgra;
        b = this.aPoeni.get(i);
        b.setText(poeniTekst, (int)levo, (int)(dole * this.multiplier + 20f * this.multiplier),
            sirinaBoxa, Align.center, true);
        b.setColor(Color.ORANGE);
    }

    /**
     * Moves the active marker to the point box of the seat on turn, after rotation into a screen
     * slot.
     */
    public void postaviAktivnog()
    {
        if (this.naPotezu < 0 || this.naPotezu >= 4)
            return;

        int i = (this.naPotezu + 4 - this.mojRedniBroj) % 4;
        Sprite s = this.asPointBox.get(i);

        Rectangle r = s.getBoundingRectangle();
        this.sAktivanIgrac.setPosition(r.x, r.y);
    }

    public void justLog(ColoredText text)
    {
        this.logWidget.add(text);
    }

    public void justLog(String s)
    {
        ColoredText t = new ColoredText(this.gameM.arial);
        t.addWhite(s);
        this.logWidget.add(t);
    }

    /**
     * statusLog sets the status line and also appends it to the history log; justStatus and
     * justLog do only one of the two.
     */
    public void statusLog(String s)
    {
        justStatus(s);
        justLog(this.ctStatus);
    }

    public void statusLog(ColoredText t)
    {
        justLog(t);
        justStatus(t);
    }

    public void justStatus(String s)
    {
        this.ctStatus.clear();
        this.ctStatus.addWhite(s);
        justStatus(this.ctStatus);
    }

    /**
     * An identical message in a row gets a counter: the second shows " (2)", the third " (3)".
     * poslednjaPoruka keeps the text without the suffix so the comparison keeps matching.
     */
    public void justStatus(ColoredText t)
    {
        if (t.getText().equals(this.poslednjaPoruka)) {
            this.brojIstihPoruka++;
            t.addWhite(" (" + this.brojIstihPoruka + ")");
        } else {
            this.poslednjaPoruka = t.getText();
            this.brojIstihPoruka = 1;
        }
        this.ctStatus = t;
        float visinaTeksta = t.getHeight(this.screenW);
        float h = visinaTeksta + 11 * this.multiplier;
        if (h < 25f * this.multiplier)
            h = 25f * this.multiplier;

        // The bar height is the text height plus padding, at least 25 * multiplier; it is scaled
        // to twice that about its centre and positioned on the bottom edge, so the visible part is
        // h tall. The text is then centred vertically within that part.
        this.sStatus.setScale(this.screenW + 10, (int)(h * 2));
        this.sStatus.setPosition(0, -this.screenH / 2);
        
        this.ctStatus.setPosition(-this.screenW / 2, (int)(-this.screenH / 2 + (h - visinaTeksta) / 2 + visinaTeksta), 
            this.screenW, Align.center);
    }

    /**
     * While a finger stays down after a touch that began on the log, each frame passes the new
     * world y to the log so it scrolls.
     */
    private void handlePress() 
    {
        if (this.logWidget.isDragging) {
            this.touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
            this.camera.unproject(this.touchPos);
            this.logWidget.drag(this.touchPos.y);
        }
    }

    private void emit(String naziv) 
    {
        emit(naziv, null);
    }

    /**
     * Sends one event on the current socket; a null payload is passed through as is.
     */
    private void emit(String naziv, JSONObject poruka) 
    {
        this.socket.emit(naziv, poruka);
    }

    /**
     * Handles one new touch in priority order: log drag, sound icon, settings panel, league
     * reveal, award or dialog buttons, start and leave buttons, then a card or game choice. An
     * early return stops lower layers from seeing the same tap.
     */
    private void handleTouch() 
    {
        this.touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        this.camera.unproject(this.touchPos);

        if (this.logWidget.getBounds().contains(this.touchPos.x, this.touchPos.y))
            this.logWidget.dragStart(this.touchPos.y);

        int k = 0;
        // Before opening the panel the toggles are set from the stored mask, bit 1 for toggle 0 up
        // to bit 8 for toggle 3, so the panel reflects gameM.sfx and not unsaved toggles.
        if (this.sSfx.getBoundingRectangle().contains(this.touchPos.x, this.touchPos.y)) {
            k = 1;
            for(int i=0; i<4; i++) {
                if((this.gameM.sfx & k) == 0)
                    this.asSfxButtons.get(i).setLabel("");
                else
                    this.asSfxButtons.get(i).setLabel("X");
                k *= 2;
            }
            this.showSfxSettings = !this.showSfxSettings;
        }

        if(this.showSfxSettings) {
            for(int i=0; i<this.asSfxButtons.size; i++) {
                if (this.asSfxButtons.get(i).checkClick(this.touchPos.x, this.touchPos.y))
                    return;
            }
        }

        // otkrivanje Liga identiteta
        if (this.privatna == 3 && this.asPointBox.get(0).getBoundingRectangle().contains(this.touchPos.x, this.touchPos.y)) {
            // Only for privatna 3, a tap on the own score box, and only while the own player id is
            // 0. The timer is parked in timerStore while the server answers, so the reveal works
            // only during the own turn.
            if (this.igraci.get(this.mojRedniBroj).id == 0) {
                if (this.timer > 0f) {
                    this.timerStore = this.timer;
                    this.timer = 0f;
                    emit("otkrijIgraca");
                } else {
                    statusLog("Možeš otkriti svoj identitet samo kada si na potezu na igraš");
                }
            }
        }

        // dialog medalje
        if (this.medalje.size > 0 || this.titule.size > 0 || this.nivoi.size > 0) {
            // While an award is shown only its button gets the tap; the dialog buttons underneath
            // are not checked.
            this.medaljaButton.checkClick(this.touchPos.x, this.touchPos.y);
        } else {
            // 1. dugme u dijalogu
            if (this.mbDialog1 != null) {
                if (this.mbDialog1.checkClick(this.touchPos.x, this.touchPos.y))
                    return;
            }

            // 2. dugme u dijalogu
            if (this.mbDialog2 != null) {
                if (this.mbDialog2.checkClick(this.touchPos.x, this.touchPos.y))
                    return;
            }
        }

        // dugme za start partije
        if ((this.privatna == 10) || (this.privatna == 1 && this.mojRedniBroj == 0))
            this.mbPokreni.checkClick(this.touchPos.x, this.touchPos.y);

        this.napustiButton.checkClick(this.touchPos.x, this.touchPos.y);

        // nije na potezu ili ne postoji 4 igraca
        if (this.mbDialog1 != null || this.medalje.size > 0 || this.titule.size > 0 || this.nivoi.size > 0 ||
            this.timer == 0f || this.naPotezu != this.mojRedniBroj || this.igraci.size < 4)
            return;

        // With a game chosen, a tap on hand position i sends i as "karta" and stops the timer so
        // the tap cannot be sent twice; timerStore keeps the value for a server reset.
        if (this.odabranaIgra > 0) { // karta
            for (int i=0; i<8; i++) {
                if (this.asRuka.get(i).getBoundingRectangle().contains(this.touchPos.x, this.touchPos.y)) {
                    this.timerStore = this.timer;
                    this.timer = 0f;

                    justStatus("Šaljem odabranu kartu na server...");
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("karta", i);
                        emit("baciKartu", obj);
                    } catch (JSONException e) {
                        statusLog(e.getMessage());
                        e.printStackTrace();
                    }

                    return;
                }
            }
        } else if (this.karteIgraca.size == 8) { // igra
            // With no game chosen and a full hand of eight, a tap on big button i sends i; the
            // server echoes it back as "igra", which becomes odabranaIgra i + 1. A changed sound
            // mask travels with this message.
            for (int i=0; i<7; i++) {
                if (this.asOdabirSlot.get(i).getBoundingRectangle().contains(this.touchPos.x, this.touchPos.y)) {
                    this.timerStore = this.timer;
                    this.timer = 0f;
                    try {
                        justStatus("Šaljem odabranu igru na server...");
                        JSONObject obj = new JSONObject();
                        obj.put("odabranaIgra", i);
                        if (this.newSfx) {
                            this.newSfx = false;
                            obj.put("sfx", this.gameM.sfx);
                        }
                        emit("odabirIgre", obj);
                    } catch (JSONException e) {
                        statusLog(e.getMessage());
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Fills the award widget from the newest queued title; the title name uses the big font and
     * the token line appears only for a positive token count.
     */
    private void setujTitule()
    {
        if (this.titule.size == 0)
            return;

        Titula q = this.titule.peek();
        this.medaljaWidget.clear();
        ColoredText t = new ColoredText(this.gameM.arial);
        t.addWhite("Čestitamo!");
        this.medaljaWidget.add(t);
        t.clear();
        t.add("Dobijaš titulu: ", Color.LIGHT_GRAY);
        this.medaljaWidget.add(t);
        t.clear();
        t.addWhite(" ");
        this.medaljaWidget.add(t);
        ColoredText naslov = new ColoredText(this.gameM.arialBig);
        naslov.add(q.naziv, Color.YELLOW);
        this.medaljaWidget.add(naslov);
        t.clear();
        t.addWhite("Osvojeno " + q.poena + " poena u toku meseca.");
        this.medaljaWidget.add(t);
        if (q.tokena > 0) {
            t.clear();
            t.addWhite(" ");
            this.medaljaWidget.add(t);
            t.clear();
            t.add("Uz titulu dobijaš i " + q.tokena + " nagradnih srebrnih tokena.", Color.LIGHT_GRAY);
            this.medaljaWidget.add(t);
        }
    }

    /**
     * Same layout for the newest queued level; the token line is added only for a positive token
     * count.
     */
    private void setujNivoe()
    {
        if (this.nivoi.size == 0)
            return;

        Nivo q = this.nivoi.peek();
        this.medaljaWidget.clear();
        ColoredText t = new ColoredText(this.gameM.arial);
        t.addWhite("Čestitamo!");
        this.medaljaWidget.add(t);
        t.clear();
        t.addWhite(" ");
        this.medaljaWidget.add(t);
        t.clear();
        ColoredText nivoTekst = new ColoredText(this.gameM.arial);
        nivoTekst.add("Sa osvojenih " + q.poena + " poena prelaziš na " + q.nivo + ". nivo", Color.YELLOW);
        this.medaljaWidget.add(nivoTekst);
        if (q.tokena > 0) {
            t.add("i dobijaš " + q.tokena + " nagradnih srebrnih tokena.", Color.LIGHT_GRAY);
            this.medaljaWidget.add(t);
        }
    }

    /**
     * Same layout for the newest queued medal, with the reason text under its name.
     */
    private void setujMedalje()
    {
        if (this.medalje.size == 0)
            return;

        Medalja q = this.medalje.peek();

        this.medaljaWidget.clear();
        ColoredText t = new ColoredText(this.gameM.arial);
        t.addWhite("Čestitamo!");
        this.medaljaWidget.add(t);
        t.clear();
        t.add("Dobijaš medalju: ", Color.LIGHT_GRAY);
        this.medaljaWidget.add(t);
        t.clear();
        t.addWhite(" ");
        this.medaljaWidget.add(t);
        ColoredText naslov = new ColoredText(this.gameM.arialBig);
        naslov.add(q.naziv, Color.YELLOW);
        this.medaljaWidget.add(naslov);
        t.clear();
        t.addWhite(q.razlog);
        this.medaljaWidget.add(t);
        if (q.tokena > 0) {
            t.clear();
            t.addWhite(" ");
            this.medaljaWidget.add(t);
            t.clear();
            t.add("Uz medalju dobijaš i " + q.tokena + " nagradnih srebrnih tokena.", Color.LIGHT_GRAY);
            this.medaljaWidget.add(t);
        }
    }

    @Override
    public void render(float deltatime)
    {
        // Server events queued by other threads are applied before input and drawing, so each
        // frame draws state that already includes them.
        while (true) {
            ServerEvent event = sioEvents.poll();
            if (event == null)
                break;
            obradiEvent(event);
        }

        boolean key_back = Gdx.input.isKeyPressed(Input.Keys.BACK);
        if (!key_back)
            key_back = Gdx.input.isKeyPressed(Input.Keys.Q);
        // Acts when the key is let go; backPressed holds the last frame's state, so a held key
        // fires once and the next screen does not see it held. With a two-button dialog open, it
        // closes that dialog; otherwise it starts leaving.
        if (this.backPressed && !key_back) {
            if (this.mbDialog1 != null && this.mbDialog2 != null) {
                this.mbDialog1 = null;
                this.mbDialog2 = null;
            } else {
                napustiPartiju();
            }
        }
        this.backPressed = key_back;

        if (Gdx.input.justTouched())
            handleTouch();
        else if (Gdx.input.isTouched())
            handlePress();
        else
            this.logWidget.isDragging = false;

        // o is the whole second before subtracting the frame time; the text changes only when that
        // changes. Example: 3725.4 s shows 01:02:05. Once the value drops to 0 or below, the
        // waiting message is shown once and the block is not entered again.
        if (this.odbrojavanje > 0f) {
            int o = (int)this.odbrojavanje;
            this.odbrojavanje -= deltatime;
            if (this.odbrojavanje > 0f) {
                if (o != (int)this.odbrojavanje) {
                    int sati = (int)(this.odbrojavanje / 3600);
                    int minuti = ((int)this.odbrojavanje / 60) % 60;
                    int sekunde = ((int)this.odbrojavanje) % 60;
                    justStatus("Partija počinje za " + (sati < 10 ? "0" + sati : sati) + ":" +
                        (minuti < 10 ? "0" + minuti : minuti) + ":" + (sekunde < 10 ? "0" + sekunde : sekunde));
                }
            } else
                justStatus("Čekamo da server podeli karte...");
        }

        // Once the log has been idle for its reset delay it scrolls back to its default position,
        // except after the match has ended.
        if (this.logWidget.scrollResetTimer > 0f) {
            this.logWidget.scrollResetTimer = this.logWidget.scrollResetTimer - deltatime;
            if (this.logWidget.scrollResetTimer <= 0f && !this.krajPartije)
                this.logWidget.resetScroll();
        }

        // The clear colour is the table green behind the background sprite.
        Gdx.gl.glClearColor(0.13f, 0.33f, 0.15f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        this.batch.setProjectionMatrix(this.camera.combined);
        this.batch.begin();

        this.sCoja.draw(this.batch);
        this.sLogo.draw(this.batch);

        // rucni score table
        for (int i=0; i<4; i++) {
            this.aImeIgraca.get(i).draw(this.batch);
            this.asPointBox.get(i).draw(this.batch);
        }

        if (this.naPotezu >= 0 && this.naPotezu < 4)
            this.sAktivanIgrac.draw(this.batch);

        for (int i=0; i<4; i++) {
            this.aPoeni.get(i).draw(this.batch);
            this.aPoeniBig.get(i).draw(this.batch);
        }

        // When the delay expires all four old trick cards are zeroed together, so the table loop
        // below stops drawing them.
        if (this.obrisiTimeout > 0f) {
            this.obrisiTimeout -= deltatime;
            if (this.obrisiTimeout <= 0f) {
                for (int i=0; i<4; i++)
                    this.stariTalon.set(i, 0);
            }
        }

        // The game-choice grid replaces the table only when no game is chosen, four players are
        // present, the hand is full and it is the local turn; already played games of slot 0 show
        // as empty slots.
        if (this.odabranaIgra == 0 && this.igraci.size > 3 && this.karteIgraca.size == 8 && this.naPotezu == this.mojRedniBroj) { // odabir igre
            this.sOdabirIgre.draw(this.batch);
            for (int i=0; i<7; i++) {
                if (this.odigraneIgre[i]) {
                    this.asOdabirSlot.get(i).draw(this.batch);
                } else {
                    this.asOdabirIgre.get(i).draw(this.batch);
                }
            }
        } else {
            // Per table index: a card if present, else the placeholder; in game 7 an empty spot
            // shows its suit marker. During obrisiTimeout an empty index instead draws the old
            // trick card, which is still at the spot postaviTalon last gave it.
            for (int i=0; i<4; i++) {
                Integer y = 0;
                Sprite x;
                if (i < this.karteNaStolu.size)
                    y = this.karteNaStolu.get(i);
                
                if (y == 0)
                    x = this.asTalon.get(i);
                else
                    x = this.asCards.get(karta2int(y));
                
                if (y == 0 && this.odabranaIgra == 7)
                    x = this.asBoje.get(i);

                if (y == 0 && this.obrisiTimeout > 0f) {
                    y = this.stariTalon.get(i);
                    if (y > 0)
                        x = this.asCards.get(karta2int(y));
                }
                x.draw(this.batch);
             }
        }

        // Hand positions with code 0 draw the empty placeholder; others draw the big card sprite,
        // placed by onMessageStartIgre.
        for (int i=0; i<8; i++) {
            Integer y = 0;
            Sprite x;
            if (i < this.karteIgraca.size)
                y = this.karteIgraca.get(i);

            if (y == 0)
                x = this.asRuka.get(i);
            else
                x = this.asCardsBig.get(karta2int(y));
            x.draw(this.batch);
        }

        this.bfcTekucaIgra.draw(this.batch);
        // Values outside 1..7 fall back to the empty slot icon at index 0.
        this.asTekucaIgra.get((this.odabranaIgra > 0 && this.odabranaIgra < 8) ? this.odabranaIgra : 0).draw(this.batch);
        if (this.odabranaIgra == 7 && this.redjanjePrva > -1)
            this.bfcRedjanjePrva.draw(this.batch);

        this.sHistory.draw(this.batch);
        this.logWidget.draw(this.batch);
        this.sSfx.draw(this.batch);

        // Draws all 28 small icons, an empty slot for every game already played by that slot's
        // player.
        for (int i=0; i<28; i++) {
            if (this.odigraneIgre[i]) {
                this.asOdigraneSlot.get(i).draw(this.batch);
            } else {
                this.asOdigraneIgre.get(i).draw(this.batch);
            }
        }
        this.napustiButton.draw(this.batch);
        this.bfcBrojPartije.draw(this.batch);
        this.bfcPartija.draw(this.batch);

        if ((this.privatna == 10) || (this.privatna == 1 && this.mojRedniBroj == 0))
            this.mbPokreni.draw(this.batch);

        // The timer runs down here; when it passes 0 the client emits "odigrajAI" once, because
        // the next frame no longer sees a positive timer.
        if (this.timer > 0) {
            this.timer = this.timer - deltatime;
            if (this.timer <= 0) // isteklo vreme za odluku igraca
                emit("odigrajAI");
            else {
                if (this.jeTimerKarte) {
                    this.bfcBaciKartu.draw(this.batch);
                    GlyphLayout g = new GlyphLayout();
                    g.setText(this.gameM.arial, "Baci kartu");
                    this.gameM.arialBig.draw(this.batch, 
                        String.format("%1.0f", this.timer), (int)(80f * this.multiplier), 
                        (int)(-15f * this.multiplier - g.height), g.width, Align.center, true);
                } else {
                    this.gameM.arialBig.setColor(Color.YELLOW);
                    this.gameM.arialBig.draw(this.batch, String.format("ODABERI IGRU (%1.0f)", this.timer),
                        0f, 150f * this.multiplier, 0f, Align.center, true);
                    this.gameM.arialBig.setColor(Color.WHITE);
                }
            }
        }

        if(this.showSfxSettings) {
            this.sSfxSettings.draw(this.batch);
            for (int i=0; i<this.asSfx.size; i++)
                this.asSfx.get(i).draw(this.batch);
            for (int i=0; i<this.asSfxButtons.size; i++)
                this.asSfxButtons.get(i).draw(this.batch);
        }

        // Dialogs are drawn after the table so they cover it; the score table is only shown inside
        // the end-of-match dialog.
        if (this.mbDialog1 != null) {
            this.sDialog.draw(this.batch);
            this.bfcDialog.draw(this.batch);
            this.mbDialog1.draw(this.batch);
            if (this.mbDialog2 != null)
                this.mbDialog2.draw(this.batch);
            if (this.prikaziPoene)
                this.poeniWidget.draw(this.batch);
        }

        // The award panel comes after dialogs, so it covers them; the medal icon shows only when
        // no title or level is queued, otherwise the title icon.
        if (this.medalje.size > 0 || this.titule.size > 0 || this.nivoi.size > 0) { // ispisi novu medalju, titulu ili nivo
            this.sMedaljaBack.draw(this.batch);
            this.medaljaWidget.draw(this.batch);
            this.medaljaButton.draw(this.batch);
            if (this.titule.size == 0 && this.nivoi.size == 0)
                this.sMedalja.draw(this.batch);
            else
                this.sTitula.draw(this.batch);
        }

        this.sStatus.draw(this.batch);
        this.ctStatus.draw(this.batch);

        this.batch.end();

        // tajmout za socket konekciju
        if (this.connectWait > 0f) {
            if (this.connectWait < 8) {
                this.connectWait += deltatime;
            } else if (this.mbDialog1 == null && this.connectWait < 10f) {
                prikaziPovezivanjeDialog();
                this.connectWait = 20f;
            }
        }
    }

    /**
     * Must follow setup. The stored protocol, 3 by default, is read before connecting; reset
     * clears the previous match, and the match label uses the node and match numbers.
     */
    public void ucitajPartiju(int nod, int brojPartije) 
    {
        this.protokol = this.gameM.prefs.getInteger("protokol", 3);
        reset();
        this.hostname = this.gameM.nodes.get(nod);
        this.nod = nod;
        this.brojPartije = brojPartije;
        this.bfcPartija.setText(this.nod + "-" + this.brojPartije,
            289f * this.multiplier, (int)(-5f * this.multiplier - this.gameM.arial.getLineHeight()), 0f, Align.center, true);
        
        sio();
    }

    private void dajObojenuKartu(int k, ColoredText t)
    {
        String[] slova = { "A", "K", "Q", "J", "10", "9", "8", "7" };
        int b = k/10 - 1;
        int s = k % 10;

        t.add("♠♦♣♥".substring(b, b + 1), bojeKarti[b]);
        t.addWhite(slova[s]);
    }

    /**
     * Transport lists by protocol: 0 and 3 try polling then websocket, 1 and 4 use websocket only,
     * 2 and 5 polling only. Combined with sio, protocol 4 means a secure connection over websocket
     * alone.
     */
    private String[] getProtokolStrings()
    {
        switch (this.protokol) {
        case 0:
        case 3:
            return new String[] { "polling", "websocket" };
        case 1:
        case 4:
            return new String[] { "websocket" };
        default:
            return new String[] { "polling" };
        }
    }

    /**
     * Values 3..5 use https and a secure socket; 0..2 use plain http. With a direct resolver and
     * an https protocol, node n > 0 is reached on port n + 500, e.g. node 3 on :503. Handlers are
     * registered before connect(), so early events are not missed. The socket that it replaces is
     * closed first.
     */
    public void sio() 
    {
        try {
            this.connectWait = 0.1f;
            if (this.socket != null)
                this.socket.disconnect();
            boolean httpsPrefix = (this.protokol > 2);
            String url = httpsPrefix ? "https://" + this.hostname : "http://" + this.hostname;
            
            if (httpsPrefix && this.nod > 0 && this.gameM.resolverM.direktno)
                url += ":" + (this.nod + 500);

            System.out.println("* * * SIO. protokol=" + this.protokol + ", URL = " + url);

            try {
                IO.Options opt = IO.Options.builder()
                    .setSecure(httpsPrefix)
                    .setReconnection(true)
                    .setTransports(getProtokolStrings())
                    .build();
                this.socket = IO.socket(url + "/", opt);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            this.socket.on("welcome", this.onWelcomeMessage);
            this.socket.on("startIgre", this.onStartIgre);
            this.socket.on("otkrijIgraca", this.onOtkrijIgraca);
            this.socket.on("odabranaIgra", this.onOdabranaIgra);
            this.socket.on("noviIgrac", this.onNoviIgrac);
            this.socket.on("lsTimeout", this.onLStimeout);
            this.socket.on("bacenaKarta", this.onBacenaKarta);
            this.socket.on("privatnaIzmenjena", this.onPrivatnaIzmenjena);
            this.socket.on("napustioPartiju", this.onNapustioPartiju);
            this.socket.on("poruka", this.onPoruka);
            this.socket.on("notLoggedIn", this.onNotLoggedIn);
            this.socket.connect();
        } catch(Exception e) {
            System.out.println("Caught SIO exception: " + e.getMessage());
        }
    }

    /**
     * A welcome cancels the connection watchdog and any protocol dialog, then registers for the
     * match with the session data. The protocol is saved only here, so only one that actually
     * reached the server is kept for next time.
     */
    private void onMessageWelcome()
    {
        this.connectWait = -1f;
        this.mbDialog1 = null;
        this.mbDialog2 = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("partija", GameScreen.this.brojPartije);
            obj.put("sessid", GameScreen.this.gameM.sessid);
            obj.put("hash", GameScreen.this.gameM.hash);
            obj.put("client", "ACLI" + GameScreen.this.gameM.resolverM.getVersion());
            System.out.println("Saljem prijavu za partiju " + GameScreen.this.brojPartije);
            emit("prijava", obj);

            GameScreen.this.gameM.prefs.putInteger("protokol", GameScreen.this.protokol);
            GameScreen.this.gameM.prefs.flush();
        } catch(Exception e) {
            System.out.println("Caught SIO exception: " + e.getMessage());
        }
    }

    /**
     * Every listener follows this pattern: socket callbacks run off the render thread, so the work
     * is posted with Gdx.app.postRunnable and runs between frames, never alongside render.
     */
    private Emitter.Listener onWelcomeMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    onMessageWelcome();
                }
            });
        }
    };

    /**
     * Bit 1 of the sound mask enables the gong; the timeout dialog then waits for the player to
     * confirm before leaving.
     */
    private void onMessageLsTimeout()
    {
        try {
            if ((GameScreen.this.gameM.sfx & 1) == 1)
                GameScreen.this.sfxGong.play();
            GameScreen.this.istekloVremeLS();
        } catch(Exception e) {
            System.out.println("Caught SIO exception: " + e.getMessage());
        }        
    }

    private Emitter.Listener onLStimeout = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    onMessageLsTimeout();
                }
            });
        }
    };

    /**
     * Rebuilds the whole player list from the message and refreshes every slot. If the revealing
     * seat is the local one, the timer parked by handleTouch is restored.
     */
    private void onMessageOtkrijIgraca(JSONObject obj) throws JSONException
    {
        JSONArray igraciJson = obj.getJSONArray("igraci");
        GameScreen.this.igraci.clear();
        for (int i=0; i<igraciJson.length(); i++) {
            JSONObject igracJson = igraciJson.getJSONObject(i);
            Igrac x = new Igrac(igracJson.getInt("id"), igracJson.getString("ime"),
                        igracJson.getInt("pol"), igracJson.getInt("poena"), igracJson.getInt("poenaIgra"));
            GameScreen.this.igraci.add(x);
            GameScreen.this.postaviPodatkeIgraca(i);
        }
        if (obj.getInt("otkrioSe") == GameScreen.this.mojRedniBroj)
            GameScreen.this.timer = this.timerStore;
    }

    private Emitter.Listener onOtkrijIgraca = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageOtkrijIgraca(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * A missing "igrac" keeps the current turn. The chooser's game is logged, marked played in
     * that player's slot, and if it is the local player a card timer starts.
     */
    private void onMessageOdabranaIgra(JSONObject obj) throws JSONException
    {
        GameScreen.this.naPotezu = obj.optInt("igrac", GameScreen.this.naPotezu);
        float otajmer = (float)obj.optDouble("tajmer", 0.0f);
        GameScreen.this.odabranaIgra = obj.getInt("igra") + 1;

        ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
        t.add(igraci.get(naPotezu).ime, skyBlue);
        t.addWhite(" bira ");
        t.add(nazivIgre[GameScreen.this.odabranaIgra - 1], brick);
        GameScreen.this.statusLog(t);

        int igrac = (GameScreen.this.naPotezu + 4 - GameScreen.this.mojRedniBroj) % 4;
        // Example: naPotezu 1, mojRedniBroj 3, igra 4: odabranaIgra 5, slot (1 + 4 - 3) % 4 = 2,
        // flag index 2 * 7 + 5 - 1 = 18.
        GameScreen.this.odigraneIgre[igrac * 7 + odabranaIgra - 1] = true;

        if (GameScreen.this.naPotezu == GameScreen.this.mojRedniBroj) {
            GameScreen.this.jeTimerKarte = true;
            // The local timer runs 4 seconds shorter than the server's and never below 2: tajmer
            // 30 gives 26, tajmer 5 gives 1, raised to 2.
            GameScreen.this.timer = otajmer - 4f; 
            if (GameScreen.this.timer < 2f)
                GameScreen.this.timer = 2f;
        }
        if (GameScreen.this.odabranaIgra == 7)
            GameScreen.this.redjanjePrva = -1;
    }

    private Emitter.Listener onOdabranaIgra = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageOdabranaIgra(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * New players are appended with id 0 and no points; the gong plays when the list reaches four
     * or more, if bit 1 is set.
     */
    private void onMessageNoviIgrac(JSONObject obj) throws JSONException
    {
        String ime = obj.getString("ime");
        GameScreen.this.igraci.add(new Igrac(0, ime, 0, 0, 0));

        ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
        t.addWhite("Novi igrač: ");
        t.add(ime, skyBlue);
        GameScreen.this.statusLog(t);
        GameScreen.this.postaviPodatkeIgraca(GameScreen.this.igraci.size - 1);
        if (GameScreen.this.igraci.size > 3 && (GameScreen.this.gameM.sfx & 1) == 1)
            GameScreen.this.sfxGong.play();
    }

    private Emitter.Listener onNoviIgrac = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageNoviIgrac(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Applies one played card: plays the card sound if bit 4 is set, clears the card from the
     * local hand when it was ours, places it on the table, and may clear the trick. It then
     * updates players, writes log and status, starts or stops the timer, queues awards and, after
     * 28 games, opens the final score dialog.
     */
    private void onMessageBacenaKarta(JSONObject obj) throws JSONException
    {
        if ((GameScreen.this.gameM.sfx & 4) == 4)
            GameScreen.this.sfxKarta.play();
        int i = obj.getInt("igrac");
        int nosi = obj.optInt("nosi", -1);
        int bacena = obj.getInt("bacenaKarta");
        int kartaIgraca = obj.getInt("kartaPoRedu");
        boolean obrisiSto = obj.getBoolean("obrisiSto");
        boolean krajdeljenja = obj.optBoolean("krajDeljenja", false);
        int odigrano = obj.getInt("odigrano");
        GameScreen.this.naPotezu = obj.optInt("naPotezu", GameScreen.this.naPotezu);
        float otajmer = (float)obj.optDouble("tajmer", 0.0);

        GameScreen.this.postaviAktivnog();
        // kartaPoRedu is the hand position of the card, so that position becomes 0 and shows the
        // placeholder.
        if (i == GameScreen.this.mojRedniBroj) // u mojoj ruci
            GameScreen.this.karteIgraca.set(kartaIgraca, 0);

        // Game 7 keeps four fixed entries, one per suit: the list is padded to four and the card
        // stored at index suit - 1.
        if (GameScreen.this.odabranaIgra == 7) { // redjanje
            while(GameScreen.this.karteNaStolu.size < 4)
                GameScreen.this.karteNaStolu.add(0);
            GameScreen.this.karteNaStolu.set(bacena/10 - 1, bacena);
            GameScreen.this.redjanjePrva = obj.optInt("redjanjePrva", -1);
            if (GameScreen.this.redjanjePrva != -1) {
                String[] slova = { "A", "K", "Q", "J", "10", "9", "8", "7" };
                GameScreen.this.bfcRedjanjePrva.setText(slova[GameScreen.this.redjanjePrva],
                    (int)(GameScreen.this.asTekucaIgra.get(0).getX() - 7f * GameScreen.this.multiplier), (int)(GameScreen.this.asTekucaIgra.get(0).getY() + 30f * GameScreen.this.multiplier),
                    0f, Align.right, true);
            }
        } else {
            GameScreen.this.karteNaStolu.add(bacena);
            // The first card of a trick fixes who led: naPotezu already names the next seat, so
            // the leader is (naPotezu + 4 - 1) % 4, e.g. next seat 3 means seat 2 led.
            if (GameScreen.this.karteNaStolu.size == 1)
                GameScreen.this.prvaKarta = (GameScreen.this.naPotezu + 4 - GameScreen.this.karteNaStolu.size) % 4;
        }
        GameScreen.this.postaviTalon();

        // The trick is copied into stariTalon before the table is cleared, and the 1.5 second
        // delay keeps those cards visible; postaviTalon then resets the placeholders.
        if (obrisiSto) {
            GameScreen.this.obrisiTimeout = 1.5f;
            for (int k=0; k<4; k++) {
                int s = (GameScreen.this.odabranaIgra == 7) ? k : (k + 4 + GameScreen.this.naPotezu - GameScreen.this.prvaKarta) % 4;
                int m = 0;
                if (s < GameScreen.this.karteNaStolu.size)
                    m += GameScreen.this.karteNaStolu.get(s);
                GameScreen.this.stariTalon.set(k, m);
            }
            GameScreen.this.karteNaStolu.clear();
            GameScreen.this.postaviTalon();
        }

        // Updates the existing entries in place by index, so it relies on igraci already holding
        // at least as many players as the message lists.
        JSONArray igraciJson = obj.getJSONArray("igraci");
        for (int j=0; j<igraciJson.length(); j++) {
            JSONObject igracJson = igraciJson.getJSONObject(j);
            GameScreen.this.igraci.get(j).ime = igracJson.getString("ime");
            GameScreen.this.igraci.get(j).poena = igracJson.getInt("poena");
            GameScreen.this.igraci.get(j).poenaIgra = igracJson.getInt("poenaIgra");
            GameScreen.this.igraci.get(j).poenaPartija = igracJson.optInt("poenaPartija", 0);
            GameScreen.this.postaviPodatkeIgraca(j);
        }

        ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
        t.add(GameScreen.this.igraci.get(i).ime + " ", skyBlue);
        GameScreen.this.dajObojenuKartu(bacena, t);
        GameScreen.this.justLog(t);
        if (nosi != -1) {
            t.clear();
            t.add(GameScreen.this.igraci.get(nosi).ime, skyBlue);
            t.add(" nosi", brick);
            GameScreen.this.justLog(t);
        }
        // At the end of a deal the log shows the game count out of 28; below 28 it names the next
        // chooser, at 28 it marks the match ended, which also stops the log's scroll reset.
        if (krajdeljenja) {
            t.clear();
            t.add("Kraj igre " + odigrano + "/28.", brick);
            GameScreen.this.justLog(t);
            if (odigrano < 28) {
                t.clear();
                t.add(GameScreen.this.igraci.get(GameScreen.this.naPotezu).ime, skyBlue);
                t.addWhite(" bira igru.");
                GameScreen.this.justLog(t);
            } else {
                GameScreen.this.justLog("Kraj partije.");
                GameScreen.this.krajPartije = true;
            }
        } else if (GameScreen.this.naPotezu == GameScreen.this.mojRedniBroj) {
            GameScreen.this.jeTimerKarte = true;
            GameScreen.this.timer = otajmer - 4f; 
            if (GameScreen.this.timer < 2f)
                GameScreen.this.timer = 2f;
        } else {
            GameScreen.this.timer = 0f;
        }

        t = new ColoredText(GameScreen.this.gameM.arial);
        t.add(GameScreen.this.igraci.get(i).ime, skyBlue);
        t.addWhite(" igra ");
        GameScreen.this.dajObojenuKartu(bacena, t);
        if (krajdeljenja) {
            t.addWhite(". ");
            t.add("Kraj igre " + odigrano + "/28.", brick);
            if (odigrano < 28) {
                t.addWhite(" Igru bira: ");
                t.add(GameScreen.this.igraci.get(GameScreen.this.naPotezu).ime, skyBlue);
            } else
                t.addWhite(" Kraj partije.");
        } else {
            t.addWhite(". Na potezu je: ");
            t.add(GameScreen.this.igraci.get(GameScreen.this.naPotezu).ime, skyBlue);
        }
        GameScreen.this.justStatus(t);

        // Only awards for the local seat are queued. A title is shown at once; a level only when
        // no title is queued; a medal only when neither is, which matches the order medaljaButton
        // steps through. The reward sound plays once per message if bit 8 is set.
        boolean novaMedalja = false;
        JSONArray medalje = obj.optJSONArray("medalje");
        for(int j=0; medalje != null && j<medalje.length(); j++) {
            JSONObject medaljaJson = medalje.getJSONObject(j);
            if (medaljaJson.getInt("igrac") == GameScreen.this.mojRedniBroj) { // to je za mene
                novaMedalja = true;
                String tip = medaljaJson.getString("tip");
                if (tip.equals("titula")) {
                    JSONObject vrednost = medaljaJson.getJSONArray("vrednost").getJSONObject(1);
                    GameScreen.this.titule.add(new Titula(vrednost.getString("naziv"), vrednost.getInt("poena"), medaljaJson.getInt("tokena")));
                    GameScreen.this.setujTitule();
                } else if (tip.equals("nivo")) {
                    JSONObject vrednost = medaljaJson.getJSONObject("vrednost");
                    GameScreen.this.nivoi.add(new Nivo(vrednost.getInt("nivo"), vrednost.getInt("poena"), medaljaJson.getInt("tokena")));
                    if (GameScreen.this.titule.size == 0)
                        GameScreen.this.setujNivoe();
                } else if (tip.equals("medalja")) {
                    JSONObject vrednost = medaljaJson.getJSONObject("vrednost");
                    GameScreen.this.medalje.add(new Medalja(vrednost.getString("naziv"), vrednost.getString("slika"), vrednost.getString("razlog"), medaljaJson.getInt("tokena")));
                    if (GameScreen.this.titule.size == 0 && GameScreen.this.nivoi.size == 0)
                        GameScreen.this.setujMedalje();
                }
            }
        }

        if (novaMedalja && (GameScreen.this.gameM.sfx & 8) == 8)
            GameScreen.this.sfxNagrada.play();

        // Fills the score table in the order 10, 6, 3, 1, 0 points, ties in seat order, starting
        // at row 1. Example: points 6, 10, 0, 3 give rows for seats 1, 0, 3, 2. A zero gets a note
        // that depends on privatna; a value outside the list gets no row.
        if (krajdeljenja && odigrano >= 28) { // kraj partije
            int[] poeni = { 10, 6, 3, 1, 0 };
            int red = 1;
            for (int k=0; k<5; k++) {
                for (int j=0; j<4; j++) {
                    int p = GameScreen.this.igraci.get(j).poenaPartija;
                    if (p == poeni[k]) {
                        String r = (p>0) ? "" : (GameScreen.this.privatna == 3) ? "(dnevni limit Lige)" : "(odustao)";
                        GameScreen.this.poeniWidget.set(red, 0, GameScreen.this.igraci.get(j).ime);
                        GameScreen.this.poeniWidget.set(red, 1, "" + p);
                        GameScreen.this.poeniWidget.set(red, 2, r);
                        red++;
                    }
                }
            }
            GameScreen.this.poeniWidget.layout(-200f * GameScreen.this.multiplier, 100f * GameScreen.this.multiplier,
                400f * GameScreen.this.multiplier, 230f * GameScreen.this.multiplier);
            GameScreen.this.prikaziPoene = true;
            GameScreen.this.sDialog.setScale(600f * GameScreen.this.multiplier, 360f * GameScreen.this.multiplier);
            GameScreen.this.sDialog.setPosition(0f, 0f);
            GameScreen.this.bfcDialog.setText("KRAJ PARTIJE", -200f * GameScreen.this.multiplier, 140f * GameScreen.this.multiplier);
            GameScreen.this.mbDialog1 = new MenuButton(GameScreen.this.gameM.arialBig,
                GameScreen.this.multiplier, GameScreen.this.greenPatch, -100f * GameScreen.this.multiplier, -100f * GameScreen.this.multiplier, 200, 50, "U redu", new ClickHandler() {
                    public void click(String id) {
                        GameScreen.this.mbDialog1 = null;
                        GameScreen.this.prikaziPoene = false;
                    }
                });
        }
    }

    private Emitter.Listener onBacenaKarta = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageBacenaKarta(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Only a notice about the local seat leaves the screen; the default -2 keeps a message without
     * "igrac" from matching.
     */
    private void onMessageNapustioPartiju(JSONObject obj)
    {
        if (obj.optInt("igrac", -2) == GameScreen.this.mojRedniBroj)
            GameScreen.this.izlaz();
    }

    private Emitter.Listener onNapustioPartiju = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageNapustioPartiju(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * The new privatna value decides whether the start button stays visible and which event it
     * sends.
     */
    private void onMessagePrivatnaIzmenjena(JSONObject obj) throws JSONException
    {
        GameScreen.this.privatna = obj.getInt("privatna");
        GameScreen.this.statusLog("Pokrećem partiju...");
    }

    private Emitter.Listener onPrivatnaIzmenjena = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessagePrivatnaIzmenjena(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Empty text is not shown; reset 1 restores the timer parked when a choice was sent, so the
     * player can choose again.
     */
    private void onMessagePoruka(JSONObject msg)
    {
        String txt = msg.optString("tekst", "");
        if (!txt.isEmpty())
            statusLog(txt);

        if (msg.optInt("reset", 0) == 1) // vrati sacuvani tajmer
            GameScreen.this.timer = GameScreen.this.timerStore;
    }

    private Emitter.Listener onPoruka = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessagePoruka(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Shows the server's text, or a default when the payload is null, in a one-button dialog that
     * leaves the match.
     */
    private void onMessageNotLoggedIn(JSONObject msg) throws JSONException
    {
        String txt = (msg != null) ? msg.getString("poruka") : "Greška, moraš se ponovo ulogovati";

        GameScreen.this.sDialog.setScale(600f * GameScreen.this.multiplier, 360f * GameScreen.this.multiplier);
        GameScreen.this.sDialog.setPosition(0f, 0f);

        GameScreen.this.bfcDialog.setText(txt,
            -270f * GameScreen.this.multiplier, 150f * GameScreen.this.multiplier, 540f * GameScreen.this.multiplier, Align.right, true);

        GameScreen.this.mbDialog1 = new MenuButton(GameScreen.this.gameM.arialBig,
            GameScreen.this.multiplier, GameScreen.this.greenPatch, -100f * GameScreen.this.multiplier, -100f * GameScreen.this.multiplier, 200f, 50f, "U redu", new ClickHandler() {
                public void click(String id) {
                    GameScreen.this.mbDialog1 = null;
                    GameScreen.this.izlaz();
                }
            });
    }

    private Emitter.Listener onNotLoggedIn = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = (JSONObject)args[0];
                        onMessageNotLoggedIn(obj);
                    } catch(Exception e) {
                        System.out.println("Caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Full state sync from the server: turn, own seat, game, players, hand, played games and table
     * are all replaced. Because own seat may change, players are rebuilt and positioned after
     * mojRedniBroj is set.
     */
    private void onMessageStartIgre(JSONObject igra) throws JSONException
    {
        GameScreen.this.naPotezu = igra.optInt("naPotezu", GameScreen.this.naPotezu);
        GameScreen.this.privatna = igra.getInt("privatna");
        GameScreen.this.mojRedniBroj = igra.getInt("mojRedniBroj");
        float otajmer = (float)igra.optDouble("tajmer", 0.0);
        GameScreen.this.postaviAktivnog();

        GameScreen.this.odabranaIgra = igra.optInt("odabranaIgra", GameScreen.this.odabranaIgra);
        if (GameScreen.this.odabranaIgra == 7) {
             GameScreen.this.redjanjePrva = igra.optInt("redjanjePrva", -1);
            if (GameScreen.this.redjanjePrva != -1) {
                String[] slova = { "A", "K", "Q", "J", "10", "9", "8", "7" };
                GameScreen.this.bfcRedjanjePrva.setText(slova[GameScreen.this.redjanjePrva],
                    (int)(GameScreen.this.asTekucaIgra.get(0).getX() - 7f * GameScreen.this.multiplier), (int)(GameScreen.this.asTekucaIgra.get(0).getY() + 30f * GameScreen.this.multiplier),
                    0f, Align.right, true);
            }
        }

        JSONArray igraciJson = igra.getJSONArray("igraci");
        GameScreen.this.igraci.clear();
        for (int i=0; i<igraciJson.length(); i++) {
            JSONObject igracJson = igraciJson.getJSONObject(i);
            Igrac x = new Igrac(igracJson.getInt("id"), igracJson.getString("ime"),
                        igracJson.getInt("pol"), igracJson.getInt("poena"), igracJson.getInt("poenaIgra"));
            GameScreen.this.igraci.add(x);
            GameScreen.this.postaviPodatkeIgraca(i);
        }

        // Cleared by any null or zero card in the hand; it decides both the deal sound and whether
        // the game choice can start.
        boolean sveKarteSu = true;
        JSONArray kartice = igra.getJSONArray("karte");
        GameScreen.this.karteIgraca.clear();
        for (int k=0; k<kartice.length(); k++) {
            int b;
            if (kartice.isNull(k))
                b = 0;
            else
                b = kartice.getInt(k);
            
            GameScreen.this.karteIgraca.add(b);

            if (b > 0) {
                Sprite x = GameScreen.this.asCardsBig.get(karta2int(b));
                x.setPosition((int)((k * 94 - 371) * GameScreen.this.multiplier), (int)(-232 * GameScreen.this.multiplier));
            } else
                sveKarteSu = false;
        }
        // Entry i belongs to seat i % 4 and holds a 0-based game index. Example: mojRedniBroj 1,
        // entry 6 with value 3: seat 2, slot (2 + 4 - 1) % 4 = 1, flag index 1 * 7 + 3 = 10.
        JSONArray odigraneIgreJson = igra.getJSONArray("odigraneIgre");
        for(int i=0; i<28; i++)
            GameScreen.this.odigraneIgre[i] = false;
        for(int i=0; i<odigraneIgreJson.length(); i++) {
            int igrac = (i % 4 + 4 - GameScreen.this.mojRedniBroj) % 4;
            int odigrana = odigraneIgreJson.getInt(i);
            GameScreen.this.odigraneIgre[igrac * 7 + odigrana] = true;
        }
        // A turn value above 5 marks a finished match; table, timers and status are then left as
        // they are.
        if (GameScreen.this.naPotezu > 5) {
            GameScreen.this.krajPartije = true;
            GameScreen.this.statusLog("Partija je završena.");
            return;
        }

        JSONArray joKarte = igra.optJSONArray("karteNaStolu");        
        GameScreen.this.karteNaStolu.clear();
        for (int k=0; joKarte != null && k<joKarte.length(); k++) {
            int b;
            if (joKarte.isNull(k))
                b = 0;
            else
                b = joKarte.getInt(k);

            GameScreen.this.karteNaStolu.add(b);
        }
        // The table holds one card per player since the leader, so stepping back by its size from
        // the seat on turn gives the leader, the same rule as in onMessageBacenaKarta.
        GameScreen.this.prvaKarta = (GameScreen.this.naPotezu + 4 - GameScreen.this.karteNaStolu.size) % 4;
        GameScreen.this.postaviTalon();

        // The deal sound needs at least one game already played, a full hand and bit 2 of the
        // mask.
        if (odigraneIgreJson.length() > 0 && sveKarteSu && (GameScreen.this.gameM.sfx & 2) == 2)
            GameScreen.this.sfxDelenje.play();

        // No game chosen yet: with four players and a full hand the chooser is announced and, if
        // it is us, a game-choice timer starts; without a full hand a start countdown is set; with
        // fewer players the missing count is shown.
        if (GameScreen.this.odabranaIgra == 0) { // nije odabrana
            if (GameScreen.this.igraci.size > 3) {
                if (sveKarteSu) { // sve karte su podeljene
                    ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
                    t.addWhite("Na potezu je: ");
                    t.add(GameScreen.this.igraci.get(GameScreen.this.naPotezu).ime, skyBlue);
                    t.addWhite(". Treba da odabere igru.");
                    GameScreen.this.justStatus(t);
                    if (otajmer > 0) {
                        if (GameScreen.this.naPotezu == GameScreen.this.mojRedniBroj) {
                            GameScreen.this.jeTimerKarte = false;
                            GameScreen.this.timer = otajmer - 4f; 
                            if (GameScreen.this.timer < 2f)
                                GameScreen.this.timer = 2f;
                        } else {
                            GameScreen.this.timer = 0f;
                        }
                    }
                } else {
                    ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
                    t.addWhite("Prvu igru će birati: ");
                    t.add(GameScreen.this.igraci.get(GameScreen.this.naPotezu).ime, skyBlue);
                    GameScreen.this.odbrojavanje = igra.optInt("odbrojavanje", 0);
                    GameScreen.this.statusLog(t);
                }
            } else {
                GameScreen.this.statusLog("U partiji ima: " + GameScreen.this.igraci.size + " igrača. Čekamo da dođe još " + (4-GameScreen.this.igraci.size) + ".");
            }
        } else {
            ColoredText t = new ColoredText(GameScreen.this.gameM.arial);
            t.addWhite("Na potezu je: ");
            t.add(igraci.get(naPotezu).ime + ".", skyBlue);
            GameScreen.this.justStatus(t);
            // With a game in progress only the local player on turn gets a card timer, using the
            // same 4-second margin and 2-second floor.
            if (otajmer > 0 && GameScreen.this.igraci.size > 3) {
                if (GameScreen.this.naPotezu == GameScreen.this.mojRedniBroj) {
                    GameScreen.this.timer = otajmer - 4f; 
                    if (GameScreen.this.timer < 2f)
                        GameScreen.this.timer = 2f;
                    GameScreen.this.jeTimerKarte = true;
                } else
                    GameScreen.this.timer = 0f;
            }
        }
    }

    private Emitter.Listener onStartIgre = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject igra = (JSONObject)args[0];
                        GameScreen.this.onMessageStartIgre(igra);
                    } catch(JSONException e) {
                        System.out.println("OnStartIgre caught SIO exception: " + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Dispatches a queued event to the same handler the socket listener would call; unknown names
     * are shown as status text, and JSON errors are shown on the status line.
     */
    public void obradiEvent(ServerEvent event)
    {
        String naziv = event.name;
        JSONObject json = event.json;
    
        try {
            System.out.println("Server triggered event '" + naziv + "'");

            if (naziv.equals("welcome"))
                onMessageWelcome();
            else if (naziv.equals("lsTimeout"))
                onMessageLsTimeout();
            else if (naziv.equals("otkrijIgraca"))
                onMessageOtkrijIgraca(json);
            else if (naziv.equals("odabranaIgra"))
                onMessageOdabranaIgra(json);
            else if (naziv.equals("noviIgrac"))
                onMessageNoviIgrac(json);
            else if (naziv.equals("startIgre"))
                onMessageStartIgre(json);
            else if (naziv.equals("bacenaKarta"))
                onMessageBacenaKarta(json);
            else if (naziv.equals("napustioPartiju"))
                onMessageNapustioPartiju(json);
            else if (naziv.equals("privatnaIzmenjena"))
                onMessagePrivatnaIzmenjena(json);
            else if (naziv.equals("poruka"))
                onMessagePoruka(json);
            else if (naziv.equals("notLoggedIn"))
                onMessageNotLoggedIn(json);
            else
                statusLog(naziv);
        } catch(JSONException e) {
            this.statusLog(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loaded in the constructor and played only when their bit in gameM.sfx is set: 1 gong, 2
     * deal, 4 card, 8 reward.
     */
    public Sound sfxGong;
    public Sound sfxKarta;
    public Sound sfxDelenje;
    public Sound sfxNagrada;

    @Override
    public void show() {}

    @Override
    public void resize(int width, int height) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {}

    @Override
    public void dispose() {}
}
