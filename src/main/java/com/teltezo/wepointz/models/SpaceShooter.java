/*
 * Mutable bean of one player's match result: score and firstHit each have a getter and setter,
 * both start at 0, and nothing checks their values.
 */
package com.teltezo.wepointz.models;

/**
 * A player's entry under spaceShooterMatchPlayers/&lt;userId&gt;: keys "score" and "firstHit".
 */
public class SpaceShooter {
    private int score;
    private long firstHit;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getFirstHit() {
        return firstHit;
    }

    public void setFirstHit(long firstHit) {
        this.firstHit = firstHit;
    }
}
