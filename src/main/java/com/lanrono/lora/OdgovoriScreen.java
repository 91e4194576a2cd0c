/*
 * Shows a scrollable list of messages, each with its reply, under a fixed heading, plus one button
 * that starts a data load. postavi fills the table from a JSON array. handleControls passes
 * unprojected touches to the table. drawStuff draws the heading and table only while ucitavanje is
 * false. dajMetod and dajURL name a POST to the supportread path for the current session, and
 * obradiPodatke answers any result by switching to the menu screen.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OdgovoriScreen extends BaseScreen {
    private TableWidget twLista;
    /**
     * Gap, scaled by multiplier, kept between the heading, the button, the table and the screen
     * edges.
     */
    private float margina = 20* multiplier;
    private BitmapFontCache bfcNaslov;

    public OdgovoriScreen(final LoraGame game) {
        super(game);
        ucitavanje = false;
        bfcNaslov = new BitmapFontCache(game.arialBig);
        // Positions here use the screen centre as the origin, so this places the heading margina
        // in from the top-left corner.
        bfcNaslov.setText("Imate nove poruke", - screenW/2 + margina, screenH/2 - margina);

        buttons.add(
                new MenuButton(
                        gameM.arial,
                        multiplier,
                        npGreenButton,
                        screenW / 2 - margina - 200*multiplier,
                        screenH / 2 - margina/2,
                        200,40,"Pregledano >>",
                        new BaseScreen.ClickHandler() {
                            @Override
                            public void click(String id) {
                                ucitajPodatke();
                            }
                        }
                )
        );
    }

    @Override
    public String dajMetod() {
        return "POST";
    }

    @Override
    public String dajURL() {
        return gameM.resolverM.getHost() + "/supportread/" + gameM.sessid + "/" + gameM.hash;
    }

    @Override
    public void obradiPodatke(JSONObject jsonObject) throws JSONException {
        gameM.setScreen(gameM.menuScreen);
    }

    @Override
    public void handleControls() {
        super.handleControls();
        // Touch coordinates arrive in window pixels and are mapped into camera space before the
        // table hit-tests them.
        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPos);

        if (twLista != null) {
            twLista.handleControls(touchPos.x, touchPos.y);
        }
    }

    @Override
    public void drawStuff(float delta) {

        if (!ucitavanje) {
            bfcNaslov.draw(batch);

            if (twLista != null) {
                twLista.draw(batch);
            }
        }
        super.drawStuff(delta);
    }

    /**
     * Each message takes two rows. Row red gets the number in column 0 and the description in gold
     * in column 1, and the next row gets the reply in column 1, so three messages fill rows 0 to
     * 5. A missing key or bad element stops filling and shows the exception message.
     */
    public void postavi(JSONArray listaPoruka) {
        ucitavanje = false;
        int red = 0;
        try {
            // The table and its sprites are built only on the first call, sized for that call's
            // message count; later calls reuse it after clear.
            if (twLista == null) {
                twLista = new TableWidget(gameM.arial,
                        listaPoruka.length()*2, 2, 1, (int)(8* multiplier));
                twLista.setBackground(gameM.atlasCommon.createSprite("darkpixel"),null,null);
                twLista.setScrollBar((int)(10*multiplier),
                        gameM.atlasCommon.createSprite("blackpixel"),
                        gameM.atlasCommon.createSprite("lightpixel")
                );
            }
            twLista.clear();

            for(int i = 0; i < listaPoruka.length(); i++) {
                JSONObject poruka = listaPoruka.getJSONObject(i);
                twLista.set(red,0,""+(i+1)+".");
                twLista.set(red++,1, poruka.getString("opis"), Color.GOLD);
                twLista.set(red++,1, poruka.getString("odgovor"));
            }
            // The top sits one and a half margins plus one big-font line below the upper edge. The
            // height is screenH minus two and a half margins and that line, so the bottom lands
            // exactly margina above the lower edge.
            twLista.layout(-screenW/2.0f + margina, screenH/2 - 1.5f*margina - gameM.arialBig.getLineHeight(),
                    screenW - 2*margina, screenH - 2.5f*margina - gameM.arialBig.getLineHeight()
            );
        }
        catch(JSONException e) {
            prikaziPoruku(e.getMessage(), true);
        }
    }
}
