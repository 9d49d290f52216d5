/*
 * isFinished turns true once the time summed by update reaches totalAnimationTime; draw never
 * checks it, so the caller decides when to stop drawing.
 */
package com.teltezo.wepointz.spaceshooter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;

/**
 * An explosion shown over boundingBox for totalAnimationTime seconds.
 */
class Explosion {
    private final Texture texture;
    private final Rectangle boundingBox;
    private final float totalAnimationTime;
    private float timer = 0;

    Explosion(Texture texture, Rectangle boundingBox, float totalAnimationTime) {
        this.texture = texture;
        // Stored by reference, so moving that rectangle later moves the explosion too.
        this.boundingBox = boundingBox;
        this.totalAnimationTime = totalAnimationTime;
    }

    void update(float deltaTime) {
        timer += deltaTime;
    }

    boolean isFinished() {
        // With totalAnimationTime 0.25 and 0.125 s frames, this is true after the second update,
        // since >= also counts an exact match.
        return timer >= totalAnimationTime;
    }

    void draw(Batch batch) {
        batch.draw(texture, boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
    }
}
