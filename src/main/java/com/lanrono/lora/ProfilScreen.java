/*
 * Shows the signed-in player's profile: a big-font name heading over a two-column table of
 * statistics read from gameM.jsonIgrac. The constructor sets up the table, logo and three top-row
 * buttons, and postavi fills every row, so postavi must run after the player JSON is in place.
 * drawStuff draws the heading and table only while ucitavanje is false. mnozina picks the word
 * form for each counted value in the rows. handleControls stores the world-space touch point that
 * drawStuff checks to show the resolution readout.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilScreen extends BaseScreen {
    private TableWidget twLista;
    private BitmapFontCache bfcNaslov;
    private float margina = 20f * multiplier;
    private MenuButton btnPassword;


    public ProfilScreen(LoraGame game) {
        super(game);

        ucitavanje = false;

        // The 13 and 2 agree with the rows 0 to 12 and columns 0 and 1 that postavi fills.
        twLista = new TableWidget(gameM.arial, 13, 2, 1, (int) (8 * multiplier));
        twLista.setBackground(gameM.atlasCommon.createSprite("darkpixel"), null, null);

        sLogo.setPosition(screenW / 2 - sLogo.getWidth() - margina * 2, -screenH / 2 + margina * 2);

        bfcNaslov = new BitmapFontCache(game.arialBig);

        // *********************************************************** DUGMAD
        buttons.add(new MenuButton(gameM.arial, multiplier, npGreenButton, screenW / 2 - margina - 150f * multiplier, screenH / 2 - margina / 2, 150, 40, "Glavni meni  >>", new ClickHandler() {
            public void click(String id) {
                glavniMeni();
            }
        }));


        // Logout keeps only the device id and then quits the app.
        buttons.add(new MenuButton(gameM.arial, multiplier, npGreenButton, screenW / 2 - margina - 320f * multiplier, screenH / 2 - margina / 2, 150, 40, "Odjavi se", new ClickHandler() {
            public void click(String id) {
                String deviceId = gameM.prefs.getString("uredjaj", "");

                // Everything else in the preferences, including any login data kept there, is
                // wiped.
                gameM.prefs.clear();

                // Device id survives the logout
                if (!deviceId.isEmpty()) {
                    gameM.prefs.putString("uredjaj", deviceId);
                }

                // Flush before exit so the cleared preferences are written out rather than lost
                // with the process.
                gameM.prefs.flush();

                Gdx.app.exit();
            }
        }));


        btnPassword = new MenuButton(gameM.arial, multiplier, npGreenButton, screenW / 2 - margina - 490f * multiplier, screenH / 2 - margina / 2, 150, 40, "Promeni lozinku", new ClickHandler() {
            public void click(String id) {
                gameM.otvoriBrowser("/prijavaForgotPass.html");
            }
        });

        // Stays hidden until postavi runs, which shows it only for accounts not signed in through
        // FB.
        btnPassword.visible = false;

        buttons.add(btnPassword);
    }

    @Override
    public void handleControls() {
        super.handleControls();

        // Converts the screen touch into camera coordinates, where the origin is the screen
        // centre; drawStuff relies on this value for its lower-left check.
        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPos);
    }

    @Override
    public void drawStuff(float delta) {
        if (!ucitavanje) {
            bfcNaslov.draw(batch);
            twLista.draw(batch);
        }

        super.drawStuff(delta);

        sLogo.draw(batch);

        // Show the screen resolution while the lower left quadrant is touched
        if (Gdx.input.isTouched() && touchPos.x < 0 && touchPos.y < 0) {
            gameM.arial.draw(batch, screenW + "x" + screenH, 0, 0, screenW / 2, Align.right, true);
        }
    }

    /**
     * Chooses a word form for count n: 11 to 20 (by the last two digits) give mult, and otherwise
     * the last digit decides, with 1 giving uno and 2 to 4 giving dos. For example 21 gives uno,
     * 12 gives mult, 3 gives dos and 0 gives mult. A negative n yields a negative remainder and so
     * always gets mult, which is why callers pass Math.abs.
     */
    public String mnozina(int n, String uno, String dos, String mult) {
        int mod = n % 100;

        if (mod >= 10 && mod <= 20) return mult;

        mod = n % 10;

        if (mod == 1) return uno;
        if (mod > 1 && mod < 5) return dos;

        return mult;
    }


    public void postavi() {
        btnPassword.visible = !gameM.jeUlogovanKrozFB;

        ucitavanje = false;


        try {
            JSONObject p = gameM.jsonIgrac;

            bfcNaslov.setText(p.getString("ime"), -screenW / 2 + margina, screenH / 2 - margina);


            twLista.set(0, 0, "Redni broj naloga:", gameM.gold);
            twLista.set(0, 1, p.getInt("id") + "");

            // The player's titula field indexes gameM.titule directly.
            Titula titula = gameM.titule[p.getInt("titula")];

            String rez = titula.naziv;

            // Only titles worth under 2000 points read the next array entry for the goal. The
            // progress shown is carried-over plus this month's points.
            if (titula.poena < 2000) {
                Titula slTitula = gameM.titule[p.getInt("titula") + 1];
                rez += ", skupljeno " + (p.getInt("poena_preneto") + p.getInt("poena_mesec")) + "/" + slTitula.poena + " poena za sledeću (" + slTitula.naziv + ")";
            }

            twLista.set(1, 0, "Titula:", gameM.gold);
            twLista.set(1, 1, rez);

            twLista.set(2, 0, "Poeni:", gameM.gold);
            twLista.set(2, 1, p.getInt("poena_mesec") + " u ovom mesecu, " + p.getInt("poena_ukupno") + " ukupno");

            int poena = p.getInt("poena_prethodni_mesec");
            twLista.set(3, 0, "Prethodni mesec:", gameM.gold);
            twLista.set(3, 1, p.getInt("poena_prethodni_mesec") + " " + mnozina(poena, "poen", "poena", "poena") + ", " + p.getInt("poena_preneto") + " preneto za titulu");

            twLista.set(4, 0, "Prosek:", gameM.gold);
            float oma = p.getInt("odigrano_partija_mesec");
            float ouk = p.getInt("odigrano_partija");
            // Zero games gives an average of 0 instead of dividing by zero.
            float pm = (oma > 0 ? p.getInt("poena_mesec") / oma : 0f);
            float pu = (ouk > 0 ? p.getInt("poena_ukupno") / ouk : 0f);

            twLista.set(4, 1, String.format("%1.3f", pm) + " u ovom mesecu, " + String.format("%1.3f", pu) + " ukupno");


            poena = p.getInt("najbolji_skor");
            int najpre = p.getInt("najbolji_skor_pre");
            int najmes = p.getInt("najbolji_skor_meseca");

            // A best score of 120 or more is shown as "-", and the same cutoff decides whether the
            // monthly best is added.
            String rez2 = (poena < 120 ? poena + " " + mnozina(Math.abs(poena), "poen", "poena", "poena") : "-");

            if (najmes < 120) rez2 += ", u ovom mesecu: " + najmes;

            // Added only when the best score before replays was lower than the overall best.
            if (najpre < poena) rez2 += ", pre mogućnosti reprize: " + najpre;

            twLista.set(5, 0, "Najbolja partija:", gameM.gold);
            twLista.set(5, 1, rez2);


            SimpleDateFormat ulazni = new SimpleDateFormat("yyyy-mm-dd");
            SimpleDateFormat izlazni = new SimpleDateFormat("dd.mm.yyyy");

            // Any string that does not match the input pattern throws ParseException and ends
            // postavi in the catch below.
            String datum = izlazni.format(ulazni.parse(p.getString("poslednja_igra")));

            int duzinaniza = p.getInt("uzastopna_igra");
            String igranizu = datum + (duzinaniza > 1 ? ", " + duzinaniza + " " + mnozina(duzinaniza, "dan", "dana", "dana") + " uzastopno" : "");

            twLista.set(6, 0, "Poslednja igra odigrana:", gameM.gold);
            twLista.set(6, 1, igranizu);


            duzinaniza = p.getInt("uzastopno_mesto123");
            twLista.set(7, 0, "Nije bio poslednji:", gameM.gold);
            twLista.set(7, 1, (duzinaniza > 1 ? duzinaniza + " " + mnozina(duzinaniza, "partiju", "partije", "partija") + " uzastopno" : duzinaniza + " " + mnozina(duzinaniza, "partiju", "partije", "partija")) + ", najduži niz: " + p.getInt("najduze_mesto123"));

            poena = p.getInt("igara_danas");
            twLista.set(8, 0, "Danas odigrao:", gameM.gold);
            twLista.set(8, 1, poena + " " + mnozina(poena, "partiju", "partije", "partija"));

            int[] pr = new int[4];
            pr[0] = p.getInt("mesto1");
            pr[1] = p.getInt("mesto2");
            pr[2] = p.getInt("mesto3");
            pr[3] = p.getInt("mesto4");

            // Kept as a double so the percentage below uses floating division. For example,
            // placings 5, 3, 2, 0 give 50.000% 5/10 for first place.
            double svih = 0;

            for (int i = 0; i < 4; i++) {
                svih += pr[i];
            }

            for (int i = 0; i < 4; i++) {
                twLista.set(9 + i, 0, (i + 1) + ". mesto", gameM.gold);
                if (svih > 0) {
                    twLista.set(9 + i, 1, String.format("%1.3f%%     %d/%d", (pr[i] * 100) / svih, pr[i], (int) svih), Color.LIGHT_GRAY);
                } else {
                    twLista.set(9 + i, 1, "-", Color.LIGHT_GRAY);
                }
            }


            // Places the table under the heading, with its top one and a half margins plus one
            // big-font line below the screen's upper edge.
            twLista.layout(-screenW / 2f + margina, screenH / 2 - margina * 1.5f - gameM.arialBig.getLineHeight(), screenW - margina * 2f, screenH - margina * 2.5f - gameM.arialBig.getLineHeight());
        } catch (JSONException j) {
            prikaziPoruku(j.getMessage(), true);
        } catch (ParseException j) {
            prikaziPoruku(j.getMessage(), true);
        }
    }
}
