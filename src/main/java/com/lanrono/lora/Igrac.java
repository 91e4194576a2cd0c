package com.lanrono.lora;

/**
 * One seat at the game table: server id (0 while hidden), name, gender and points.
 */
public class Igrac {
	public int id;
	public String ime;
	public int pol;
	public int poena;
	public int poenaIgra;
	public int poenaPartija = 0;

	public Igrac(int id, String ime, int pol, int poena, int poenaIgra) {
		this.id = id;
		this.ime = ime;
		this.pol = pol;
		this.poena = poena;
		this.poenaIgra = poenaIgra;
	}
}
