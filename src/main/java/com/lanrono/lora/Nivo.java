/*
 * Plain holder of three public ints, nivo, poena and tokena, set by the constructor.
 */
package com.lanrono.lora;

public class Nivo {
	public int nivo;
	public int poena;
	public int tokena;
	
	public Nivo(int n, int p, int t) {
		nivo = n;
		poena = p;
		tokena = t;
	}
}
