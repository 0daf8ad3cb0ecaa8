/*
 * Exercises MainActivity's vault flows as a user would, through Screen. pick clicks a chooser
 * button and answers it. saved answers the next save request and checks the status. open clicks
 * and settles. Each test starts from a new activity and the plaintext note.txt, builds one kind of
 * vault, reopens it and compares the recovered text with the note.
 */
package com.cytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private File plain;

    @Before
    public void start() throws Exception {
        // Granted so that the activity notification checked after the first save can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        plain = file("note.txt", "a secret note");
    }

    @Test
    public void passwordVaultRoundTripCountsItsOpens() throws Exception {
        pick("Pick the file", plain);
        assertEquals("File: note.txt", Screen.status(a));
        Screen.type(a, "Password", "correct horse");
        // With a limit of 1, the first open below saves the note and the second is refused.
        Screen.type(a, "Max opens (0: no limit)", "1");
        Screen.click(a, "Create password vault");
        Screen.settle(a);
        File vault = saved("note.txt.vault");
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Notifications.ID_ACTIVITY));

        pick("Pick the file", vault);
        assertEquals("Password vault: note.txt", Screen.status(a));
        open();
        assertEquals("a secret note", text(saved("note.txt")));
        open();
        assertEquals("Limite aperture raggiunto.", Screen.status(a));
    }

    @Test
    public void passwordRulesAreEnforced() throws Exception {
        Screen.click(a, "Open vault");
        Screen.settle(a);
        assertEquals("Pick the file first.", Screen.status(a));

        pick("Pick the file", plain);
        Screen.type(a, "Password", "short");
        Screen.click(a, "Create password vault");
        // "short" has 5 characters, under the 10 required, so the screen asks for no save.
        assertEquals("The password needs at least 10 characters.", Screen.status(a));
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        // These vaults are made directly with VaultCrypto.encrypt. "wrong horse!" has 12
        // characters, so it passes the length rule and fails on the password itself. The fifth
        // argument takes an expiry instant, as the next vault shows.
        pick("Pick the file", file("note.vault", VaultCrypto.encrypt(new byte[] {1}, "x", null, "correct horse", null, 0)));
        Screen.type(a, "Password", "wrong horse!");
        open();
        assertEquals("Wrong password.", Screen.status(a));

        String expired = Instant.now().minusSeconds(60).toString();
        pick("Pick the file", file("old.vault", VaultCrypto.encrypt(new byte[] {1}, "x", null, "correct horse", expired, 0)));
        Screen.type(a, "Password", "correct horse");
        open();
        assertEquals("Vault scaduto.", Screen.status(a));
    }

    @Test
    public void keyPairAndPostQuantumVaultRoundTrip() throws Exception {
        // The password in the field when the pair is made is the one the private key needs later,
        // as the failed open with "wrong horse!" at the end shows.
        Screen.type(a, "Password", "correct horse");
        Screen.click(a, "Generate key pair");
        Screen.settle(a);
        // The two saves must be answered in the order the screen asks for them: the public key
        // first, then the private key.
        File publicKey = saved("public-key.json");
        File privateKey = saved("private-key.json");

        pick("Pick the file", plain);
        // The same button takes the public key here and, later, the private key and a recap.
        pick("Pick the key or recap", publicKey);
        Screen.click(a, "Create post-quantum vault");
        Screen.settle(a);
        File vault = saved("note.txt.vault");

        pick("Pick the file", vault);
        assertEquals("Post-quantum vault: note.txt", Screen.status(a));
        pick("Pick the key or recap", privateKey);
        open();
        assertEquals("a secret note", text(saved("note.txt")));

        Screen.type(a, "Password", "wrong horse!");
        open();
        assertEquals("Unable to unlock key or file", Screen.status(a));
    }

    @Test
    public void coreLockRoundTripWithItsRecap() throws Exception {
        pick("Pick the file", plain);
        // Core Lock takes no password and asks for two saves, the vault and then its recap.
        Screen.click(a, "Create Core Lock vault");
        Screen.settle(a);
        File vault = saved("note.txt.vault");
        File recap = saved("note.txt-recap.txt");

        pick("Pick the file", vault);
        assertEquals("Core Lock vault: note.txt", Screen.status(a));
        pick("Pick the key or recap", recap);
        open();
        assertEquals("a secret note", text(saved("note.txt")));

        String lines = text(recap);
        // Cuts the line starting with "LAYER 1 |" together with its newline: the text before it is
        // joined to everything after the next '\n'.
        int key = lines.indexOf("LAYER 1 |");
        pick("Pick the key or recap", file("bad-recap.txt", lines.substring(0, key) + lines.substring(lines.indexOf('\n', key) + 1)));
        open();
        assertEquals("Unable to unlock key or file", Screen.status(a));
    }

    private void open() throws Exception {
        Screen.click(a, "Open vault");
        Screen.settle(a);
    }

    private void pick(String button, File f) throws Exception {
        Screen.click(a, button);
        Screen.answer(a, f);
    }

    /** Answers the save that the screen asks for, checking its suggested name. */
    private File saved(String name) throws Exception {
        assertEquals(name, shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // A fresh folder for each save keeps a recovered note.txt from overwriting the picked
        // note.txt in the root.
        File out = new File(tmp.newFolder(), name);
        Screen.answer(a, out);
        assertEquals("Saved: " + name, Screen.status(a));
        return out;
    }

    private File file(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Written as UTF-8 into the temporary root; a second file of the same name replaces the
        // first.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
