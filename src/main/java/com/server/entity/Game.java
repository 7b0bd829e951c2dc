/*
 * Holds one game as mutable fields set one by one: its id, the sequence string, a used flag, a
 * size level and one playing flag for each of the two users. Only id, sequence and used have
 * getters.
 */
package com.server.entity;

public class Game {

	private int id;

	private String sequence;

	private boolean used;

	private int sizeLevel;

	private boolean playingUserOne;

	private boolean playingUserTwo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public void setSizeLevel(int sizeLevel) {
		this.sizeLevel = sizeLevel;
	}

	public void setPlayingUserOne(boolean playingUserOne) {
		this.playingUserOne = playingUserOne;
	}

	public void setPlayingUserTwo(boolean playingUserTwo) {
		this.playingUserTwo = playingUserTwo;
	}
}
