/*
 * Shows a private league: its standings table, the minimum game count with a live countdown, the
 * player's active game in that league, and buttons to play (labelled 40 tokena) or return to the
 * main menu. dajURL starts a separate fetch of the active game and returns the league URL.
 * obradiPodatke reads seconds, the league minimum and the standings. drawStuff counts the seconds
 * down each frame, redrawing the countdown when a whole second passes and re-fetching the active
 * game at some of those steps. clickIgraj asks the server whether to open a game or to buy tokens.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.utils.Align;

import io.socket.engineio.parser.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivatnaLigaScreen extends BaseScreen {
    /**
     * Button width in unscaled units; it is also the wrap width for the active-game text.
     */
    private float buttonWidth = 200;
    private TableWidget twLista = null;
    /**
     * Game count a player needs; in the standings, the games column turns gold once an entry meets
     * it.
     */
    private int minPartija = 0;
    /**
     * Remaining league time in seconds, reduced by the frame delta and clamped at 0.
     */
    private double seconds = 0;
    /**
     * League id inserted into all three request paths built here.
     */
    public int liga = 0;

    private BitmapFontCache
            bfcNaslov,
            bfcOpis,
            bfcPartija;

    private float partijaY;

    public PrivatnaLigaScreen(final LoraGame game) {
        super(game);
        // Aligns the logo's right edge with the right edge of the button column, which spans x 130
        // to 130 plus buttonWidth, scaled.
        sLogo.setPosition(
                (int)((buttonWidth+130)*multiplier - sLogo.getWidth()),
                (int)(164*multiplier)
        );

        bfcNaslov = new BitmapFontCache(game.arialBig);
        bfcNaslov.setText("PRIVATNA LIGA", -330*multiplier, 180*multiplier + game.arialBig.getLineHeight());

        bfcOpis = new BitmapFontCache(gameM.arial);
        bfcOpis.setColor(Color.YELLOW);

        bfcPartija = new BitmapFontCache(gameM.arial);
        bfcPartija.setText("", 0, 0);

        Float y = 60*multiplier;
        float smallGap = 20*multiplier;
        MenuButton mb = new MenuButton(
                gameM.arialBig,
                gameM.arial,
                multiplier,
                npRedButton,
                130*multiplier,
                null,
                y + smallGap,
                buttonWidth, 70,
                "IGRAJ", "40 tokena",
                new BaseScreen.ClickHandler() {
                    @Override
                    public void click(String id) {
                        clickIgraj();
                    }
                });
        buttons.add(mb);

        mb = new MenuButton(
                gameM.arialBig,
                multiplier,
                npGreenButton,
                130*multiplier,
                y,
                buttonWidth, 50,
                "GLAVNI MENI",
                new BaseScreen.ClickHandler() {
                    @Override
                    public void click(String id) {
                        glavniMeni();
                    }
                });

        // The active-game text starts one button height plus smallGap below y.
        partijaY = y - (mb.getBounds().height + smallGap);

        buttons.add(mb);
    }

    private void setujVreme() {
        try {
            // Splits seconds into days, hours, minutes and seconds: 90061 gives 1, 1, 1, 1, shown
            // as 1 dan i 01:01:01. Day counts whose last digit is not 1 use the other word form,
            // and zero days drop the day part entirely.
            int nDana = (int) (seconds / (24 * 60 * 60));
            int nSati = (int)(seconds / (60 * 60)) % 24;
            int nMinuta = (int)(seconds / 60) % 60;
            int nSekundi = (int)(seconds) % 60;
            String dani = nDana + " dan i ";
            if (nDana % 10 != 1) {
                dani = nDana + " dana i ";
            }
            if (nDana == 0) {
                dani = "";
            }
            bfcOpis.setText("Minimum " + minPartija + " partija. " +
                            "Preostalo " + dani + (nSati < 10 ? "0"+nSati : ""+nSati) + ":" +
                            (nMinuta < 10 ? "0"+nMinuta : ""+nMinuta) + ":" +
                            (nSekundi < 10 ? "0"+nSekundi : ""+nSekundi),
                    -330*multiplier, 180*multiplier
            );
        }
        catch(Exception e) {

        }

    }

    @Override
    public void drawStuff(float delta) {
        if (!ucitavanje) {

            bfcNaslov.draw(batch);

            // p is the whole second before this frame, so a change in the truncated value means a
            // second boundary was crossed. For example, 40.01 minus 0.02 gives p 40 and then 39,
            // so the text is rebuilt and, since 40 is a multiple of 20, the active game is
            // fetched. Once seconds sits at 0, p stays 0 and neither happens.
            int p = (int) seconds;
            seconds -= delta;
            if (seconds < 0) {
                seconds = 0;
            }
            if (p != (int) seconds) {
                // refresh the active game every 20 seconds of the countdown
                if (p % 20 == 0) {
                    ucitajAktivnuPartiju();
                }
                setujVreme();
            }
            bfcOpis.draw(batch);

            bfcPartija.draw(batch);

            if (twLista != null) {
                twLista.draw(batch);
            }

            sLogo.draw(batch);
        }
        super.drawStuff(delta);
    }

    private void setujPartiju(String s) {
        try {
            // Left-aligned and wrapped to the scaled button width, in the button column.
            bfcPartija.setText(s, 130 * multiplier, partijaY, buttonWidth * multiplier, Align.left, true);
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void ucitajAktivnuPartiju() {
        // Placeholder text shown until the response arrives.
        setujPartiju("Učitavam aktivnu partiju...");
        Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
        // The stari-igrac header is added only when gameM.httpsFailed is set, the same as in
        // clickIgraj.
        httpRequest.setUrl(gameM.resolverM.getHost() + "/json/liga/"+liga+"/"+gameM.sessid+"/"+ gameM.hash);
        if (gameM.httpsFailed) {
            httpRequest.setHeader("stari-igrac", "evoga");
        }

        Gdx.net.sendHttpRequest(httpRequest, new BaseScreen.SafeResponseListener()  {
            @Override
            public void onResponse(int respCode, final String resp) {
                // A non-200 body is shown as-is in the active-game text area rather than in a
                // dialog.
                if (respCode != 200) {
                    setujPartiju(resp);
                    return;
                }

                try {
                    // Unlike the league data, this body is Base64 text; it is decoded as UTF-8
                    // before JSON parsing.
                    String sb64 = new String(Base64.decode(resp,0), "UTF-8");
                    JSONObject jObj = new JSONObject(sb64);
                    String tekst = "Aktivna partija "+jObj.getInt("nod")+"-"+jObj.getInt("soba")+":";
                    JSONArray igraci = jObj.getJSONArray("igraci");
                    // i is advanced inside the expression, so labels run from 1 to n while i-1
                    // indexes the array.
                    for(int i = 0; i < igraci.length(); ) {
                        tekst += "\n"+(++i)+". " + igraci.getJSONObject(i-1).getString("ime");
                    }
                    setujPartiju(tekst);
                }
                catch (JSONException e) {
                    setujPartiju(e.getMessage());
                }
                catch(UnsupportedEncodingException uee) {
                    setujPartiju(uee.getMessage());
                    uee.printStackTrace();
                }
                catch(Exception ee) {
                    setujPartiju(ee.getMessage());
                    ee.printStackTrace();
                }
            }

            @Override
            public void onFail(Throwable t) {
                setujPartiju(t.toString());
            }

            @Override
            public void onCancel() {
                // Cancel is the only outcome of this fetch that opens a message instead of writing
                // into the text area.
                prikaziPoruku("GRESKA: Otkazano", true);
            }
        });
    }

    @Override
    public void handleControls() {
        super.handleControls();
        touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPos);

        if (twLista != null) {
            twLista.handleControls(touchPos.x, touchPos.y);
        }
    }

    @Override
    public String dajURL() {
        // Each call also starts the active-game fetch, so building this URL has a side effect.
        ucitajAktivnuPartiju();

        return gameM.resolverM.getHost() + "/liga/" + liga + "/" + gameM.sessid+"/"+ gameM.hash;
    }

    @Override
    public void obradiPodatke(JSONObject jsonObject) throws JSONException {
        // A negative server value is clamped so the countdown in drawStuff never starts below
        // zero.
        seconds = jsonObject.getInt("seconds");
        if (seconds < 0) {
            seconds = 0;
        }
        JSONObject infoLige = jsonObject.getJSONObject("liga");
        minPartija = infoLige.getInt("min_partija");
        setujVreme();
        JSONArray tabela = jsonObject.getJSONArray("tabela");
        // One heading row plus one row per standings entry; the columns are rank, name, points,
        // games and average.
        twLista = new TableWidget(gameM.arial,tabela.length()+1,5,1,(int)(5* multiplier));
        twLista.setBackground(gameM.atlasCommon.createSprite("darkpixel"),null,null);
        twLista.setScrollBar((int)(10*multiplier),
                gameM.atlasCommon.createSprite("blackpixel"),
                gameM.atlasCommon.createSprite("lightpixel")
        );
        twLista.setAlignment(0, Align.center);
        twLista.setAlignment(2, Align.right);
        twLista.setAlignment(3, Align.right);
        twLista.setAlignment(4, Align.right);

        twLista.set(0,0,"#", gameM.gold);
        twLista.set(0,1,"Igrač", gameM.gold);
        twLista.set(0,2,"Poena", gameM.gold);
        twLista.set(0,3,"Partija", gameM.gold);
        twLista.set(0,4,"Prosek", gameM.gold);

        int mojID= gameM.igracID();

        for(int i = 0; i < tabela.length(); i++) {
            JSONObject red = tabela.getJSONObject(i);
            Color bojaReda;
            // The player's own row is orange, except in a one-row table, which stays white.
            if (red.getInt("id") == mojID) {
                bojaReda = Color.ORANGE;
            }
            else {
                bojaReda = Color.WHITE;
            }
            if (tabela.length() == 1) {
                bojaReda = Color.WHITE;
            }
            twLista.set(i+1, 0, ""+(i+1), bojaReda);
            twLista.set(i+1, 1, red.getString("ime"), bojaReda);
            twLista.set(i+1, 2, ""+red.getInt("poena"), bojaReda);
            // Average shown to four decimals, e.g. 1.5 becomes 1.5000.
            twLista.set(i+1, 4, String.format("%1.4f",red.getDouble("prosek")), bojaReda);
            // Only the games cell switches to gold once the minimum is met; it is written last so
            // the earlier cells keep the row colour.
            if (red.getInt("partija") >= minPartija) {
                bojaReda = gameM.gold;
            }
            twLista.set(i+1, 3, ""+red.getInt("partija"), bojaReda);
        }
        // The table's top edge is at y 150 on the left side, beside the button column, with a
        // height of screenH/2 plus 130 scaled units.
        twLista.layout((int)(-330*multiplier),(int)(150*multiplier),
                (int)(430*multiplier), (int)(screenH / 2 + 130*multiplier));
    }

    private void clickIgraj() {
        prikaziPoruku("Učitavam podatke sa servera...",false);

        Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
        httpRequest.setUrl(gameM.resolverM.getHost() + "/igrajligu/"+liga+"/"+gameM.sessid+"/"+ gameM.hash);
        if (gameM.httpsFailed) {
            httpRequest.setHeader("stari-igrac", "evoga");
        }

        Gdx.net.sendHttpRequest(httpRequest, new BaseScreen.SafeResponseListener()  {
            @Override
            public void onResponse(int respCode, final String resp) {
                System.out.println("clickIgraj response = " + resp);
                if (respCode != 200) {
                    prikaziPoruku("GRESKA 67: " + resp, true);
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(resp);
                    String akcija = jObj.getString("action");
                    // Loading state is cleared before either branch hands over. An action other
                    // than play or kupitoken only clears it.
                    ucitavanje = false;
                    ucitavanjeGreskaCnt = 0;
                    if (akcija.equals("play")) {
                        gameM.prikaziPartiju(jObj.getInt("node"), jObj.getInt("partija"));
                    }
                    else if (akcija.equals("kupitoken")) {
                        // kupiTokene receives the server's message together with the needed and
                        // the held token counts.
                        gameM.kupiTokene(jObj.getString("poruka"), jObj.getInt("potrebno"), jObj.getInt("ima"));
                    }
                }
                catch (JSONException je) {
                    prikaziPoruku("GRESKA 68: " + je.getMessage(), true);
                }

            }

            @Override
            public void onFail(Throwable t) {
                prikaziPoruku("GRESKA 69: " + t.toString(), true);
            }

            @Override
            public void onCancel() {
                prikaziPoruku("GRESKA 70: Otkazano", true);
            }
        });

    }
}
