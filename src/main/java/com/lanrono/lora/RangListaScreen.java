/*
 * Displays one server ranking list as a scrollable table of rank, player, title or game count, and
 * a value. ucitajListu resets the headers for the chosen list code and starts loading. This class
 * overrides dajURL to build the request address from that code and the session fields, and
 * obradiPodatke to turn the response's "data" array into rows. The list codes "lsppro", "pp" and
 * "uz" change columns or formatting. glavniMeni goes back to whichever screen set
 * gameM.prethodniEkran.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RangListaScreen extends BaseScreen {
    private BitmapFontCache bfcNaslov;
    private TableWidget twLista;
    private String lista;
    private float margina = 20 * multiplier;

    /**
     * Near-white text for every player other than the current one, who is shown in orange.
     */
    private Color bleda = new Color(1f, 1f, 0.95f, 1f);

    public RangListaScreen(LoraGame game) {
        super(game);

        twLista = new TableWidget(gameM.arial, 102, 4, 1, (int) (8 * multiplier));
        twLista.setBackground(gameM.atlasCommon.createSprite("darkpixel"), null, null);
        twLista.setScrollBar((int) (25 * multiplier), gameM.atlasCommon.createSprite("blackpixel"), gameM.atlasCommon.createSprite("lightpixel"));
        twLista.setAlignment(0, Align.right);
        twLista.setAlignment(3, Align.right);

        bfcNaslov = new BitmapFontCache(game.arialBig);

        // *********************************************************** DUGMAD
        buttons.add(new MenuButton(gameM.arial, multiplier, npGreenButton, screenW / 2 - margina - 100f * multiplier, screenH / 2 - margina / 2, 100, 40, ">>", new ClickHandler() {
            public void click(String id) {
                glavniMeni();
            }
        }));
    }

    /**
     * Resets the table and its headers for list code oznaka with title naziv, then requests the
     * data. lista must be set before dajURL builds the address.
     */
    public void ucitajListu(String oznaka, String naziv) {
        lista = oznaka;
        twLista.clear();

        twLista.set(0, 0, "#", gameM.gold);
        twLista.set(0, 1, "Igrač", gameM.gold);        // Player name

        if (oznaka.equals("lsppro")) {
            twLista.set(0, 2, "Partija", gameM.gold);        // Games
            twLista.set(0, 3, "Prosek", gameM.gold);        // Average
        } else {
            twLista.set(0, 2, "Titula", gameM.gold);        // Title
            if (oznaka.equals("uz"))
                twLista.set(0, 3, "Partija", gameM.gold);        // Games
            else
                twLista.set(0, 3, "Poena", gameM.gold);        // Points
        }

        bfcNaslov.setText(naziv, -screenW / 2 + margina, screenH / 2 - margina);

        ucitajPodatke();
    }

    @Override
    public String dajURL() {
        return gameM.resolverM.getHost() + "/ranglista100/" + lista + "/" + gameM.sessid + "/" + gameM.hash;
    }

    @Override
    public void glavniMeni() {
        // Clearing the back flag keeps the previous screen from seeing the same back press.
        isBackDown = false;
        gameM.setScreen(gameM.prethodniEkran);
    }

    @Override
    public void handleControls() {
        super.handleControls();

        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPos);

        // The table gets world coordinates so its scroll bar reacts to the touch.
        twLista.handleControls(touchPos.x, touchPos.y);
    }

    @Override
    public void drawStuff(float delta) {
        if (!ucitavanje) {
            bfcNaslov.draw(batch);
            twLista.draw(batch);
        }

        super.drawStuff(delta);
    }

    @Override
    public void obradiPodatke(JSONObject json) throws JSONException {
        if (lista.equals("lsppro"))
            twLista.setAlignment(2, Align.right);

        JSONArray data = json.getJSONArray("data");

        Color c;

        // Rows whose id equals the current player's id are highlighted.
        int mojID = gameM.igracID();
        int j = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);

            double rez = o.getDouble("vrednost");

            // Highlight the current player
            if (o.getInt("id") == mojID) {
                c = Color.ORANGE;
            } else {
                c = bleda;
            }

            // Pre-increment puts the first entry on row 1 below the header, and the rank text
            // reads the already incremented j, so ranks start at 1.
            twLista.set(++j, 0, j + "", c);
            twLista.set(j, 1, o.getString("ime"), c);

            if (lista.equals("lsppro")) {
                // The game-count column turns gold when the value is not below 100.
                if (!(rez < 100)) c = gameM.gold;
                twLista.set(j, 2, o.getInt("igara") + "", c);
            } else {
                twLista.set(j, 2, o.getString("titula"), c);
            }


            // By default the value is truncated to an integer, so 37.9 shows as 37.
            String dodatak = (int) rez + "";

            // Values of 100 and above are marked by the server and shown in gold
            if (lista.equals("pp") || lista.equals("lsppro")) {
                // For these two lists the server adds 100 as a marker: 104.25 shows as 4.250 in
                // gold, and 3.5 shows as 3.500 in light gray. This colour replaces the current
                // player's orange in the value column.
                if (rez < 100) {
                    dodatak = String.format("%1.3f", rez);
                    c = Color.LIGHT_GRAY;
                } else {
                    dodatak = String.format("%1.3f", rez - 100);
                    c = gameM.gold;
                }
            }

            twLista.set(j, 3, dodatak, c);
        }

        twLista.layout((int) (-screenW / 2 + margina), (int) (screenH / 2 - margina * 1.5 - gameM.arialBig.getLineHeight()), (int) (screenW - margina * 2), (int) (screenH - margina * 2.5 - gameM.arialBig.getLineHeight()));
    }
}
