/*
 * Holds eleven package-private flags with one getter each; they stay false unless set by code with
 * field access. Nothing here merges the pairs, so a caller must check both NE and NO, and likewise
 * EE and OO, SE and SO.
 */
package de.mirorix.objects;

/**
 * The exposition of a tour: one flag per compass direction. E and O (Ost) spell the same
 * direction, so NE/NO, EE/OO and SE/SO light the same star.
 */
public class Exposition {

	boolean NN, NE, NO, NW, EE, OO, SE, SO, SS, SW, WW;

	public boolean isNN() {
		return NN;
	}

	public boolean isNE() {
		return NE;
	}

	public boolean isNO() {
		return NO;
	}

	public boolean isNW() {
		return NW;
	}

	public boolean isEE() {
		return EE;
	}

	public boolean isOO() {
		return OO;
	}

	public boolean isSE() {
		return SE;
	}

	public boolean isSO() {
		return SO;
	}

	public boolean isSS() {
		return SS;
	}

	public boolean isSW() {
		return SW;
	}

	public boolean isWW() {
		return WW;
	}
}
