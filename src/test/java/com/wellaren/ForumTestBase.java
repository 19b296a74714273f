/*
 * Shared setup for the Robolectric tests. Each test starts a fresh local forum server on the test
 * data file, optionally edited, and points module 1 of the app at it. The tests also drive the
 * single background executor by hand. drain and holdBackgroundTasks rely on BackgroundTask running
 * every task on one thread in start order. texts and row read a card as a header view followed by
 * rows labelled through row_label.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.islam.is.light.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.task.BackgroundTask;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.forum.ForumStubServer;

/**
 * Starts the forum stand-in server on the tests' data file and points the app's forum module at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected ApplicationContext app;
    private ForumStubServer server;

    @BeforeClass
    public static void soLoaderInTestMode() {
        // Lets Fresco's native library loader run under the JVM test runner.
        SoLoader.setInTestMode();
    }

    /**
     * Starts the forum on src/test/resources/forum.json, each pair of arguments replacing a text
     * of that file.
     */
    protected void startForum(final String... replacements) throws Exception {
        String json = new String(Files.readAllBytes(Path.of("src/test/resources/forum.json")), StandardCharsets.UTF_8);
        // The pairs are applied in order, and each replaces every occurrence in the whole text, so
        // a pair can change one flag wherever that exact quoted text appears.
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        // Stops a server left from an earlier call in the same test, so a test can restart the
        // forum with other data.
        stopForum();
        final Path file = Files.createTempFile("forum", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        server = new ForumStubServer(file.toString(), 0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Only module 1's address changes, and the app's settings and stores otherwise stay as the
        // application built them.
        app.forumDataStore.getModule(1).url = server.url();
    }

    @After
    public void stopForum() {
        // The null check covers a test that never started a server.
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for the background tasks started so far, then runs what they posted to the UI thread. */
    protected static void drain() throws Exception {
        // Three rounds are needed because work run on the UI thread may start new tasks. In each
        // round, an empty task queued on the single thread finishes only after every task queued
        // before it. The main looper then runs what those tasks posted, which may queue more tasks
        // for the next round.
        for (int i = 0; i < 3; i++) {
            BackgroundTask.EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps the background tasks started from now on waiting until the latch is counted down. */
    protected static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch latch = new CountDownLatch(1);
        // This blocks the executor's only thread, so every task queued after it waits, though its
        // onPreExecute has already run.
        BackgroundTask.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (final InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return latch;
    }

    /** The colour of the screen behind a card. */
    protected static int background(final View card) {
        // The card's parent must have a plain ColorDrawable background, otherwise the cast throws.
        return ((ColorDrawable) ((View) card.getParent()).getBackground()).getColor();
    }

    /** A card's header title, then each row's label. */
    protected static List<String> texts(final ViewGroup card) {
        final List<String> texts = new ArrayList<String>();
        texts.add(((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        // Child 0 is the header, so rows start at index 1.
        for (int i = 1; i < card.getChildCount(); i++) {
            texts.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return texts;
    }

    /** The row of a card with this label. */
    protected static View row(final ViewGroup card, final String label) {
        for (int i = 1; i < card.getChildCount(); i++) {
            if (((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label)) {
                return card.getChildAt(i);
            }
        }
        // Fails the test with the label that wasn't found.
        throw new AssertionError("no row " + label);
    }
}
