/*
 * Shows a contact screen with a title, an explanation and a note, plus two buttons: one opens the
 * web site's menu path and the other returns to the main menu. The web site path uses a short
 * session id and hash that obradiPodatke stores from a JSON reply. The button reads those fields
 * only when it is clicked, so it uses whatever values were stored last. dajURL builds a different
 * address from the host and the game's own sessid and hash.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

import org.json.JSONException;
import org.json.JSONObject;

public class KontaktScreen extends BaseScreen {

    /**
     * Until obradiPodatke runs these stay 0 and empty, so a click before then opens "/meni/0/".
     */
    int shortcutSessid= 0;
    String shortcutHash= new String();

    private BitmapFontCache bfcNaslov= new BitmapFontCache(gameM.arialBig);
    private BitmapFontCache bfcOpis;
    private BitmapFontCache bfcNapomena;

    MenuButton btnWebsite, btnNazad;

    public KontaktScreen(LoraGame game) {
        super(game);

        // A target width of 0 with center alignment centers the title on x=0.
        bfcNaslov.setText("KONTAKT", 0, multiplier*180, 0, Align.center, false);
        bfcOpis= new BitmapFontCache(gameM.arial);
        bfcOpis.setText("Ako ima\u0161 neke probleme ili sugestije mo\u017ee\u0161 "
                        + "nas kontaktirati putem Lora web sajta.\n"
                        + "\n"
                        + "Izaberi slede\u0107u opciju da se automatski "
                        + "prijavi\u0161 sa svojim nalogom:",
                        0, multiplier*100,0, Align.center, false);

        btnWebsite = new MenuButton(gameM.arialBig, multiplier, npRedButton, 30*multiplier, 0*multiplier, 270, 60, "Otvori web sajt",
                new ClickHandler() {
            @Override
            public void click(String name) {
                // The path is built at click time, not in the constructor, so it picks up the
                // values that obradiPodatke stored later.
                gameM.otvoriBrowser("/meni/"+shortcutSessid+"/"+shortcutHash);
            }
        });
        buttons.add(btnWebsite);

        btnNazad= new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                -300*multiplier, 0*multiplier, 270, 60, "Nazad na meni",
                new ClickHandler() {
                @Override
                public void click(String name) {
                glavniMeni();
            }
        });
        buttons.add(btnNazad);

        bfcNapomena= new BitmapFontCache(gameM.arial);
        // The text wraps at 80% of the screen width and starts 40% of the width left of center, so
        // the block is centered horizontally.
        bfcNapomena.setText("Napomena: nakon otvaranja tvoj nalog \u0107e ostati ulogovan u web sajt "
                + "sve dok ne odabere\u0161 opciju ODJAVI SE gore desno u glavnom "
                + "meniju sajta. Obavezno se odjavi sa web sajta ako neko drugi "
                + "sem tebe koristi ovaj Android ure\u0111aj.",
                -screenW*0.4f, -100*multiplier,
                screenW*0.8f, Align.left, true);
    }

    public String dajURL() {
        return gameM.resolverM.getHost()+"/getShortSession/"+gameM.sessid+"/"+gameM.hash;
    }

    public void drawStuff(float delta) {
 
        // While ucitavanje is set the texts are skipped, but super.drawStuff runs in both cases.
        if (!ucitavanje) {
            bfcNaslov.draw(batch);
            bfcOpis.draw(batch);
            bfcNapomena.draw(batch);
        }

        super.drawStuff(delta);
    }

    public void obradiPodatke(JSONObject odgovor) throws JSONException {
        // optInt and optString fall back to 0 and an empty string when a key is missing, so these
        // reads never throw.
        shortcutSessid= odgovor.optInt("sessid", 0);
        shortcutHash= odgovor.optString("hash", "");
    }

}
