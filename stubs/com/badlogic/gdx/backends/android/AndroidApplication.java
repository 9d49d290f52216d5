// Stand-in for libGDX's Android backend (com.badlogic.gdx.backends.android.AndroidApplication):
// the device's OpenGL ES and the backend's Android natives can't run here. This plain Activity
// runs the real gdx core game on the main looper: a no-op GL20 stands in for the renderer
// (shaders report compiled and linked), internal files are read from the app's assets, sound is
// silent (gdx-backend-headless's mocks), the activity's touches reach Gdx.input's InputProcessor
// and Gdx.app.exit() finishes the activity.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.SharedLibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

public class AndroidApplication extends Activity implements Application {
    static {
        GdxNativesLoader.load();
        new SharedLibraryLoader().load("gdx-freetype");
    }

    private static final long FRAME_MILLIS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApplicationListener listener;
    private ViewGraphics graphics;
    private TouchInput input;
    private Audio audio;
    private Files files;
    private int logLevel = LOG_INFO;
    private boolean created;
    private boolean rendering;
    private long lastFrame;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            graphics.delta = (now - lastFrame) / 1000f;
            lastFrame = now;
            listener.render();
            // Frames repeat on a fixed 16 ms timer, while the libGDX Android backend renders on a
            // GL thread paced by the display.
            if (rendering) handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        GL20 gl = noOpGl();
        graphics = new ViewGraphics();
        graphics.setGL20(gl);
        input = new TouchInput();
        audio = new MockAudio();
        files = new AssetFiles(getAssets());
        Gdx.app = this;
        Gdx.graphics = graphics;
        Gdx.gl = gl;
        Gdx.gl20 = gl;
        Gdx.gl30 = null;
        Gdx.input = input;
        Gdx.audio = audio;
        Gdx.files = files;

