package com.teltezo.wepointz.spaceshooter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;

/**
 * A falling, spinning asteroid. GameScreen moves it down by movementSpeed world units per second
 * and turns it by rotationIncrement degrees a frame. A red one carries shields, shown as a health
 * bar over it, that lasers take off one by one before a hit destroys it.
 */
class Asteroid {
    Rectangle boundingBox;
    float movementSpeed;
    float rotation = 0;
    float rotationIncrement;
    boolean isBlackAsteroid;
    int shieldCount;

    Texture texture, healthBarTexture, healthBarRateTexture;

    Asteroid(float xCentre, float yCentre, float width, float height, float movementSpeed,
             float rotationSpeed, boolean clockwise,
             Texture texture, Texture healthBarTexture, Texture healthBarRateTexture,
             boolean isBlackAsteroid, int shieldCount) {
        this.boundingBox = new Rectangle(xCentre - width / 2, yCentre - height / 2, width, height);
        this.movementSpeed = movementSpeed;
        this.rotationIncrement = clockwise ? -rotationSpeed : rotationSpeed;
        this.texture = texture;
        this.healthBarTexture = healthBarTexture;
        this.healthBarRateTexture = healthBarRateTexture;
        this.isBlackAsteroid = isBlackAsteroid;
        this.shieldCount = shieldCount;
    }

    boolean intersects(Rectangle otherRectangle) {
        return boundingBox.overlaps(otherRectangle);
    }

    void draw(Batch batch) {
        batch.draw(texture, boundingBox.x, boundingBox.y, boundingBox.width / 2, boundingBox.height / 2,
                boundingBox.width, boundingBox.height, 1, 1, rotation,
                0, 0, texture.getWidth(), texture.getHeight(), false, false);

        if (!isBlackAsteroid) {
            float barY = boundingBox.y + boundingBox.height + 0.5f;
            batch.draw(healthBarTexture, boundingBox.x, barY, boundingBox.width, 1);
            batch.draw(healthBarRateTexture, boundingBox.x, barY,
                    boundingBox.width * shieldCount / GameScreen.ASTEROID_HEALTHBAR_COUNT, 1);
        }
    }
}
