/*
 * Lists the player's active games as panels in a three-by-two grid, six per page, each with an
 * IGRAJ button that resumes that game. obradiPodatke rebuilds both twPartije and buttons from the
 * server's partije array, so the panel at index i and its play button at buttons index i share an
 * index; next and prev rely on that when toggling visibility. Page navigation buttons are added
 * only when there are more than six games, and a main-menu button is always added last.
 * updateTitle keeps the heading text and its measured width in step with offset.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartijeScreen extends BaseScreen {
    /**
     * Baseline y of the heading, computed once in the constructor and reused by updateTitle.
     */
    private int naslovy = 0;
    /**
     * Index of the first game on the current page; it only moves in steps of 6 from 0.
     */
    private int offset = 0;

    private Array<TableWidget> twPartije = new Array<TableWidget>(1);

    private BitmapFontCache bfcNaslov;
    private GlyphLayout bfcNaslovLayout;

    public PartijeScreen(final LoraGame game) {
        super(game);

        bfcNaslov = new BitmapFontCache(gameM.arialBig);
        bfcNaslovLayout = new GlyphLayout();

        bfcNaslovLayout.setText(gameM.arialBig,"AKTIVNE PARTIJE");

        // Subtracts half the spare space between a 50-unit band and the text height from 230. For
        // example, a height of 30 gives 230 - 10 = 220 before scaling.
        naslovy = (int)(multiplier * (230 - (50 - bfcNaslovLayout.height) / 2));
        bfcNaslov.setText("AKTIVNE PARTIJE", (int)(-365*multiplier), naslovy);
    }

    public void next() {
        // Advances only when a further page exists. With 10 games, offset 0 moves to 6 because 6 <
        // 10, but offset 6 stays because 12 is not below 10. Play buttons occupy buttons indices 0
        // to size-1, so these loops touch only them.
        if (offset + 6 < twPartije.size) {
            for (int i = offset; i < offset + 6 && i < twPartije.size; i++) {
                buttons.get(i).visible = false;
            }
            offset += 6;
            for (int i = offset; i < offset + 6 && i < twPartije.size; i++) {
                buttons.get(i).visible = true;
            }
            updateTitle();
        }
    }
    public void prev() {
        // Mirror of next; because offset starts at 0 and moves in steps of 6, this check keeps it
        // from going negative.
        if (offset > 0) {
            for (int i = offset; i < offset + 6 && i < twPartije.size; i++) {
                buttons.get(i).visible = false;
            }
            offset -= 6;
            for (int i = offset; i < offset + 6 && i < twPartije.size; i++) {
                buttons.get(i).visible = true;
            }
            updateTitle();
        }
    }

    @Override
    public String dajURL() {
        return gameM.resolverM.getHost() + "/partije/"+gameM.sessid+"/"+ gameM.hash;
    }

    @Override
    public void drawStuff(float delta) {
        bfcNaslov.draw(batch);

        if (ucitavanje) {
            super.drawStuff(delta);
            return;
        }

        // Only the current page's panels are drawn; other pages keep their TableWidgets while
        // their play buttons stay invisible.
        for(int i = offset; i < twPartije.size && i < offset + 6; i++) {
            twPartije.get(i).draw(batch);
        }
        super.drawStuff(delta);
    }

    public void updateTitle() {
        // Six or fewer games fit on one page, so the plain heading is used. Otherwise the range is
        // shown, e.g. offset 6 with 10 games gives 7-10 od 10. The layout is re-measured because
        // its width positions the page buttons.
        if (twPartije.size < 7) {
            bfcNaslov.setText("AKTIVNE PARTIJE", (int)(-365*multiplier), naslovy);
            bfcNaslovLayout.setText(gameM.arialBig,"AKTIVNE PARTIJE");
        }
        else {
            int lastIndex = offset + 6;
            if (lastIndex > twPartije.size) {
                lastIndex = twPartije.size;
            }
            String naslov = String.format("AKTIVNE PARTIJE: %d-%d od %d", offset+1,lastIndex,twPartije.size);
            bfcNaslov.setText(naslov, (int)(-365*multiplier), naslovy);
            bfcNaslovLayout.setText(gameM.arialBig,naslov);
        }
    }

    @Override
    public void obradiPodatke(JSONObject jsonObject) throws JSONException {
        twPartije.clear();
        // Clearing buttons together with the panels keeps each play button at the same index as
        // its panel.
        buttons.clear();
        offset = 0;
        JSONArray arrayPartije = jsonObject.getJSONArray("partije");
        for(int i = 0; i < arrayPartije.length(); i++) {
            JSONObject jpartija = arrayPartije.getJSONObject(i);
            JSONObject partija = jpartija.getJSONObject("partija");
            JSONArray arrayIgraci = jpartija.getJSONArray("igraci");
            // Id string such as 12-345, stored as the button's customId and parsed back in
            // nastaviPartiju.
            String nodPartija = partija.getInt("nod") + "-" + partija.getInt("partija");
            // The privatna code picks the label suffix. Codes 1 or 2, 10 or 11, 3, and anything
            // above 18 each get their own text; every other value leaves it empty.
            int tip = partija.getInt("privatna");
            String tipString = "";
            if (tip == 1 || tip == 2) {
                tipString = ", Privatna";
            }
            else if (tip == 10 || tip == 11) {
                tipString = ", Privatna liga";
            } else if (tip == 3) {
                tipString = ", Liga šampiona";
            }
            else if (tip > 18) {
                tipString = ", Turnir";
            }
            // Five rows: the heading line in row 0, players from row 1, then an optional password
            // row.
            TableWidget tw = new TableWidget(gameM.arial, 5, 1, 0, (int)(5* multiplier));
            tw.set(0, 0, nodPartija + tipString, Color.YELLOW);
            int j = 0;
            // j is incremented before set, so zero-based player k lands on row k+1 and j ends
            // equal to the player count.
            while(j < arrayIgraci.length()) {
                JSONObject igrac = arrayIgraci.getJSONObject(j++);
                tw.set(j, 0, igrac.getString("ime"));
            }
            // For private games with fewer than four players, the password goes on the row right
            // after the last player, e.g. row 3 for two players.
            if ((tip == 1 || tip == 2) && arrayIgraci.length() < 4) {
                tw.set(j+1, 0, partija.getString("lozinka"), Color.LIGHT_GRAY);
            }
            // Column i%3 gives x of -365, -110 or 145, and i/3%2 picks y 180 or -25. Games 6 to 8
            // therefore reuse the top row on the second page.
            int x = (int)(((i % 3)*255 - 365)*multiplier);
            int y = (int)((180 - (i / 3 % 2)*205)*multiplier);
            tw.setBackground(gameM.atlasCommon.createSprite("darkpixel"), null, null);
            tw.layout(x,y,220* multiplier,190* multiplier);
            twPartije.add(tw);

            MenuButton mb = new MenuButton(
                    gameM.arialBig,
                    multiplier,
                    npGreenButton,
                    x+110* multiplier,
                    y - 150*multiplier,
                    100, 30,"IGRAJ",
                    new BaseScreen.ClickHandler() {
                        @Override
                        public void click(String id) {
                            nastaviPartiju(id);
                        }
                    }
            );
            // The click handler receives this id, so it must keep the nod-partija form that
            // nastaviPartiju parses.
            mb.customId = nodPartija;
            // Only the first page of play buttons starts visible.
            if (i > 5) {
                mb.visible = false;
            }
            buttons.add(mb);
        }

        // Must run before the page buttons are placed, since their x depends on the title width
        // measured here.
        updateTitle();

        if (twPartije.size > 6) {
            // The minus button starts 20 units past the end of the heading text, and the plus
            // button sits 105 units further right.
            float p = -345*multiplier + bfcNaslovLayout.width;
            MenuButton mb = new MenuButton(
                    gameM.arialBig,
                    multiplier,
                    npGreenButton,
                    (int)p,
                    220*multiplier,
                    100, 30,"-",
                    new BaseScreen.ClickHandler() {
                        @Override
                        public void click(String id) {
                            prev();
                        }
                    }
            );
            buttons.add(mb);
            mb = new MenuButton(
                    gameM.arialBig,
                    multiplier,
                    npGreenButton,
                    (int)(p + 105*multiplier),
                    220*multiplier,
                    100, 30,"+",
                    new BaseScreen.ClickHandler() {
                        @Override
                        public void click(String id) {
                            next();
                        }
                    }
            );
            buttons.add(mb);
        }

        buttons.add(
            new MenuButton(
                    gameM.arialBig,
                    multiplier,
                    npGreenButton,
                    200*multiplier,
                    220*multiplier,
                    165, 30,"Glavni meni",
                    new BaseScreen.ClickHandler() {
                        @Override
                        public void click(String id) {
                            glavniMeni();
                        }
                    }
            )
        );
    }

    /**
     * Splits at the first dash, so 12-345 yields nod 12 and partija 345. The loading flags are
     * reset before handing over to prikaziPartiju.
     */
    public void nastaviPartiju(String nodPartija) {
        int crtica = nodPartija.indexOf("-");
        int nod = Integer.parseInt( nodPartija.substring(0,crtica));
        int partija = Integer.parseInt( nodPartija.substring(crtica+1));

        ucitavanjeGreskaCnt = 0;
        ucitavanje = false;
        gameM.prikaziPartiju(nod,partija);
    }
}
