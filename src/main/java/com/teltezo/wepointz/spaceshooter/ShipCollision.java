package com.teltezo.wepointz.spaceshooter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * The flash over the whole world when the ship hits an asteroid; it lasts totalTime seconds and
 * GameScreen resets it for the next collision.
 */
class ShipCollision {
    private final Texture texture;
    private final float worldWidth, worldHeight;
    private final float totalTime;
    private float timer = 0;

    ShipCollision(Texture texture, float worldWidth, float worldHeight, float totalTime) {
        this.texture = texture;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.totalTime = totalTime;
    }

    void update(float deltaTime) {
        timer += deltaTime;
    }

    boolean isFinished() {
        return timer >= totalTime;
    }

    void resetShipCollision() {
        timer = 0;
    }

    void draw(Batch batch) {
        batch.draw(texture, 0, 0, worldWidth, worldHeight);
    }
}
