/*
 * Sells tokens by SMS: the user picks a country, then a price package, then either sends the SMS
 * through resolverM or enters the control code that comes back, which unetText posts to the
 * server. Button visibility acts as the state machine: setVisible reads drzava and
 * redniBrojPaketa, where -1 means nothing is chosen. It relies on the fixed order in which the
 * constructor adds buttons: main menu, one per country, each country's packages, then send-SMS and
 * enter-code. reset goes back to country choice and can fill a table of tokens still needed, and
 * drawStuff picks what to draw from the same state.
 */
package com.lanrono.lora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KupiTokeneScreen extends BaseScreen {

    private Rectangle tableRectangle;
    /**
     * When true, and no package is chosen, drawStuff shows twPotrebno; reset sets it from whether
     * its message is empty.
     */
    private boolean prikaziRacun= false;

    /**
     * Index into gameM.drzaveSMS; -1 means no country is chosen.
     */
    private int drzava= 0;
    /**
     * Index into the chosen country's cene; -1 means no package is chosen.
     */
    private int redniBrojPaketa= 0;
    private float logoMargin= multiplier*10;
    private float tableMargin= multiplier*6;

    /**
     * One entry per country, in drzaveSMS order, holding the indices in buttons of that country's
     * package buttons.
     */
    private Array<Array<Integer>> dugmad;
    private TableWidget twPoruka,twInfo, twPotrebno;

    protected Sprite sBackground ;

    private BitmapFontCache bfcNaslov, bfcOpis, bfcKod, bfcSalji;
    private float porukatop;

    public KupiTokeneScreen(LoraGame game) {
        super(game);

        ucitavanje = false;

        dugmad= new Array<Array<Integer>>(4);

        // Two rows: each row has a label in column 0 and, in column 1, the SMS text or number that
        // setVisible fills in.
        twPoruka= new TableWidget(game.arialBig, 2,2, 0,(int)(multiplier*10));
        twPoruka.set(0,0, "Po\u0161alji SMS poruku:");
        twPoruka.set(1,0, "Na broj:");

        twInfo= new TableWidget(game.arial, 3,2, 0,(int)tableMargin);
        twInfo.setAlignment(0, Align.right);
        twInfo.set(0,0, "Dr\u017eava:");
        twInfo.set(1,0, "Tokena:");
        twInfo.set(2,0, "Iznos:");

        twPotrebno= new TableWidget(game.arial, 3,2, 0,(int)tableMargin);
        // Shows needed, current and missing token counts; column 1 is right-aligned so the numbers
        // line up.
        twPotrebno.setBackground(game.atlasCommon.createSprite("darkpixel"),
                                null,null);
        twPotrebno.setAlignment(1, Align.right);

        //logo je u BaseScreen

        sBackground= game.atlasCommon.createSprite("darkpixel");
        sBackground.setBounds(-350*multiplier, -140*multiplier,
                                700*multiplier, 270*multiplier);

        bfcNaslov= new BitmapFontCache(gameM.arialBig);
        bfcNaslov.setText("KUPI TOKENE", 0, multiplier*110, 0, Align.center, false);

        bfcOpis= new BitmapFontCache(gameM.arial);
        // The description depends on the splash screen's minor value: above 1 it points to the
        // terms of use, otherwise to the SMS-only limits.
        if (gameM.splashScreen.minor>1) {
            bfcOpis.setText("Kupovinom tokena se sla\u017eete sa na\u0161im uslovima "
                        + "kori\u0161\u0107enja koje mo\u017eete pro\u010ditati na Lora "
                        + "web sajtu preko opcije KONTAKT iz glavnog menija "
                        + "ove aplikacije.", multiplier*-340, multiplier*-160,
                        multiplier*490, Align.left, true);
        } else {
            bfcOpis.setText("Na Androidu je mogu\u0107e kupiti tokene samo "
                        + "preko SMS poruke za ponu\u0111ene dr\u017eave. "
                        + "Za kupovinu iz drugih dr\u017eava ili kreditnom "
                        + "karticom, treba u\u0107i u Facebook Lora igru "
                        + "pomo\u0107u standardnog ra\u010dunara.",
                        multiplier*-340, multiplier*-160,
                        multiplier*490, Align.left, true);
        }

        bfcKod= new BitmapFontCache(gameM.arial);
        bfcSalji= new BitmapFontCache(gameM.arial);

        sLogo.setPosition((int)(-350*multiplier), (int)(150*multiplier));
        // This is the first button added in this constructor; setVisible starts its loops at index
        // 1 and never changes visibility at index 0.
        buttons.add(new MenuButton(gameM.arialBig, multiplier,
                npGreenButton, 180*multiplier, -156*multiplier,
                170, 50, "Glavni meni  >>",
                new ClickHandler() {
                public void click(String name) {
                glavniMeni();
            }
        }));

        // One button per country, laid out two per row by index parity: i=0 at (-240,-40), i=1 at
        // (40,-40), i=2 at (-240,50), each times multiplier. customId carries the country index
        // back to biraDrzavu.
        for (int i=0; i<game.drzaveSMS.size; i++) {
            String ime= game.drzaveSMS.get(i).naziv;
            if (ime.equals("CrnaGora")) ime= "Crna Gora";

            MenuButton newMB= new MenuButton(gameM.arialBig, multiplier, npGreenButton,
                    ((i%2==0) ? (-240*multiplier) : (40*multiplier)),
                    ((i<2) ? (-40*multiplier) : (50*multiplier)),
                    200, 50, ime,
                    new ClickHandler() {
                public void click(String name) {
                    biraDrzavu(Integer.parseInt(name));
                }
            });
            newMB.customId= ""+i;
            buttons.add(newMB);
        }

        for (int i=0; i<game.drzaveSMS.size; i++) {

            Array<CenaSMS> cene= game.drzaveSMS.get(i).cene;

            Array<Integer> dugmadDrzave= new Array<Integer>(cene.size);

            for (int j=0; j<cene.size; j++) {
                // The x position depends on how many packages the country has: three packages go
                // at -300, -90 and 120, two at -230 and 30, and any other count at -90. Each value
                // is times multiplier, and y is a fixed 30.
                MenuButton newMB= new MenuButton(gameM.arialBig, gameM.arial, multiplier, npGreenButton,
                        multiplier*((cene.size==3) ? ((j==0) ? -300 : ((j==1) ? -90 : 120)) :
                            ((cene.size==2) ? ((j==0) ? -230 : 30) : -90)), 30f,
                        null, 180, 70,
                        cene.get(j).tokena+" tokena",
                        "za "+cene.get(j).cena,
                        new ClickHandler() {
                    public void click(String name) {
                        biraPaket(Integer.parseInt(name));
                    }
                });
                newMB.customId= ""+j;
                newMB.visible= false;
                // buttons.size is read before the add, so the stored index is exactly the slot
                // this button takes.
                dugmadDrzave.add(buttons.size);
                buttons.add(newMB);
            }

            dugmad.add(dugmadDrzave);
        }

        // The table is filled and measured here so porukatop can be derived from its height:
        // 70*multiplier minus one big-font line minus the table height. The code text, the SMS
        // text and their buttons hang below that line.
        twPoruka.set(0,1, "FOR DUKATA 30");
        twPoruka.set(1,1, "1234567890");
        Vector2 velicinaP= twPoruka.layout(0,0, 0,0);

        porukatop= 70*multiplier - gameM.arialBig.getLineHeight() - velicinaP.y;

        GlyphLayout gl= bfcKod.setText("Kada po\u0161alje\u0161 poruku u "
                    + "odgovoru \u0107e\u0161 dobiti kontrolni kod:",
                    50*multiplier, porukatop, 250*multiplier,
                    Align.left, true);
        bfcKod.setColor(Color.LIGHT_GRAY);
        // This button is built here so it can sit under bfcKod's measured height, but it is added
        // to buttons last. setVisible uses buttons.peek() to reach it.
        MenuButton mbUnesiKod= new MenuButton(gameM.arialBig, multiplier, npGreenButton, 50*multiplier, porukatop-gl.height-10*multiplier,
                250, 50, "Unesi kod",
                new ClickHandler() {
                public void click(String name) {
                unesiKod();
            }
        });

        GlyphLayout gl2= bfcSalji.setText("Ako tvoj Android podr\u017eava, "
                        + "mo\u017ee\u0161 automatski poslati SMS:",
                        -300*multiplier, porukatop, 250*multiplier,
                        Align.left, true);
        bfcSalji.setColor(Color.LIGHT_GRAY);
        // Added before mbUnesiKod, so the last two buttons are always send-SMS and then
        // enter-code. They are the only buttons past the final package index.
        buttons.add(new MenuButton(gameM.arialBig, multiplier, npGreenButton, -300*multiplier, porukatop-gl2.height-10*multiplier,
                250, 50, "Po\u0161alji SMS",
                new ClickHandler() {
                public void click(String name) {
                posaljiSMS();
            }
        }));

        buttons.add(mbUnesiKod);

    }

    /**
     * Posts the entered code together with the chosen country name and package index to the verify
     * endpoint for this session. A reply of 200 with status 1 clears ucitavanje and returns to the
     * main menu. Other outcomes show a numbered error with retry allowed: non-200 gives 36,
     * unparsable JSON gives 37, failure gives 38 and cancel gives 39.
     */
    public void unetText(String text) {
        prikaziPoruku("Proveravam kod na serveru...", false);

        Map<String, String> parameters = new HashMap<String, String>();

        // This needs drzava and redniBrojPaketa to be set; the code entry button is visible only
        // after a package is chosen.
        parameters.put("drzava", gameM.drzaveSMS.get(drzava).naziv);
        parameters.put("rednibroj", ""+redniBrojPaketa);
        parameters.put("kod", text);

        Net.HttpRequest httpRequest = new Net.HttpRequest("POST");
        httpRequest.setUrl(gameM.resolverM.getHost()+"/proverikod/"+
                gameM.sessid+"/"+gameM.hash);
        httpRequest.setContent(HttpParametersUtils.convertHttpParameters(parameters));

        // The extra header is sent only when gameM.httpsFailed is set.
        if (gameM.httpsFailed) httpRequest.setHeader("stari-igrac", "evoga");

        Gdx.net.sendHttpRequest (httpRequest, new SafeResponseListener() {

                public void onResponse(int rc, String result) {
                    if (rc!=200) {
                        prikaziPoruku("GRESKA 36: "+result, true);
                    } else {
                        try{
                            JSONObject parsedObject = new JSONObject(result);
                            // Only status 1 leaves the screen; any other is shown as not accepted. A
                            // missing "status" throws and is reported as error 37.
                            if (parsedObject.getInt("status") == 1) {
                                ucitavanje= false;
                                gameM.glavniMeni();
                            } else {
                                prikaziPoruku("Kod nije prihva\u0107en.", true);
                            }
                        } catch (JSONException ex) {
                            prikaziPoruku("GRESKA 37: "+ex.getMessage(), true);
                        }
                    }
                }

                public void onFail(Throwable t) {
                    prikaziPoruku("GRESKA 38: "+t.toString(), true);
                }

                public void onCancel() {
                    prikaziPoruku("GRESKA 39: Otkazano", true);
                }

            });
    }

    public void unesiKod() {
            // Opens the platform text dialog with an empty starting value and "123456" as the
            // hint; the listener is bound to this screen.
            BaseScreenTextInputListener ls= new BaseScreenTextInputListener(this);
            Gdx.input.getTextInput(ls, "Unesi kod", "", "123456");
    }

    public void posaljiSMS() {

        // This needs both a country and a package to be chosen; its button is visible only in that
        // state.
        CenaSMS cenaSMS= gameM.drzaveSMS.get(drzava).cene.get(redniBrojPaketa);

        String poruka= cenaSMS.poruka;
        // When the package does not use a control code, the player id is appended to the message
        // text, matching what setVisible shows in twPoruka.
        if (!cenaSMS.saljiKod) poruka += " "+gameM.igracID();
        String rezultat= gameM.resolverM.sendSMS(cenaSMS.broj, poruka);
        // An empty result from sendSMS counts as success; any other string is shown to the user as
        // it is.
        if (rezultat.isEmpty()) {
            prikaziPoruku("Slanje SMS poruke gotovo.", true);
        } else {
            prikaziPoruku(rezultat, true);
        }

    }

    public void biraDrzavu(int d) {
        drzava= d;
        // Clearing the package makes setVisible show this country's package buttons instead of the
        // SMS step.
        redniBrojPaketa= -1;
        setVisible();
    }

    public void biraPaket(int p) {
        redniBrojPaketa= p;
        setVisible();
    }

    /**
     * Has three states. With no country, it shows only the country buttons, which are all indices
     * below the first package button of the first country. With a country but no package, it shows
     * only that country's package buttons. With both, it shows everything after the last country's
     * last package, which is send-SMS and enter-code. It also fills and lays out the message and
     * info tables.
     */
    public void setVisible() {

        if (drzava == -1) {

            for (int i=1; i<buttons.size; i++) {
                // This needs the first country to have at least one package, because its first
                // index marks where the country buttons end.
                buttons.get(i).visible =
                        (i<dugmad.first().first());
            }

        } else if (redniBrojPaketa == -1) {
    
            for (int i=1; i<buttons.size; i++) {
                buttons.get(i).visible= false;
            }
            for (int i=0; i<dugmad.get(drzava).size; i++) {
                buttons.get(dugmad.get(drzava).get(i)).visible= true;
            }

        } else {

            int indexDugmeta= dugmad.peek().peek();
            for (int i=1; i<buttons.size; i++) {
                buttons.get(i).visible= (i>indexDugmeta);
            }

            CenaSMS cenaSMS= gameM.drzaveSMS.get(drzava).cene.get(redniBrojPaketa);
            if (cenaSMS.saljiKod) {
                twPoruka.set(0,1, cenaSMS.poruka, Color.YELLOW);
   
                bfcKod.setText("Kada po\u0161alje\u0161 poruku u odgovoru "
                                + "\u0107e\u0161 dobiti kontrolni kod:",
                                multiplier*50, porukatop, multiplier*250, Align.left, true);
                // Only code-based packages need code entry, so the enter-code button, which is
                // last in buttons, is shown here and hidden in the other branch.
                buttons.peek().visible= true;
            } else {
                twPoruka.set(0,1, cenaSMS.poruka+" "+gameM.igracID(), Color.YELLOW);

                bfcKod.setText("Tvoj broj naloga je "+gameM.igracID()+
                                ". Kada po\u0161alje\u0161 poruku tokeni \u0107e "
                                + "ti biti upisani direktno u nalog.",
                                multiplier*50, porukatop, multiplier*250, Align.left, true);
                buttons.peek().visible=false;
            }
            twPoruka.set(1,1, cenaSMS.broj, Color.YELLOW);

            // The first layout at size 0 only measures the table. The second places it centered on
            // x=0, one big-font line below 90*multiplier.
            Vector2 velicinaP= twPoruka.layout(0,0, 0,0);
            twPoruka.layout(-velicinaP.x/2, multiplier*90-gameM.arialBig.getLineHeight(), velicinaP.x, velicinaP.y);

            String naziv= gameM.drzaveSMS.get(drzava).naziv;
            if (naziv.equals("CrnaGora")) naziv= "Crna Gora";
            twInfo.set(0,1, naziv, gameM.gold);
            twInfo.set(1,1, ""+cenaSMS.tokena, gameM.gold);
            twInfo.set(2,1, cenaSMS.cena, gameM.gold);

            // The table is right-aligned to x=350*multiplier: for a width of 120 the left edge is
            // 350*multiplier-120. twPotrebno uses the same spot, and drawStuff never draws both.
            Vector2 size= twInfo.layout(0, 0, 0, 0);
            twInfo.layout(multiplier*350-size.x,
                            multiplier*150+size.y, size.x, size.y);
        }

    }

    /**
     * Puts the screen back at country choice. If poruka is empty, no requirement table is drawn.
     * Otherwise twPotrebno lists potrebno, trenutno and the missing amount; for potrebno 50 and
     * trenutno 20 the gold row shows 30.
     */
    public void reset(String poruka, int potrebno, int trenutno) {
        ucitavanje= false;

        drzava= -1;
        redniBrojPaketa= -1;
        setVisible();

        if ("".equals(poruka)) {
            prikaziRacun= false;

        } else {
            prikaziRacun= true;

            twPotrebno.set(0,0, poruka);
            twPotrebno.set(0,1, ""+potrebno);
            twPotrebno.set(1,0, "Trenutno ima\u0161");
            twPotrebno.set(1,1, ""+trenutno);
            twPotrebno.set(2,0, "Treba da kupi\u0161 jo\u0161", gameM.gold);
            twPotrebno.set(2,1, ""+(potrebno-trenutno), gameM.gold);

            Vector2 size= twPotrebno.layout(0, 0, 0, 0);
            twPotrebno.layout(multiplier*350-size.x,
                                multiplier*150+size.y, size.x, size.y);
        }

    }

    public void drawStuff(float deltaTime) {

        sLogo.draw(batch);

        // The logo is drawn even while loading; everything else except the base drawing waits
        // until ucitavanje is cleared.
        if (ucitavanje) {
            super.drawStuff(deltaTime);
            return;
        }

        sBackground.draw(batch);
        bfcNaslov.draw(batch);
        bfcOpis.draw(batch);

        // The SMS instructions and the info table appear only once both a country and a package
        // are chosen; otherwise the requirement table appears if reset enabled it.
        if (drzava>-1 && redniBrojPaketa>-1) {

            twPoruka.draw(batch);
            bfcKod.draw(batch);
            bfcSalji.draw(batch);

            twInfo.draw(batch);

        } else if (prikaziRacun) {
            twPotrebno.draw(batch);
        }

        super.drawStuff(deltaTime);
    }


}
