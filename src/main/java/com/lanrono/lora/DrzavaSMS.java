package com.lanrono.lora;

import com.badlogic.gdx.utils.Array;

/**
 * A country where tokens can be bought by SMS, with its packages.
 */
public class DrzavaSMS {
	public String naziv;
	public Array<CenaSMS> cene = new Array<CenaSMS>(3);
}
