package com.lanrono.lora;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SMS package: tokens, price text, message text, number, and whether a reply code comes back.
 */
public class CenaSMS {
	public int tokena;
	public String cena;
	public String poruka;
	public String broj;
	public boolean saljiKod;

	public CenaSMS(JSONObject jo) throws JSONException {
		tokena = jo.getInt("tokena");
		cena = jo.getString("cena");
		poruka = jo.getString("poruka");
		broj = jo.getString("broj");
		saljiKod = jo.getBoolean("saljiKod");
	}
}
