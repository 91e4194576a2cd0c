/*
 * Plain value holder whose four public fields are set once by the constructor.
 */
package com.lanrono.lora;

public class Medalja {
	public String naziv;
	public String slika;
	public String razlog;
	public int tokena;
	
	public Medalja(String n, String s, String r, int t) {
		naziv = n;
		slika = s;
		razlog = r;
		tokena = t;
	}
}
