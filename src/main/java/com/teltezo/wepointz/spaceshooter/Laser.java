/*
 * Upward shot placed from a centre x and a bottom y; it has no update method, so its position
 * changes only through boundingBox from outside.
 */
package com.teltezo.wepointz.spaceshooter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;

/**
 * A laser shot; GameScreen moves it up by movementSpeed world units per second.
 */
class Laser {
    Rectangle boundingBox;
    float movementSpeed;
    Texture texture;

    Laser(float xCentre, float yBottom, float width, float height, float movementSpeed, Texture texture) {
        // xCentre 10 with width 0.5 puts the left edge at 9.75; yBottom is used as given.
        this.boundingBox = new Rectangle(xCentre - width / 2, yBottom, width, height);
        this.movementSpeed = movementSpeed;
        this.texture = texture;
    }

    void draw(Batch batch) {
        batch.draw(texture, boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
    }
}
