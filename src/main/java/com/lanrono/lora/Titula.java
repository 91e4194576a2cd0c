/*
 * Holds a naziv string with poena and tokena counts; the two-argument constructor leaves tokena at
 * its default of zero.
 */
package com.lanrono.lora;

public class Titula {
	public String naziv;
	public int poena = 0;
	public int tokena = 0;

	public Titula(String naziv, int zPoena, int zTokena) {
		this.naziv = naziv;
		poena = zPoena;
		tokena = zTokena;
	}

	public Titula(String naziv, int poena) {
		this.naziv = naziv;
		this.poena = poena;
	}
}
