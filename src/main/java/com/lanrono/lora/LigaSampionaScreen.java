/*
 * Runs the monthly league menu: a title, three stacked buttons, a line counting this month's games
 * and a scrollable four-column ranking table. The constructor builds the static parts. dajURL
 * gives the address of the screen's JSON data, and obradiPodatke turns a parsed result into the
 * subtitle, the games line and the table rows. The play button asks the server through clickIgraj
 * whether to start a game or to offer tokens. The ranking button opens a shared RangListaScreen.
 * While ucitavanje is true, drawStuff skips the screen's own content.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LigaSampionaScreen extends BaseScreen {
    private RangListaScreen rangLista = null;
    private MenuButton mbPlay;
    private float buttonWidth = 300;
    private BitmapFontCache bfcDanas, bfcNaslov;
    private float yDanas;
    private TableWidget twLista;

    public LigaSampionaScreen(final LoraGame game) {
        super(game);

        // The logo's right edge sits at multiplier * 330, the end of the button column (x 30 plus
        // buttonWidth 300, scaled).
        sLogo.setPosition((int)(multiplier * (buttonWidth + 30) - sLogo.getWidth()), (int)(multiplier * 164 ));

        bfcNaslov = new BitmapFontCache(game.arialBig);
        bfcNaslov.setText("LIGA ŠAMPIONA", -330 * multiplier, game.arialBig.getLineHeight() + multiplier * 170);

        Float y = new Float(60 * multiplier);
        float razmak = 20 * multiplier;

        MenuButton mbTmp;

        mbTmp = new MenuButton(gameM.arialBig, gameM.arial, multiplier,
                npRedButton, multiplier * 30, null, y + razmak, buttonWidth, 70,
                "IGRAJ PARTIJU","55 tokena", new ClickHandler() {
            public void click(String s) {
                clickIgraj();
            }
        });
        // y is not lowered after the play button, so it and the ranking button both take their
        // places from the same y.
        buttons.add(mbPlay = mbTmp);

        mbTmp = new MenuButton(gameM.arialBig, gameM.arial, multiplier,
                npGreenButton, multiplier * 30, y, null, buttonWidth, 70,
                "RANG LISTA","za prethodni mesec", new ClickHandler() {
            public void click(String s) {
                rangLista();
            }
        });
        // Lowers y by the button's height plus the gap, so the next button stacks below this one.
        y = y - (mbTmp.getBounds().height + razmak)  ;
        buttons.add(mbTmp);

        mbTmp = new MenuButton(gameM.arialBig, multiplier,
                npGreenButton, multiplier * 30, y,
                buttonWidth, 50, "GLAVNI MENI", new ClickHandler() {
            public void click(String s) {
                glavniMeni();
            }
        });
        y = y - (mbTmp.getBounds().height + razmak)  ;
        buttons.add(mbTmp);

        bfcDanas = new BitmapFontCache(game.arial);
        // Keeps the y below the last button so that obradiPodatke can place the games-this-month
        // text there.
        yDanas = y;

        twLista = new TableWidget(gameM.arial, 102, 4, 1, (int)(5 * multiplier));
        twLista.setBackground(gameM.atlasCommon.createSprite("darkpixel"), null, null);
        twLista.setScrollBar((int)(10 * multiplier), gameM.atlasCommon.createSprite("blackpixel"), gameM.atlasCommon.createSprite("lightpixel"));
        twLista.setAlignment(0,Align.center);
        twLista.setAlignment(2,Align.right);
        twLista.setAlignment(3,Align.right);
        // Row 0 is the gold header, so ranking entries start at row 1.
        twLista.set(0,0,"#", gameM.gold);
        twLista.set(0,1,"Igrač", gameM.gold);
        twLista.set(0,2,"Partija", gameM.gold);
        twLista.set(0,3,"Prosek", gameM.gold);
    }

    protected void rangLista() {
        // The ranking screen is created once and reused on later clicks.
        if (rangLista == null) {
            rangLista = new RangListaScreen(gameM);
        }
        // Records this screen as prethodniEkran before switching to the ranking screen.
        gameM.prethodniEkran = this;
        gameM.setScreen(rangLista);

        // The list is requested only after setScreen has switched to the ranking screen.
        rangLista.ucitajListu("lsppro", "Liga Šampiona za prethodni mesec");
    }

    private void clickIgraj() {
        prikaziPoruku("Učitavam podatke sa servera...",false);

        Net.HttpRequest httpRequest = new Net.HttpRequest("GET");

        httpRequest.setUrl(gameM.resolverM.getHost()+"/igrajls/"+gameM.sessid+"/"+gameM.hash);
        // The extra header is sent only when gameM.httpsFailed is set.
        if(gameM.httpsFailed)httpRequest.setHeader("stari-igrac","evoga");

        Gdx.net.sendHttpRequest (httpRequest, new SafeResponseListener() {
            @Override
            public void onResponse(int statusCode, String httpResult) {
                System.out.println("clickIgraj response = " + httpResult);
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObj = new JSONObject(httpResult);

                        String action = jsonObj.getString("action");

                        // The loading flags are cleared before acting on the server's answer, so
                        // they are cleared for any action value, including one that matches
                        // neither branch.
                        ucitavanje = false;
                        ucitavanjeGreskaCnt = 0;

                        if (action.equals("play")) {
                            gameM.prikaziPartiju(jsonObj.getInt("node"),jsonObj.getInt("partija"));
                        }
                        else if (action.equals("kupitoken")) {
                            gameM.kupiTokene(jsonObj.getString("poruka"),jsonObj.getInt("potrebno"),jsonObj.getInt("ima"));
                        }


                    } catch (JSONException ex) {
                        prikaziPoruku("GRESKA 41: " + ex.getMessage(), true);
                    }
                } else {
                    // A non-200 status shows the response body as error 40; JSON parse problems
                    // give 41, transport failure 42 and cancellation 43, and all of these call
                    // prikaziPoruku with true.
                    prikaziPoruku("GRESKA 40: " + httpResult, true);
                }
            }

            @Override
            public void onFail(Throwable t) {
                prikaziPoruku("GRESKA 42: " + t.toString(), true);
            }

            @Override
            public void onCancel() {
                prikaziPoruku("GRESKA 43: " + "Otkazano", true);
            }
        });
    }

    @Override
    public void drawStuff(float delta) {
        if (!ucitavanje) {
            bfcNaslov.draw(batch);
            bfcDanas.draw(batch);

            twLista.draw(batch);

            sLogo.draw(batch);
        }

        // The base drawing runs even while loading, when only this screen's own content is hidden.
        super.drawStuff(delta);
    }

    @Override
    public void handleControls() {
        super.handleControls();

        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        // Converts the touch from screen pixels into camera coordinates, the space the table is
        // laid out in.
        camera.unproject(touchPos);

        twLista.handleControls(touchPos.x, touchPos.y);
    }

    @Override
    public String dajURL() {
        return gameM.resolverM.getHost()+"/json/menils/" + gameM.sessid + "/" + gameM.hash;
    }

    /**
     * Picks the Serbian noun form for a count: 11 to 14 (mod 100) take r0, 1 takes r1, 2 to 4 take
     * r234, and everything else takes r0. For example, 21 gives r1, 23 gives r234, 112 gives r0
     * and 5 gives r0. Negative counts leave a negative remainder and always fall through to r0.
     */
    public String mnozina(int broj, String r1, String r234, String r0) {
        int num = broj % 100;
        if (num >= 10 && num <= 20)
            return r0;
        num = broj % 10;
        if (num == 1)
            return r1;
        if (num > 1 && num < 5)
            return r234;
        return r0;
    }

    @Override
    public void obradiPodatke(JSONObject result) throws JSONException {
        JSONObject jsonObj;

        jsonObj = result.getJSONObject("igrac");

        int igaraMesec = jsonObj.getInt("igara_mesec_ls");

        // Overwrites the "55 tokena" subtitle that was set in the constructor.
        mbPlay.setSubtitle("40 tokena");

        int pol = result.getJSONObject("igrac").getInt("pol");

        // A pol value of 2 selects the feminine verb ending. The text wraps within buttonWidth *
        // multiplier and is centred.
        bfcDanas.setText("Ovog meseca si odigra" + ((pol==2)?"la ":"o ") + igaraMesec + " " + mnozina(igaraMesec,"partiju","partije","partija"),20 * multiplier,yDanas, buttonWidth * multiplier,Align.center,true);

        JSONArray rl = result.getJSONArray("ranglista");

        int mojID = gameM.igracID();

        JSONObject igracJson;
        double vrednost;
        Color bojaReda;
        Color color;

        twLista.resetScrollbar();

        for (int i = 0; i < rl.length(); i++) {
            igracJson = rl.getJSONObject(i);
            vrednost = igracJson.getDouble("vrednost");

            // The player's own row, matched by id against igracID, is orange. Every other row is
            // white.
            bojaReda = (igracJson.getInt("id") == mojID) ? Color.ORANGE : Color.WHITE;
            // vrednost od 100 navise se prikazuje zlatno, umanjena za 100
            color = (vrednost<100) ? bojaReda : gameM.gold;

            // Rows from the 100th entry on (i = 99) get a blank rank.
            if (i<99)
                twLista.set(i+1,0,""+(i+1),bojaReda);
            else
                twLista.set(i+1,0," ",bojaReda);

            twLista.set(i+1,1,igracJson.getString("ime"),bojaReda);
            twLista.set(i+1,2,""+igracJson.getInt("igara"),color);
            if (vrednost<100)
                twLista.set(i+1,3,String.format("%1.3f",vrednost),bojaReda);
            else
                twLista.set(i+1,3,String.format("%1.3f",vrednost-100),gameM.gold);
        }

        // Layout runs once, after every cell has been set.
        twLista.layout((int) (multiplier * -330), (int) (multiplier * 150), (int) (multiplier * 330), (int) (screenH /2 + multiplier * 130));
    }
}