        View view = new View(this);
        view.setOnTouchListener((v, event) -> onTouch(event));
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                surfaceChanged(right - left, bottom - top));
        setContentView(view);
    }

    /** The GL surface got its size: the first time creates the game, every time resizes it. */
    private void surfaceChanged(int width, int height) {
        if (width <= 0 || height <= 0 || (width == graphics.width && height == graphics.height)) return;
        graphics.width = width;
        graphics.height = height;
        if (!created) {
            created = true;
            listener.create();
        }
        listener.resize(width, height);
        startRendering();
    }

    private void startRendering() {
        if (rendering) return;
        rendering = true;
        lastFrame = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    private void stopRendering() {
        rendering = false;
        handler.removeCallbacks(frame);
    }

    private boolean onTouch(MotionEvent event) {
        InputProcessor processor = input.processor;
        // Touches reach the processor at once on the UI thread, whereas the libGDX backend queues
        // them and hands them over at the start of the next frame; with no processor set they are
        // dropped here.
        if (processor == null) return true;
        int index = event.getActionIndex();
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);
        int pointer = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                processor.touchDown(x, y, pointer, Input.Buttons.LEFT);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    processor.touchDragged((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                processor.touchUp(x, y, pointer, Input.Buttons.LEFT);
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        stopRendering();
        if (created) {
            listener.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (created) {
            listener.resume();
            startRendering();
        }
    }

    @Override
    protected void onDestroy() {
        stopRendering();
        if (created) {
            listener.dispose();
        }
        super.onDestroy();
    }

    /** A GL20 that draws nothing: ints and IntBuffer results are 1, so shaders compile and link. */
    private static GL20 noOpGl() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    if (args != null) {
                        for (Object arg : args) {
                            if (arg instanceof IntBuffer && ((IntBuffer) arg).remaining() > 0) {
                                IntBuffer buffer = (IntBuffer) arg;
                                buffer.put(buffer.position(), 1);
                            }
                        }
                    }
                    Class<?> type = method.getReturnType();
                    if (type == int.class) return 1;
                    if (type == boolean.class) return false;
                    if (type == float.class) return 0f;
                    if (type == long.class) return 0L;
                    if (type == String.class) return "";
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    return null;
                });
    }

    /** The view's size and the frame's delta. */
    private static class ViewGraphics extends MockGraphics {
        int width;
        int height;
        float delta;

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getBackBufferWidth() {
            return width;
        }

        @Override
        public int getBackBufferHeight() {
            return height;
        }

        @Override
        public float getDeltaTime() {
            return delta;
        }
    }

    /** Keeps the game's InputProcessor and vibrates the device. */
    private class TouchInput extends MockInput {
        InputProcessor processor;

        @Override
        public void setInputProcessor(InputProcessor processor) {
            this.processor = processor;
        }

        @Override
        public InputProcessor getInputProcessor() {
            return processor;
        }

        @Override
        public void vibrate(int milliseconds) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(milliseconds);
        }
    }

    /** Internal files are the app's assets; the other kinds are plain files. */
    private static class AssetFiles implements Files {
        private final AssetManager assets;

        AssetFiles(AssetManager assets) {
            this.assets = assets;
        }

        @Override
        public FileHandle getFileHandle(String path, FileType type) {
            return new AssetFileHandle(assets, path, type);
        }

        @Override
        public FileHandle classpath(String path) {
            return getFileHandle(path, FileType.Classpath);
        }

        @Override
        public FileHandle internal(String path) {
            return getFileHandle(path, FileType.Internal);
        }

        @Override
        public FileHandle external(String path) {
            return getFileHandle(path, FileType.External);
        }

        @Override
        public FileHandle absolute(String path) {
            return getFileHandle(path, FileType.Absolute);
        }

        @Override
        public FileHandle local(String path) {
            return getFileHandle(path, FileType.Local);
        }

        @Override
        public String getExternalStoragePath() {
            return null;
        }

        @Override
        public boolean isExternalStorageAvailable() {
            return false;
        }

        @Override
        public String getLocalStoragePath() {
            return "";
        }

        @Override
        public boolean isLocalStorageAvailable() {
            return true;
        }
    }

    private static class AssetFileHandle extends FileHandle {
        private final AssetManager assets;

        AssetFileHandle(AssetManager assets, String path, Files.FileType type) {
            super(path, type);
            this.assets = assets;
        }

        @Override
        public InputStream read() {
            if (type != Files.FileType.Internal) return super.read();
            try {
                return assets.open(path());
            } catch (IOException e) {
                throw new GdxRuntimeException("Error reading file: " + path() + " (Internal)", e);
            }
        }
    }

    @Override
    public ApplicationListener getApplicationListener() {
        return listener;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public Input getInput() {
        return input;
    }

    @Override
    public Files getFiles() {
        return files;
    }

    /**
     * Null here, while the libGDX Android backend returns its networking module.
     */
    @Override
    public Net getNet() {
        return null;
    }

    /**
     * These log calls ignore logLevel, whereas libGDX's backend skips messages whose level is
     * above the one given to setLogLevel.
     */
    @Override
    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        Log.i(tag, message, exception);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        Log.d(tag, message, exception);
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * The logger is ignored and getApplicationLogger gives null, whereas libGDX keeps it and
     * routes every log call through it.
     */
    @Override
    public void setApplicationLogger(ApplicationLogger logger) {
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return null;
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    @Override
    public int getVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @Override
    public long getJavaHeap() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getNativeHeap() {
        return android.os.Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Null here, while the libGDX backend returns Preferences backed by SharedPreferences.
     */
    @Override
    public Preferences getPreferences(String name) {
        return null;
    }

    /**
     * Null here, while the libGDX backend returns an Android clipboard.
     */
    @Override
    public Clipboard getClipboard() {
        return null;
    }

    /**
     * Runs on a later turn of the main looper, whereas libGDX queues it to run at the start of the
     * next frame on its render thread.
     */
    @Override
    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void exit() {
        handler.post(this::finish);
    }

    /**
     * Lifecycle listeners are dropped here, so their pause, resume and dispose never run, unlike
     * libGDX, which calls them along with the game's.
     */
    @Override
    public void addLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
    }
}
