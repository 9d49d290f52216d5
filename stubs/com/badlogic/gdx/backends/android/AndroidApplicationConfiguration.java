// Stand-in for libGDX's Android backend configuration (com.badlogic.gdx.backends.android):
// the app keeps the default configuration, so the stand-in backend reads no options.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
}
