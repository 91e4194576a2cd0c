/*
 * Runs the login screen as a state machine keyed on statusEkrana. Each frame, render draws only
 * the widgets of the current state, and handleTouch hands the tap to that state's buttons or
 * sprites, whose handlers change the state, open a platform text prompt, or call ucitajPodatke.
 * While minor is 0, the first render starts a request. After that, dajURL, dajMetod and
 * dajParametre describe the request from minor and the current state. obradiPodatke reads the
 * reply's akcija field to switch state, set minor and resolver settings, or store the session.
 * unetTekst files typed text according to the state, so a state change has to happen before the
 * prompt or request that depends on it.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Align;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseScreen {
    /**
     * Sex chosen on the new-account form, toggled by btnMuski and btnZenski and sent as "m" or "z"
     * only in IMEPOL; the initial true matches the "X" shown on btnMuski.
     */
    public boolean isMale = true;
    /**
     * Keypad digits for the PIN state, capped at 9 by the keypad handler and sent as "pin" only
     * from PRIJAVAPIN.
     */
    private String enteredCode = "";
    /**
     * Server mode from the pong reply. While it is 0, render starts the first request, dajURL
     * targets /ping with GET, dajParametre sends nothing and retry is allowed. Value 2 switches
     * STARILOGIN to the notice layout, and values of 3 or more hide the title-screen sButtonFB
     * sprite.
     */
    public int minor = 0;
    /**
     * Address id taken from askPWD, sent and sentBefore replies and echoed back as "id" to the
     * password endpoint; 0 until a reply sets it.
     */
    public Integer emailAdresaID;
    /**
     * Entered values start as empty strings so the isEmpty checks in dajParametre,
     * onButtonEmailLogin and obradiPodatke work before any input.
     */
    public String unetaEmailAdresa, unetaLozinka, unetPIN, unetoIme;
    private NinePatch npBlackBox, npBlueButton;
    private MenuButton btnNazadFB, btnNazad, btnZaboravljenaLozinka, btnDrugiMail, btnUnesiLozinku, btnPrijava,
        btnIme, btnMuski, btnZenski, btnNoviNalog, btnNoviNazad, btnMailStigao, btnMailNijeStigao, btnAskFB, btnAskNovi,
        btnKod, btnFacebookLora;
    private Sprite sShotAppCode, sFacebookStandard, sFacebookNative, sCoja;
    private Sprite sButtonFB, sButtonEmail, sLogoKarte, sButtonFB2, sButtonEmail2;
    private BitmapFontCache bfcPrijava, bfcAskFBNaslov, bfcAskFBTekst, bfcUnesiLozinku, bfcObavestenje,
        bfcImeOpis, bfcPolLabel, bfcImeLabel, bfcPoslatMail, bfcKlikniLink, bfcProveriSpam, bfcNoviNalog,
        bfcUputstvo, bfcUputstvoEnter, bfcPolM, bfcPolZ, bfcPoruka, bfcVerzija;
    private ColoredText ctPolOpis, ctEmail, ctEmailPoslat;
    private Sprite sLogoFiksni;
    /**
     * Shared left x for the MAILPOSLAT texts. setujUnetEmail reads it, so createScreenEmailSent
     * must run before any email is set.
     */
    private float poslatMailLeftEdge;

    /**
     * Every value is one screen. render and handleTouch branch on it, and dajURL and dajParametre
     * split the values into an email group and a password group, with STARILOGIN in neither.
     */
    public enum StatusEkrana { NASLOVNA, UNESIMAIL, UNESIPASS, MAILPOSLAT, FBILINOVI, IMEPOL, STARILOGIN, PRIJAVAPIN};
    StatusEkrana statusEkrana = StatusEkrana.NASLOVNA;
    SplashScreenTextInputListener textInputListener;
    
    public SplashScreen(LoraGame game) {
        super(game);
        // Both flags are cleared so the first render's check (minor == 0, not loading, no error)
        // fires the initial request exactly once.
        ucitavanje = false;
        ucitavanjeGreska = false;
        emailAdresaID = 0;
        unetaEmailAdresa = new String();
        unetaLozinka = new String();
        unetPIN = new String();
        unetoIme = new String();
        // Created before the buttons below because their handlers pass it to
        // Gdx.input.getTextInput.
        textInputListener = new SplashScreenTextInputListener(this);
        
        npBlackBox = game.atlasCommon.createPatch("blackBox");
        npBlueButton = game.atlasCommon.createPatch("blueButton");
        
        // Placements such as -screenW/2 and -screenH/2 put the origin at the screen centre, and
        // most offsets are scaled by multiplier.
        float buttonY = -100 * multiplier;
        // Back button in the top-left corner, drawn and tested only in STARILOGIN when minor is
        // not 2.
        btnNazadFB = new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                -screenW / 2.0f + 12f*multiplier, screenH/2.0f - 12f*multiplier, 160f, 50f, "Nazad", new ClickHandler() {
                    public void click(String cid) {
                        statusEkrana = StatusEkrana.NASLOVNA;
                    }
                });
        btnNazad = new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                -360f*multiplier, buttonY, 220, 50f, "Nazad", new ClickHandler() {
                    public void click(String cid) {
                        statusEkrana = StatusEkrana.NASLOVNA;
                    }
                });
        // Setting MAILPOSLAT before the request makes dajParametre add forgot=1 and dajURL choose
        // the email endpoint.
        btnZaboravljenaLozinka = new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                -110f*multiplier, buttonY, 220, 50f, "Zaboravljena lozinka", new ClickHandler() {
                    public void click(String cid) {
                        statusEkrana = StatusEkrana.MAILPOSLAT;
                        ucitajPodatke();
                    }
                });
        // Reopens the email prompt prefilled with the current address. traziEmail resets the state
        // to NASLOVNA, so unetTekst treats the answer as a new email.
        btnDrugiMail = new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                -110f*multiplier, buttonY, 220, 50f, "Unesi drugi e-mail", new ClickHandler() {
                    public void click(String cid) {
                        traziEmail(unetaEmailAdresa);
                    }
                });
        btnUnesiLozinku = new MenuButton(gameM.arialBig, multiplier, npRedButton,
                140f*multiplier, buttonY, 220, 50f, "Unesi lozinku", new ClickHandler() {
                    public void click(String cid) {
                        traziLozinku(emailAdresaID);
                    }
                });
        // Switches to UNESIMAIL before requesting, so dajParametre adds korakdva=true to the email
        // parameters.
        btnPrijava = new MenuButton(gameM.arialBig, multiplier, npRedButton,
                140f*multiplier, buttonY, 220, 50f, "Prijavi se", new ClickHandler() {
                    public void click(String cid) {
                        statusEkrana = StatusEkrana.UNESIMAIL;
                        ucitajPodatke();
                    }
                });
        // The two buttons mirror around x = 0 with a 2*buttonX gap: at multiplier 1, btnAskNovi
        // spans -305..-25 and btnAskFB spans 25..305.
        float buttonX = 25f *multiplier;
        buttonY = -70 * multiplier;
        btnAskNovi = new MenuButton(gameM.arialBig, gameM.arial, multiplier, npGreenButton,
            -(280f*multiplier + buttonX), buttonY, null, 280, 80f, "NOVI NALOG", "unesi podatke ru\u010dno", new ClickHandler() {
                public void click(String cid) {
                    statusEkrana = StatusEkrana.IMEPOL;
                }
            });
        btnAskFB = new MenuButton(gameM.arialBig, gameM.arial, multiplier, npRedButton,
            buttonX, buttonY, null, 280, 80f, "PREUZMI PODATKE", "sa Facebook Lore", new ClickHandler() {
                public void click(String cid) {
                    statusEkrana = StatusEkrana.PRIJAVAPIN;
                }
            });
        
        // Texts are laid out once here, so render only draws the caches; a width of 0 with
        // Align.center centres the text on x = 0.
        bfcPrijava = new BitmapFontCache(game.arialBig);
        bfcPrijava.setText("Prijava", 0.0f, 60.0f*multiplier, 0.0f, Align.center, false);
        bfcAskFBNaslov = new BitmapFontCache(game.arialBig);
        bfcAskFBNaslov.setText("E-mail adresa potvr\u0111ena", 0.0f, 60.0f*multiplier, 0.0f, Align.center, false);
        // Integer 80% of the screen width: with screenW 800, rw is 640 and the text wraps between
        // -320 and 320.
        int rw = screenW * 8/10;
        bfcAskFBTekst = new BitmapFontCache(game.arial);
        bfcAskFBTekst.setText("Ako ste ranije igrali Loru na Facebooku, sada mo\u017eete provezati taj nalog i preuzeti podatke o imenu, osvojenim poenima, titulama, privatnim ligama, itd.", -rw/2, 10.0f*multiplier, rw, Align.center, true);
        bfcUnesiLozinku = new BitmapFontCache(game.arialBig);
        bfcUnesiLozinku.setText("Unos lozinke", 0.0f, 60.0f*multiplier, 0.0f, Align.center, false);
        ctEmail = new ColoredText(game.arial);
        ctEmailPoslat = new ColoredText(game.arial);
        bfcVerzija = new BitmapFontCache(game.arial);
        // setText takes the top of the text as y, so raising it one line height above the bottom
        // edge keeps the version line on screen.
        bfcVerzija.setText("Version: "+game.resolverM.getVersion()+" ",
        		- screenW/2 + 5.0f*multiplier, - screenH/2 + game.arial.getLineHeight(), 0.0f, Align.left, true);
        sLogoFiksni = game.atlasCommon.createSprite("loralogo300x166");
        sFacebookStandard = game.atlasCommon.createSprite("fblogin406x89");
        sFacebookNative = game.atlasCommon.createSprite("alternativa");
        setPos800(sLogo, 539, 120);
        // These three positions are unscaled, like the fixed hit area that handleTouch uses for
        // STARILOGIN, so the two must change together.
        sFacebookNative.setPosition(-210, -200);
        sFacebookStandard.setPosition(-210,-80);
        sLogoFiksni.setPosition(-150,35);
        sCoja = game.atlasCommon.createSprite("coja800x480");
        // A new Sprite's origin is its centre, so placing the 800x480 image at -400,-240 centres
        // it on the origin and the scale then stretches it to cover the whole screen.
        sCoja.setScale(screenW/800.0f, screenH/480.0f);
        sCoja.setPosition(-400.0f, -240.0f);
        // The keypad goes into the shared buttons list, which PRIJAVAPIN draws and hit-tests entry
        // by entry.
        createScreenPIN();
        // Sets poslatMailLeftEdge, which setujUnetEmail depends on.
        createScreenEmailSent();
        createScreenNoviNalog();
        sButtonFB = game.atlas.createSprite("loginFB");
        sButtonEmail = game.atlas.createSprite("loginMail");
        sLogoKarte = game.atlas.createSprite("logoKarte");
        setPos800(sLogoKarte, 50, 383);
        setPos800(sButtonEmail, 466, 250);
        setPos800(sButtonFB, 466, 383);
        // Second copies of the login sprites for the minor == 2 notice layout in STARILOGIN; their
        // positions are scaled, unlike the other STARILOGIN sprites.
        sButtonFB2 = game.atlas.createSprite("loginFB");
        sButtonFB2.setPosition(-300.0f * multiplier, -180.0f* multiplier);
        sButtonEmail2 = game.atlas.createSprite("loginMail");
        sButtonEmail2.setPosition(50.0f * multiplier, -180.0f* multiplier);
    }

    /**
     * Measures the longest MAILPOSLAT line and uses half its width as a shared left edge, which
     * centres that line and aligns the rest with it. For example, a width of 600 gives an edge at
     * -300, where the title, the email line and the spam hint also start.
     */
    void createScreenEmailSent() {
        GlyphLayout gla = new GlyphLayout();
        gla.setText(gameM.arialBig, "Klikni na link u toj poruci da potvrdi\u0161 e-mail i dobije\u0161 lozinku.");
        bfcObavestenje = new BitmapFontCache(gameM.arialBig);
        // This notice title is drawn only in STARILOGIN with minor 2, above bfcPoruka.
        bfcObavestenje.setColor(Color.GOLD);
        bfcObavestenje.setText("Va\u017eno obave\u0161tenje", -350.0f * multiplier, 200.0f * multiplier, 0.0f, Align.left, false);
        poslatMailLeftEdge = -gla.width * 0.5f;
        bfcPoslatMail = new BitmapFontCache(gameM.arialBig);
        bfcPoslatMail.setText("Potvrdi e-mail adresu", poslatMailLeftEdge, 110.0f * multiplier, 0.0f, Align.left, false);
        bfcKlikniLink = new BitmapFontCache(gameM.arialBig);
        bfcKlikniLink.setText("Klikni na link u toj poruci da potvrdi\u0161 e-mail i dobije\u0161 lozinku.", poslatMailLeftEdge, 10.0f * multiplier, 0.0f, Align.left, false);
        bfcProveriSpam = new BitmapFontCache(gameM.arial);
        bfcProveriSpam.setText("Ukoliko e-mail ne stigne za par minuta, proveri SPAM folder.", poslatMailLeftEdge, -50.0f * multiplier, 0.0f, Align.left, false);
        
        // Right button starts at +12m and left button ends at -12m, so the pair sits symmetrically
        // around x = 0.
        float buttonX = 12 * multiplier;
        float buttonY = -100 * multiplier;
        btnMailStigao = new MenuButton(gameM.arialBig, gameM.arial, multiplier, npRedButton,
            buttonX, buttonY, null, 250f, 80f, "E-MAIL JE STIGAO", "i imam lozinku", new ClickHandler() {
                public void click(String cid) {
                	// Reuses the id stored from the earlier sent or sentBefore reply.
                	traziLozinku(emailAdresaID);
                }
            });
        btnMailNijeStigao = new MenuButton(gameM.arialBig, gameM.arial, multiplier, npGreenButton,
                -buttonX -250f*multiplier, buttonY, null, 250f, 80f, "NE STI\u017dE E-MAIL", "probaj ne\u0161to drugo", new ClickHandler() {
                    public void click(String cid) {
                        statusEkrana = StatusEkrana.NASLOVNA;
                    }
                });
    }
    
    /**
     * Builds the IMEPOL form with startX as the left margin. The title uses width 0 with
     * Align.right, so it ends at -startX - 30m, which is 270 at multiplier 1.
     */
    void createScreenNoviNalog() {
        float startX = -300f * multiplier;
        bfcNoviNalog = new BitmapFontCache(gameM.arialBig);
        bfcNoviNalog.setText("OTVARANJE NOVOG NALOGA", -startX - 30.0f*multiplier, 195.0f*multiplier, 0.0f, Align.right, false);

        float height = gameM.arialBig.getLineHeight();
        bfcImeLabel = new BitmapFontCache(gameM.arialBig);
        bfcImeLabel.setText("Ime i prezime", startX, 130.0f*multiplier + height, 0.0f, Align.left, false);
        // Passes scale 1.0 with sizes already multiplied; the field width -startX*1.5 is 450m.
        btnIme = new MenuButton(gameM.arialBig, 1.0f, npBlackBox,
                startX, 125.0f*multiplier, -startX*1.5f, 40.0f*multiplier, "Unesi ovde", new ClickHandler() {
                    public void click(String cid) {
                        // Prefills the current name and shows the placeholder hint only while no
                        // name has been entered.
                        Gdx.input.getTextInput(textInputListener, "Unesi ime i prezime", unetoIme,
                                unetoIme.isEmpty() ? "Ime i prezime (ne mora biti pravo)" : "");
                    }
                });
        
        bfcImeOpis = new BitmapFontCache(gameM.arial);
        bfcImeOpis.setText("Ime se prikazuje u partijama i rang listama. Ne mora\u0161 koristiti pravo ime, mo\u017ee i neki pseudonim. Trudi se da izgleda kao pravo ime, jer drugi igra\u010di \u017eele da znaju da igraju protiv pravih igra\u010da, a ne ra\u010dunara.",
                startX, 70f*multiplier, -startX*2.0f, Align.left, true);
        // Text for this cache is set later by podesiUI once the pong reply gives minor and a
        // message.
        bfcPoruka = new BitmapFontCache(gameM.arial);
        
        bfcPolLabel = new BitmapFontCache(gameM.arialBig);
        bfcPolLabel.setText("Pol za ispis teksta tokom igre", startX, -20.0f*multiplier, 0.0f, Align.left, false);
        
        float buttonSize = 50f*multiplier;
        float buttonY = -40.0f*multiplier;
        // Together with btnZenski this forms a radio pair: each click marks itself "X", blanks the
        // other and sets isMale.
        btnMuski = new MenuButton(gameM.arialBig, 1.0f, npGreenButton,
                startX, buttonY, buttonSize, buttonSize, "X", new ClickHandler() {
                    public void click(String cid) {
                        btnZenski.setLabel(" ");
                        btnMuski.setLabel("X");
                        isMale = true;
                    }
                });
        bfcPolM = new BitmapFontCache(gameM.arialBig);
        // Offsets the label by half the line height minus half the button size, plus a small
        // nudge, so it sits level with the square button's middle.
        bfcPolM.setText("Mu\u0161ki", startX + buttonSize + 5f*multiplier, buttonY - 4f*multiplier + height/2 - buttonSize/2, 0.0f, Align.left, false);
        btnZenski = new MenuButton(gameM.arialBig, 1.0f, npGreenButton,
                startX+150.0f*multiplier, buttonY, buttonSize, buttonSize, " ", new ClickHandler() {
                    public void click(String cid) {
                        btnZenski.setLabel("X");
                        btnMuski.setLabel(" ");
                        isMale = false;
                    }
                });
        bfcPolZ = new BitmapFontCache(gameM.arialBig);
        bfcPolZ.setText("\u017denski", startX + buttonSize + 155f*multiplier, buttonY - 4f*multiplier + height/2 - buttonSize/2, 0.0f, Align.left, false);
        ctPolOpis = new ColoredText(gameM.arial);
        ctPolOpis.addWhite("Na primer: Ana je ");
        ctPolOpis.add("pobedila", Color.GOLD);
        ctPolOpis.addWhite(", Milo\u0161 je ");
        ctPolOpis.add("pobedio", Color.GOLD);
        ctPolOpis.addWhite(" i sli\u010dno.");
        // Moves below the sex buttons with a 10m gap for the example line.
        buttonY -= buttonSize + 10f*multiplier;
        ctPolOpis.setPosition(startX, buttonY, 800f*multiplier, Align.left);
        
        // Centres the two bottom buttons. The total width is 240 + 315 + 30 = 585m, so startX is
        // -292.5m and the second button starts 270m to its right.
        float width1 = 240f*multiplier;
        float width2 = 315f*multiplier;
        float razmak = 30*multiplier;
        startX = -(width1 + width2 + razmak)/2;
        buttonY -= 22f*multiplier + height;
        btnNoviNalog = new MenuButton(gameM.arialBig, multiplier, npRedButton,
            startX, buttonY, 240f, 50f, "Otvori novi nalog", new ClickHandler() {
                public void click(String cid) {
                   // Sent while the state is still IMEPOL, so dajParametre adds the name, sex and
                   // terms fields.
                   ucitajPodatke();
                }
            });
        btnNoviNazad = new MenuButton(gameM.arialBig, multiplier, npBlueButton,
            startX+width1+razmak, buttonY, 315f, 50f, "U\u010ditaj Facebook podatke", new ClickHandler() {
                public void click(String cid) {
                    statusEkrana = StatusEkrana.PRIJAVAPIN;
                }
            });    
    }
    
    /**
     * Builds the PIN screen from the top down: the instructions, a screenshot below them, a
     * browser button, the 9-digit display and a 4x3 keypad. Vertical positions come from the
     * measured height of the instruction text.
     */
    void createScreenPIN() {
        bfcUputstvo = new BitmapFontCache(gameM.arialBig);
        bfcUputstvo.setText("Da prenese\u0161 rang, poene, tokene, i ostale podatke:\n\n1. Otvori Facebook Loru\n2. Biraj opciju PIN BROJ:",
        	-screenW/2+20, 205.0f*multiplier, screenW, Align.left, true);
        
        GlyphLayout gla = new GlyphLayout();
        gla.setText(gameM.arialBig, "Da prenese\u0161 rang, poene, tokene, i ostale podatke:\n\n1. Otvori Facebook Loru\n2. Biraj opciju PIN BROJ:");
        
        // GlyphLayout without a wrap width measures the same four lines, including the blank one,
        // so posy lands just under the instructions.
        float posy = 190.0f*multiplier - gla.height;
        sShotAppCode = gameM.atlas.createSprite("pin");
        sShotAppCode.setPosition(-380f*multiplier, posy - sShotAppCode.getHeight());
        bfcUputstvoEnter = new BitmapFontCache(gameM.arialBig);
        bfcUputstvoEnter.setText("3. Unesi PIN BROJ ovde:", 0.0f, posy, 0.0f, Align.left, false);
        float buttonHeight = 60f * multiplier;
        btnFacebookLora = new MenuButton(gameM.arialBig, 1.0f, npBlueButton,
                -380f*multiplier, posy - 190f*multiplier, 288f*multiplier, buttonHeight, "Otvori Facebook Loru", new ClickHandler() {
                    public void click(String cid) {
                        // Opens an external page in the system browser through the resolver; the
                        // screen state is not changed.
                        gameM.resolverM.openInBrowser("https://apps.facebook.com/loraonline");
                    }
                });
        // Added to buttons so the PRIJAVAPIN loop draws and hit-tests it together with the keypad.
        this.buttons.add(btnFacebookLora);
        
        float dugme_visina = 52f;
        float dugme_slobodan_prostor = 6f;
        float height = gameM.arialBig.getLineHeight();
        float razmakKoda = 58f * multiplier;
        // Moves down one line plus the display gap. btnKod later sits razmakKoda above the
        // keypad's top row.
        posy -= height + razmakKoda;
        // The four keypad rows span 3*(52+6)+52 = 226 units (174+52). pomakTastature is half the
        // gap between that block's bottom and a 20-unit margin above the screen bottom, which
        // centres the keypad in the remaining space.
        float pomakTastature = (20 - screenH/2 - (posy - 174f * multiplier - dugme_visina * multiplier))/2;
        // Keys are cw = 80 wide with cs = 10 between them, so column pitch is 90m and the keypad's
        // left edge is x = 0.
        float xpos = 0.0f, ypos = posy + pomakTastature, cw = 80f, cs = 10f;
        // Index i maps to row i/3 and column i%3. For example, i = 10 is the zero key, at column 1
        // and row 3: x = 90m and y = ypos - 3*58m = ypos - 174m.
        String dugme_tip[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9",  "Bri\u0161i", "0", "Kraj" };
        for (int i = 0; i < 12; i++) {
            MenuButton btn = new MenuButton(gameM.arialBig, 1.0f, npGreenButton,
                xpos + (cs+cw) * (i % 3)*multiplier, ypos - (i / 3) * (dugme_visina + dugme_slobodan_prostor) * multiplier, cw*multiplier, dugme_visina * multiplier, dugme_tip[i], new ClickHandler() {
                    public void click(String cid) {
                        // The last key submits the typed code through ucitajPodatke without
                        // touching the display.
                        if (cid == "Kraj") {
                            ucitajPodatke();
                        } else {
                            if (cid == "Bri\u0161i") {
                                // Removing a digit does nothing when the code is already empty.
                                if (enteredCode.length() > 0)
                                    enteredCode = enteredCode.substring(0, enteredCode.length()-1);
                            } else {
                                // Digits beyond the ninth are ignored.
                                if (enteredCode.length() < 9)
                                    enteredCode += cid;
                            }
                            // Rebuilds the display: typed digits, then underscores for the
                            // remaining slots, one space between slots and two extra before slots
                            // 3 and 6. For example, "1234" becomes "1 2 3   4 _ _   _ _ _", the
                            // same pattern as the empty label.
                            String txt = new String();
                            for (int pod = 0; pod < enteredCode.length() && pod < 9; pod++) {
                                if (pod > 0)
                                    txt += " ";
                                if (pod == 3 || pod == 6)
                                    txt += "  ";
                                txt += enteredCode.charAt(pod);
                            }
                            for (int pod = enteredCode.length(); pod < 9; pod++) {
                                if (pod > 0)
                                    txt += " ";
                                if (pod == 3 || pod == 6)
                                    txt += "  ";
                                txt += "_";
                            }
                            btnKod.setLabel(txt);
                        }
                    }
                });
            // The handler compares cid against these exact key strings, so customId carries the
            // key text.
            btn.customId = dugme_tip[i];
            buttons.add(btn);
        }
        // Tapping the display does nothing, and its first label is the empty three-group pattern.
        btnKod = new MenuButton(gameM.arialBig, 1.0f, npBlackBox,
            0.0f, ypos + razmakKoda, 260f*multiplier, dugme_visina * multiplier, (enteredCode.isEmpty() ? "_ _ _   _ _ _   _ _ _" : enteredCode), new ClickHandler() {
                public void click(String cid) {
                }
            });
        buttons.add(btnKod);        
    }
    
    /**
     * Uses isBackDown so a held key acts only once per press; Q works like the back key. While
     * loading it cancels the load, on the title screen it exits the app, and elsewhere it returns
     * to the title screen.
     */
    public void checkBackPressed() {
        if ((Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.Q))) {
            if (!isBackDown) {
                isBackDown = true;
                if (ucitavanje) {
                    ucitavanje = false;
                    ucitavanjeGreska = false;
                } else {
                    if (statusEkrana == StatusEkrana.NASLOVNA) {
                        Gdx.app.exit();
                    } else {
                        statusEkrana = StatusEkrana.NASLOVNA;
                    }
                }
            }
        } else {
            isBackDown = false;
        }
    }
    
    @Override
    public void render(float delta) {
        // ucitavanje is set before the call so later frames do not resend. After an error,
        // ucitavanjeGreska blocks this automatic start, and only ucitajPonovoAkoJeGreska retries.
        if (minor == 0 && !ucitavanje && !ucitavanjeGreska) {
            ucitavanje = true;
            ucitajPodatke();
        }
        Gdx.gl.glClearColor(0.13f, 0.33f, 0.15f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        // While loading, drawStuff alone draws and no state widgets appear.
        if (ucitavanje) {
            drawStuff(delta);
        } else if (statusEkrana == StatusEkrana.IMEPOL) {
            bfcNoviNalog.draw(batch);
            bfcImeLabel.draw(batch);
            bfcImeOpis.draw(batch);
            bfcPolLabel.draw(batch);
            ctPolOpis.draw(batch);
            bfcPolM.draw(batch);
            bfcPolZ.draw(batch);
            btnIme.draw(batch);
            btnMuski.draw(batch);
            btnZenski.draw(batch);
            btnNoviNazad.draw(batch);
            btnNoviNalog.draw(batch);
        } else if (statusEkrana == StatusEkrana.PRIJAVAPIN) {
            sShotAppCode.draw(batch);
            bfcUputstvo.draw(batch);
            bfcUputstvoEnter.draw(batch);
            // Draws the whole shared list, including btnFacebookLora, the keypad and btnKod.
            for (int i = 0; i < buttons.size; i++)
                buttons.get(i).draw(batch);
        } else if (statusEkrana == StatusEkrana.UNESIPASS) {
            sLogo.draw(batch);
            bfcUnesiLozinku.draw(batch);
            btnNazad.draw(batch);
            btnUnesiLozinku.draw(batch);
            btnZaboravljenaLozinka.draw(batch);
            ctEmail.draw(batch);
        } else if (statusEkrana == StatusEkrana.UNESIMAIL) {
            sLogo.draw(batch);
            bfcPrijava.draw(batch);
            btnNazad.draw(batch);
            btnPrijava.draw(batch);
            btnDrugiMail.draw(batch);
            ctEmail.draw(batch);
        } else if (statusEkrana == StatusEkrana.MAILPOSLAT) {
            sLogo.draw(batch);
            bfcPoslatMail.draw(batch);
            ctEmailPoslat.draw(batch);
            bfcKlikniLink.draw(batch);
            bfcProveriSpam.draw(batch);
            btnMailNijeStigao.draw(batch);
            btnMailStigao.draw(batch);
        } else if (statusEkrana == StatusEkrana.STARILOGIN) {
            // With minor 2 this shows the notice, the message and the two scaled image buttons.
            // Otherwise it shows the fixed-position sprites that handleTouch's fixed hit area
            // matches.
            if (minor == 2) {
                bfcObavestenje.draw(batch);
                bfcPoruka.draw(batch);
                sButtonEmail2.draw(batch);
                sButtonFB2.draw(batch);
            } else {
                btnNazadFB.draw(batch);
                sFacebookStandard.draw(batch);
                sFacebookNative.draw(batch);
                sLogoFiksni.draw(batch);
            }
        } else if (statusEkrana == StatusEkrana.FBILINOVI) {
            sLogo.draw(batch);
            bfcAskFBNaslov.draw(batch);
            bfcAskFBTekst.draw(batch);
            btnAskFB.draw(batch);
            btnAskNovi.draw(batch);
        } else if (statusEkrana == StatusEkrana.NASLOVNA) {
            sCoja.draw(batch);
            sLogo.draw(batch);
            sLogoKarte.draw(batch);
            sButtonEmail.draw(batch);
            // From minor 3 the sButtonFB sprite is replaced by bfcPoruka, which podesiUI laid out
            // above that sprite and at its width.
            if (minor < 3)
                sButtonFB.draw(batch);
            else
                bfcPoruka.draw(batch);
            bfcVerzija.draw(batch);
        }
        batch.end();
        // Input is handled after batch.end, so any state change it makes shows on the next frame.
        checkBackPressed();
        if (Gdx.input.justTouched())
            handleTouch();
    }
    
    /**
     * Stores the address and rebuilds both colored lines: one centred across 800m for the email
     * screens, and one at poslatMailLeftEdge for MAILPOSLAT.
     */
    public void setujUnetEmail(String email) {
        unetaEmailAdresa = email;
        ctEmail.clear();
        ctEmail.addWhite("E-mail adresa: ");
        ctEmail.add(unetaEmailAdresa, Color.GOLD);
        ctEmail.setPosition(-400.0f*multiplier, 0.0f, 800.0f*multiplier, Align.center);
        ctEmailPoslat.clear();
        ctEmailPoslat.addWhite("Poslali smo ti e-mail na: ");
        ctEmailPoslat.add(unetaEmailAdresa, Color.GOLD);
        ctEmailPoslat.setPosition(poslatMailLeftEdge, 70.0f*multiplier, 800.0f*multiplier, Align.left);
    }
    
    /**
     * Sets UNESIPASS before opening the prompt, so unetTekst stores the answer as the password and
     * then sends it with this id.
     */
    public void traziLozinku(int idAdrese) {
        emailAdresaID = idAdrese;
        statusEkrana = StatusEkrana.UNESIPASS;
        Gdx.input.getTextInput(textInputListener, "Unesi lozinku za Loru", "", "Tvoja lozinka za Loru", Input.OnscreenKeyboardType.Password);
    }
    
    /**
     * Sets NASLOVNA so unetTekst routes the answer through setujUnetEmail. The placeholder is
     * shown only when there is no prefill.
     */
    public void traziEmail(String vec) {
        statusEkrana = StatusEkrana.NASLOVNA;
        Gdx.input.getTextInput(textInputListener, "Unesi svoju email adresu", vec,  (vec.isEmpty() ? "email@domen.com" : ""));
    }
    
    /**
     * Reuses the stored session only from the title screen, with no email typed yet and both
     * sessid and hash saved; this is the same condition under which dajParametre sends them.
     * Otherwise it asks for the email, prefilled with the saved one.
     */
    public void onButtonEmailLogin() {
        String sessid = gameM.prefs.getString("sessid", "");
        String hash = gameM.prefs.getString("hash", "");
        if (statusEkrana != StatusEkrana.NASLOVNA || !unetaEmailAdresa.isEmpty() || sessid.isEmpty() || hash.isEmpty()) {
            String email = gameM.prefs.getString("email", "");
            traziEmail(email);
        } else {
            ucitajPodatke();
        }
    }
    
    /**
     * Retry is offered only while the initial ping is pending.
     */
    public boolean mozeRetry() {
        return minor == 0;
    }
    
    /**
     * After the ping, the retry button reads OK because tapping it only dismisses the error.
     */
    public void updateRetryButtonCount() {
        if (mozeRetry()) {
            super.updateRetryButtonCount();
        } else {
            retryButton.setLabel("OK");
        }
    }
    
    /**
     * With no retry allowed, a tap clears the loading state and error counter, which returns to
     * the current screen. With retry allowed, it resends.
     */
    public void ucitajPonovoAkoJeGreska() {
        if (ucitavanjeGreska) {
            if (!mozeRetry()) {
                ucitavanje = false;
                ucitavanjeGreska = false;
                ucitavanjeGreskaCnt = 0;
                return;
            }
            ucitajPodatke();
        }
    }
    
    /**
     * Converts the screen touch into the camera's centred coordinates before any hit test. While
     * loading, a tap only retries or dismisses the error.
     */
    public void handleTouch() {
        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPos);
        if (ucitavanje) {
            ucitajPonovoAkoJeGreska();
            return;
        } else if (statusEkrana == StatusEkrana.NASLOVNA) {
            // The email sprite is tested first, and sButtonFB only when minor is below 3, matching
            // what render draws.
            if (isButtonTouched(sButtonEmail)) {
                onButtonEmailLogin();
            } else if (minor < 3) {
                if (isButtonTouched(sButtonFB)) {
                    statusEkrana = StatusEkrana.STARILOGIN;
                }
            }
        } else if (statusEkrana == StatusEkrana.STARILOGIN) {
            if (minor == 2) {
                if (isButtonTouched(sButtonEmail2)) {
                    onButtonEmailLogin();
                } else if (isButtonTouched(sButtonFB2)) {
                    minor = 1;
                }
            } else {
                // The hit area uses the same unscaled units as the two stacked sprites. Taps below
                // y = -95, the lower sprite, pass true to facebookConnect, and taps above pass
                // false.
                if (btnNazadFB.checkClick(touchPos.x, touchPos.y))
                    return;
                else if (touchPos.y < 40 && touchPos.y > -230 && touchPos.x > -250 && touchPos.x < 250) {
                    prikaziPoruku("Povezivanje na Facebook...", false);
                    gameM.resolverM.facebookConnect(touchPos.y < -95);
                }
            }
        } else if (statusEkrana == StatusEkrana.IMEPOL) {
            // The branch bodies are empty. The else-if chain only stops testing at the first
            // checkClick that reports a hit, so one tap triggers at most one button.
            if (btnIme.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnNoviNazad.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnNoviNalog.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnMuski.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnZenski.checkClick(touchPos.x, touchPos.y)) {
            }
        } else if (statusEkrana == StatusEkrana.UNESIPASS) {
            if (btnUnesiLozinku.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnZaboravljenaLozinka.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnNazad.checkClick(touchPos.x, touchPos.y)) {
            }
        } else if (statusEkrana == StatusEkrana.UNESIMAIL) {
            if (btnPrijava.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnDrugiMail.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnNazad.checkClick(touchPos.x, touchPos.y)) {
            }
        } else if (statusEkrana == StatusEkrana.MAILPOSLAT) {
            if (btnMailStigao.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnMailNijeStigao.checkClick(touchPos.x, touchPos.y)) {
            }
        } else if (statusEkrana == StatusEkrana.FBILINOVI) {
            if (btnAskFB.checkClick(touchPos.x, touchPos.y)) {
            } else if (btnAskNovi.checkClick(touchPos.x, touchPos.y)) {
            }
        } else if (statusEkrana == StatusEkrana.PRIJAVAPIN) {
            // Tests each shared button in order and stops at the first hit.
            for (int i = 0; i < buttons.size; i++)
                if (buttons.get(i).checkClick(touchPos.x, touchPos.y))
                    return;
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Only the batch is disposed here.
        batch.dispose();
    }

    /**
     * The flag picks between the two error texts, and prikaziPoruku is asked to show the message
     * as an error.
     */
    public void fail(boolean ulogujMe) {
        prikaziPoruku("PROBLEM: " + (ulogujMe ? "Nema podataka. Da li radi Internet?" : "Neuspesna prijava."), true);
    }

    /**
     * Returns no parameters during the ping. The email group sends email, plus a stored session
     * only from a fresh title screen, korakdva off the title screen, and forgot in MAILPOSLAT. The
     * password group sends id, password and json, plus PIN or account fields depending on the
     * state.
     */
    @Override
    public Map<String, String> dajParametre() {
        Map<String, String> ret = new HashMap<String, String>();
        if (minor == 0)
            return ret;
        
        if (statusEkrana == StatusEkrana.NASLOVNA || statusEkrana == StatusEkrana.MAILPOSLAT ||
                statusEkrana == StatusEkrana.UNESIMAIL) {
            String sessid = gameM.prefs.getString("sessid", "");
            String hash = gameM.prefs.getString("hash", "");
            // Same condition as onButtonEmailLogin's reuse branch, so the session goes out only
            // when that branch requested it.
            if (statusEkrana == StatusEkrana.NASLOVNA && unetaEmailAdresa.isEmpty() && !sessid.isEmpty() && !hash.isEmpty()) {
                ret.put("sessid", sessid);
                ret.put("hash", hash);
            }
            ret.put("email", unetaEmailAdresa);
            if (statusEkrana != StatusEkrana.NASLOVNA)
                ret.put("korakdva", "true");
            if (statusEkrana == StatusEkrana.MAILPOSLAT)
                ret.put("forgot", "1");
        }
        
        if (statusEkrana == StatusEkrana.UNESIPASS || statusEkrana == StatusEkrana.IMEPOL ||
        	statusEkrana == StatusEkrana.PRIJAVAPIN) {
            ret.put("id", emailAdresaID.toString());
            ret.put("password", unetaLozinka);
            ret.put("json", "yes");
            // For example, in PRIJAVAPIN with code "123456789" the map holds id, password (empty
            // unless typed), json=yes, pin=123456789 and savePIN=yes.
            if (statusEkrana == StatusEkrana.PRIJAVAPIN) {
            	ret.put("pin", enteredCode);
            	ret.put("savePIN", "yes");
            }
            if (statusEkrana == StatusEkrana.IMEPOL) {
                ret.put("snimi", "Napravi novi nalog");
                ret.put("pol", isMale ? "m" : "z");
                ret.put("terms", "agree");
                ret.put("ime", unetoIme);
            }
        }
        return ret;
    }

    @Override
    public String dajMetod() {
        // GET only for the ping; every later request is POST.
        return (minor == 0 ? "GET" : "POST");
    }

    @Override
    public String dajURL() {
        // Picks the URL by minor and then by state group; STARILOGIN falls through to an empty
        // string.
        if (minor == 0) {
            return gameM.resolverM.getHost() + "/ping";
        } else if (statusEkrana == StatusEkrana.NASLOVNA || statusEkrana == StatusEkrana.MAILPOSLAT ||
                statusEkrana == StatusEkrana.UNESIMAIL) {
            return gameM.resolverM.getHost() + "/prijavaEmailAndroid2";
        } else if (statusEkrana == StatusEkrana.UNESIPASS || statusEkrana == StatusEkrana.IMEPOL ||
        	statusEkrana == StatusEkrana.PRIJAVAPIN) {
            return gameM.resolverM.getHost() + "/prijavaPasswordSubmit";
        } else
            return "";
    }
    
    /**
     * Empty input is ignored. In IMEPOL the name is only stored and shown, with no request.
     * Title-screen text becomes the email and UNESIPASS text the password, and every non-IMEPOL
     * state then sends a request.
     */
    public void unetTekst(String text) {
        if (text.isEmpty())
            return;
        if (statusEkrana == StatusEkrana.IMEPOL) {
            unetoIme = text;
            btnIme.setLabel(text);
            return;
        }
        if (statusEkrana == StatusEkrana.NASLOVNA)
            setujUnetEmail(text);
        if (statusEkrana == StatusEkrana.UNESIPASS)
            unetaLozinka = text;
        ucitajPodatke();
    }
    
    /**
     * Stores the id that a later password prompt sends back, and shows the email-sent screen.
     */
    public void prikaziEkranZaPoslatMail(boolean sledeci, int id) {
        emailAdresaID = id;
        statusEkrana = StatusEkrana.MAILPOSLAT;
    }
    
    /**
     * Stores minor and lays out the server message. For 2 it goes under the notice title, 700m
     * wide; for 3 it sits on the first-login sprite's top edge at that sprite's width. Other
     * values leave the cache unchanged.
     */
    private void podesiUI(int minor, String msg) {
        this.minor = minor;
        if (minor == 2) {
            bfcPoruka.setText(msg, -350.0f * multiplier, 140.0f * multiplier, 700.0f * multiplier, Align.left, true);
        } else if (minor == 3) {
            bfcPoruka.setText(msg, sButtonFB.getX(), sButtonFB.getY() + sButtonFB.getHeight(), sButtonFB.getWidth(), Align.left, true);
        }
    }
    
    @Override
    public void obradiPodatke(JSONObject podaci) throws JSONException {
        String akcija = podaci.getString("akcija");
        if (akcija.equals("pong")) {
            // This local shadows the field, and podesiUI writes the field. A non-zero value ends
            // ping mode, so later requests use the state-based URLs.
            int minor = podaci.getInt("minor");
            String poruka = podaci.optString("msg");
            podesiUI(minor, poruka);
            // Promeni URL ako je potrebno...
            if (podaci.has("server"))
                gameM.resolverM.host = podaci.getString("server");
            if (podaci.has("sio"))
                gameM.resolverM.sio = podaci.getInt("sio");
            if (podaci.has("direktno"))
                gameM.resolverM.direktno = podaci.getBoolean("direktno");
            System.out.println("PONG.INFO: server host = " + gameM.resolverM.host);
            System.out.println("PONG.INFO: sio = " + gameM.resolverM.sio);
            System.out.println("PONG.INFO: direktno = " + gameM.resolverM.direktno);
        } else if (akcija.equals("loggedIn")) {
            // Saves the session and leaves the login screen.
            ulogujIgraca(podaci.getString("sessid"), podaci.getString("hash"));
        } else if (akcija.equals("askPWD")) {
            traziLozinku(podaci.getInt("id"));
        } else if (akcija.equals("sentBefore") || akcija.equals("sent")) {
            // sent and sentBefore both lead to the same screen, with the returned id stored.
            prikaziEkranZaPoslatMail(akcija.equals("sent"), podaci.getInt("id"));
        } else if (akcija.equals("confirmSEND")) {
            statusEkrana = StatusEkrana.UNESIMAIL;
        } else if (akcija.equals("askFB")) {
            statusEkrana = StatusEkrana.FBILINOVI;
        } else if (akcija.equals("doubleClick")) {
            statusEkrana = StatusEkrana.UNESIPASS;
            prikaziPoruku("Nalog je otvoren.", true);
        } else {
            // An unrecognised akcija on a fresh title screen opens the email prompt with the saved
            // address. Anywhere else, the akcija text itself is shown as an error message.
            if (statusEkrana == StatusEkrana.NASLOVNA && unetaEmailAdresa.isEmpty()) {
                String email = gameM.prefs.getString("email", "");
                traziEmail(email);
            } else {
                prikaziPoruku(akcija, true);
            }
        }
    }

    /**
     * Saves the email only if one was typed, then saves sessid and hash and flushes before
     * leaving. These saved values let onButtonEmailLogin and dajParametre skip the email step next
     * time.
     */
    void ulogujIgraca(String sessid, String hash) {
        // Sacuvaj u preferencama
        if (!unetaEmailAdresa.isEmpty())
            gameM.prefs.putString("email", unetaEmailAdresa);
        gameM.prefs.putString("sessid", sessid);
        gameM.prefs.putString("hash", hash);
        gameM.prefs.flush();
        gameM.sessid = sessid;
        gameM.hash = hash;
        gameM.jeUlogovanKrozFB = false;
        gameM.glavniMeni();
    }
}
