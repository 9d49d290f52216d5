package com.teltezo.wepointz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Database, sign-in and looper helpers shared by the dialog and matchmaking tests. */
final class DialogsTestSupport {
    private static final Duration FRAME = Duration.ofMillis(16);

    private DialogsTestSupport() { }

    /** Runs 40 frames: while the wait coin pulses, posted work waits for the next frame. */
    static void idle() {
        for (int frame = 0; frame < 40; frame++) idleFor(FRAME);
    }

    /** Moves the fake clock, running what falls due on the way. */
    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static DatabaseReference ref(String path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String key : path.split("/")) ref = ref.child(key);
        return ref;
    }

    /** Frames come only as the clock moves (the wait coin animates for ever); empty database, no user. */
    static void reset() {
        ShadowChoreographer.setPaused(true);
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    static void put(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        Object[] value = {FRAME}; // FRAME: no answer yet
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        for (int frame = 0; frame < 40 && value[0] == FRAME; frame++) idleFor(FRAME);
        return value[0];
    }

    /** Signs in the Google account with this email, picked in the sign-in stand-in's chooser, and returns its uid. */
    static String signIn(String email) {
        Intent request = GoogleSignIn.getClient(null, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("web-client").build()).getSignInIntent();
        String token = GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.chooseAccount(request, email, null, null))
                .getResult().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The main screen started with these extras, on the given bottom-navigation tab. */
    static Activity main(int tab, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_nav_view)).setSelectedItemId(tab);
        idle();
        return main;
    }

    /** The message of the last dialog shown, an InfoDialog. */
    static String infoText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_message);
        return message == null ? "" : message.getText().toString();
    }

    /** Volley answers on a real background thread: run the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idleFor(FRAME);
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            Thread.sleep(10);
        }
    }
}
