/*
 * Holds the ship's state: update adds frame time to timeSinceLastShot, canFireLaser compares that
 * with timeBetweenShots, and fireLasers resets it and returns two lasers from the ship's top edge.
 * Movement goes through translate and collision checks through intersects, and draw renders the
 * texture over boundingBox; none of these clamp or validate values.
 */
package com.teltezo.wepointz.spaceshooter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;

/**
 * The player's ship. Dragging translates it (GameScreen caps each move at the world's edges);
 * it fires two lasers straight up every timeBetweenShots seconds.
 */
class PlayerShip {
    float movementSpeed; // world units per second
    Rectangle boundingBox;

    float laserWidth, laserHeight;
    float laserMovementSpeed;
    float timeBetweenShots;
    float timeSinceLastShot = 0;

    Texture shipTexture, laserTexture;

    PlayerShip(float xCentre, float yCentre,
               float width, float height,
               float movementSpeed,
               float laserWidth, float laserHeight, float laserMovementSpeed, float timeBetweenShots,
               Texture shipTexture, Texture laserTexture) {
        // Rectangle keeps the lower-left corner, so the centre shifts by half the size: centre (5,
        // 3) with size 2 by 1 gives corner (4, 2.5).
        this.boundingBox = new Rectangle(xCentre - width / 2, yCentre - height / 2, width, height);
        this.movementSpeed = movementSpeed;
        this.laserWidth = laserWidth;
        this.laserHeight = laserHeight;
        this.laserMovementSpeed = laserMovementSpeed;
        this.timeBetweenShots = timeBetweenShots;
        this.shipTexture = shipTexture;
        this.laserTexture = laserTexture;
    }

    void update(float deltaTime) {
        timeSinceLastShot += deltaTime;
    }

    boolean canFireLaser() {
        // A timeBetweenShots of 0 makes this true on every frame.
        return timeSinceLastShot >= timeBetweenShots;
    }

    Laser[] fireLasers() {
        // Reset first; without it canFireLaser would stay true and the ship would fire on every
        // frame.
        timeSinceLastShot = 0;
        float yTop = boundingBox.y + boundingBox.height;
        // Lasers sit at 30% and 70% of the ship's width: x 4 and width 2 give centres 4.6 and 5.4,
        // both starting at yTop.
        return new Laser[]{
                new Laser(boundingBox.x + boundingBox.width * 0.3f, yTop, laserWidth, laserHeight, laserMovementSpeed, laserTexture),
                new Laser(boundingBox.x + boundingBox.width * 0.7f, yTop, laserWidth, laserHeight, laserMovementSpeed, laserTexture)
        };
    }

    boolean intersects(Rectangle otherRectangle) {
        return boundingBox.overlaps(otherRectangle);
    }

    void translate(float xChange, float yChange) {
        boundingBox.setPosition(boundingBox.x + xChange, boundingBox.y + yChange);
    }

    void draw(Batch batch) {
        batch.draw(shipTexture, boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
    }
}
