/*
 * A menu of ten ranking-list buttons in two columns plus a back button. nazivi and oznake are
 * parallel arrays, so a button's index picks both the title and the list code. A click records
 * this screen as gameM.prethodniEkran, switches to the single shared RangListaScreen and asks it
 * to load that list.
 */
package com.lanrono.lora;

import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

public class RangListaMenuScreen extends BaseScreen {
    private float buttonWidth = 350;
    private BitmapFontCache bfcNaslov;
    private RangListaScreen rangLista;
    private String[] nazivi = {"Poeni u tekućem mesecu", "Ukupni poeni", "Poeni u prethodnom mesecu", "Najbolje partije meseca", "Prosek u tekućem mesecu", "Niz bez poslednjeg mesta", "Prijatelji u tekućem mesecu", "Prijatelji ukupno", "Najbolje partije prijatelja za mesec", "Najbolje partije prijatelja ikada"};
    private String[] oznake = {"pm", "pu", "ppm", "tm", "pp", "uz", "prm", "pru", "ptm", "ptu"};

    public RangListaMenuScreen(LoraGame game) {
        super(game);

        rangLista = new RangListaScreen(game);

        ucitavanje = false;

        // Puts the logo top-left of the left button column, just below the top of the screen.
        sLogo.setPosition((int) -((buttonWidth + 30) * multiplier), (int) (screenH / 2 - 20 * multiplier) - sLogo.getHeight());

        Float y = new Float(145 * multiplier);
        float razmak = 26 * multiplier;
        float margina = 20 * multiplier;
        MenuButton mb;

        bfcNaslov = new BitmapFontCache(gameM.arialBig);
        bfcNaslov.setText("RANG LISTE", 0, y + margina + gameM.arialBig.getLineHeight(), 0, Align.center, false);

        // Two columns of list buttons
        for (int i = 0; i < 10; i++) {
            // Even indexes go in the left column and odd ones in the right.
            int kolona = i % 2;

            float x;

            if (kolona == 0) x = -margina - buttonWidth * multiplier;
            else x = margina;


            mb = new MenuButton(gameM.arialBig, multiplier, npGreenButton, x, y, buttonWidth, 50, nazivi[i], new ClickHandler() {
                public void click(String id) {
                    clickList(id);
                }
            });

            // The index travels as a string id and is parsed back in clickList.
            mb.customId = i + "";


            // y moves down only after a right-column button, so indexes 0 and 1 share a row, then
            // 2 and 3 sit one button height plus razmak lower, and so on.
            if (kolona == 1) y -= mb.getBounds().height + razmak;

            buttons.add(mb);
        }


        // Right-aligned under the right column, sitting directly above the logo's top edge.
        buttons.add(new MenuButton(gameM.arial, multiplier, npGreenButton, margina + (buttonWidth - 100) * multiplier, sLogo.getBoundingRectangle().y + sLogo.getBoundingRectangle().height, 100, 40, ">>", new ClickHandler() {
            public void click(String id) {
                glavniMeni();
            }
        }));
    }

    @Override
    public void drawStuff(float delta) {
        sLogo.draw(batch);
        bfcNaslov.draw(batch);

        super.drawStuff(delta);
    }

    private void clickList(String id) {
        int i = Integer.parseInt(id);

        // Lets RangListaScreen.glavniMeni return here instead of to the main menu.
        gameM.prethodniEkran = this;

        gameM.setScreen(rangLista);

        rangLista.ucitajListu(oznake[i], nazivi[i]);
    }
}
