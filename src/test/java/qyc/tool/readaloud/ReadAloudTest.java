/*
 * Checks ReadAloud's queue order and callbacks against Robolectric's shadow speech engine and
 * shadow MediaPlayer. setUp registers DING as a one-second media file, keeps each newly created
 * MediaPlayer in player, and builds a ReadAloud whose listener records "start:name" and
 * "finish:name" into heard. engine always points at the shadow of the most recently created
 * TextToSpeech. Tests queue items, advance the main looper, then compare heard and the engine's
 * spoken list with the expected order.
 */
package qyc.tool.readaloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    /**
     * Only this path gets media info in setUp; the missing-file test relies on other paths having
     * none.
     */
    private static final String DING = "/sdcard/ding.mp3";

    private final List<String> heard = new ArrayList<String>();
    private MediaPlayer player;
    private ReadAloud readAloud;
    private ShadowTextToSpeech engine;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so playback
        // completes within one idle() of 2 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DING), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The create listener overwrites player each time, so tests inspect the player ReadAloud
        // made most recently.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        readAloud = start(TextToSpeech.SUCCESS);
    }

    /** Creates and inits ReadAloud as an app does, then has the host connect the engine. */
    private ReadAloud start(int engineStatus) {
        ReadAloud created = new ReadAloud(new ReadAloud.OnReadAloundListener() {
            @Override
            public void onStartRead(ReadAloudObj readAloudObj) {
                heard.add("start:" + name(readAloudObj));
            }

            @Override
            public void onFinishRead(ReadAloudObj readAloudObj) {
                heard.add("finish:" + name(readAloudObj));
            }
        });
        created.init(RuntimeEnvironment.getApplication());
        // Reassigned on every start call, so after start(ERROR) the assertions look at the new
        // instance, not the one from setUp.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init status passed here decides whether ReadAloud configures the engine; see the
        // first test.
        engine.getOnInitListener().onInit(engineStatus);
        return created;
    }

    /**
     * Prefers the text; otherwise takes the file name after the last '/' without ".mp3":
     * "/sdcard/ding.mp3" gives "ding", "" gives "", and a null path gives "null" because
     * lastIndexOf returns -1 and the substring starts at 0.
     */
    private static String name(ReadAloudObj readAloudObj) {
        if (readAloudObj.getReadText() != null) {
            return readAloudObj.getReadText();
        }
        String path = String.valueOf(readAloudObj.getPlayVoiceFilePath());
        return path.substring(path.lastIndexOf('/') + 1).replace(".mp3", "");
    }

    private void idle() {
        // Moves the clock 2 seconds, longer than DING's 1000 ms, so queued speech and playback
        // both complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void assertHeard(String... expected) {
        assertEquals(Arrays.asList(expected), heard);
    }

    private void assertSpoken(String... expected) {
        assertEquals(Arrays.asList(expected), engine.getSpokenTextList());
    }

    @Test
    public void initSetsChineseOnlyWhenEngineLoadsAndRefusedTextStillFinishes() {
        // With SUCCESS the language is Chinese and a progress listener is set; with ERROR neither
        // is set.
        assertEquals(Locale.CHINESE, engine.getCurrentLanguage());
        assertNotNull(engine.getUtteranceProgressListener());

        ReadAloud noEngine = start(TextToSpeech.ERROR);
        assertNull(engine.getCurrentLanguage());
        assertNull(engine.getUtteranceProgressListener());

        // The host's engine refuses speak once shut down, as an engine that isn't loaded does.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown();
        noEngine.readToLast(new ReadAloudObj("a"));
        noEngine.readToLast(new ReadAloudObj("b"));
        idle();
        assertHeard("start:a", "finish:a", "start:b", "finish:b");
    }

    @Test
    public void readToLastSpeaksOneAtATimeInOrder() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        readAloud.readToLast(new ReadAloudObj("c"));
        // Only "a" is spoken before idling, because the next item starts only when the current
        // one's completion runs on the looper.
        assertSpoken("a");

        idle();
        assertSpoken("a", "b", "c");
        assertHeard("start:a", "finish:a", "start:b", "finish:b", "start:c", "finish:c");
    }

    @Test
    public void readToFirstComesRightAfterTheCurrentOne() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        // "first" goes ahead of the waiting "b" but does not interrupt "a".
        readAloud.readToFirst(new ReadAloudObj("first"));
        assertSpoken("a");

        idle();
        assertHeard("start:a", "finish:a", "start:first", "finish:first", "start:b", "finish:b");
    }

    @Test
    public void readAndClearFinishesCurrentDropsWaitingAndSpeaksNew() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        // "a" still finishes, "b" is dropped, and "new" follows.
        readAloud.readAndClear(new ReadAloudObj("new"));

        idle();
        assertSpoken("a", "new");
        assertHeard("start:a", "finish:a", "start:new", "finish:new");
    }

    @Test
    public void stopAndclearStopsCurrentAndDropsWaiting() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        readAloud.stopAndclear();

        // The engine is stopped, yet "a" still reports finish after idling.
        assertTrue(engine.isStopped());
        idle();
        assertSpoken("a");
        assertHeard("start:a", "finish:a");
    }

    @Test
    public void stopAndRemoveStopsCurrentOrDropsFirstWaitingWithTag() {
        readAloud.readToLast(new ReadAloudObj("a", (Object) "x"));
        readAloud.readToLast(new ReadAloudObj("b", (Object) "y"));
        readAloud.readToLast(new ReadAloudObj("c", (Object) "y"));

        // Nothing is reported after the null and "y" calls; the later spoken list a, c, d shows
        // that only "b" was removed.
        readAloud.stopAndRemove(null, true);
        readAloud.stopAndRemove("y", true);
        assertHeard();
        // Stopping "a" reports its finish, but "c" waits and starts only once "d" is queued.
        readAloud.stopAndRemove("x", false);
        idle();
        assertSpoken("a");
        assertHeard("start:a", "finish:a");

        readAloud.readToLast(new ReadAloudObj("d"));
        idle();
        assertSpoken("a", "c", "d");
    }

    @Test
    public void pauseStopsCurrentAndResumeGoesOnWithNext() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        // "a" is stopped and reports finish; "b" and "c", the latter queued during the pause, wait
        // for resume.
        readAloud.pause();
        readAloud.readToLast(new ReadAloudObj("c"));
        idle();
        assertSpoken("a");
        assertHeard("start:a", "finish:a");

        readAloud.resume();
        idle();
        assertSpoken("a", "b", "c");
        assertHeard("start:a", "finish:a", "start:b", "finish:b", "start:c", "finish:c");
    }

    @Test
    public void fileOnlyItemPlaysTheFileOnTheMusicStream() {
        // A null text with a file plays through MediaPlayer on STREAM_MUSIC with nothing spoken;
        // "next" waits for the 1000 ms playback.
        readAloud.readToLast(new ReadAloudObj(null, DING));
        readAloud.readToLast(new ReadAloudObj("next"));
        assertTrue(player.isPlaying());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
        assertSpoken();

        idle();
        assertSpoken("next");
        assertHeard("start:ding", "finish:ding", "start:next", "finish:next");
    }

    @Test
    public void textAndFileItemSpeaksThenPlays() {
        readAloud.readToLast(new ReadAloudObj("hello", DING));
        // idle without advancing time completes the speech and starts playback; finish is reported
        // only after the second of playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertSpoken("hello");
        assertTrue(player.isPlaying());
        assertHeard("start:hello");

        idle();
        assertHeard("start:hello", "finish:hello");
    }

    @Test
    public void unreadableOrNoFileCountsAsFinishedAndNextStarts() {
        readAloud.readToLast(new ReadAloudObj(null, DING));
        // A missing path, an empty path and a null path each start and finish at once, in order,
        // named "missing", "" and "null".
        readAloud.readToLast(new ReadAloudObj(null, "/sdcard/missing.mp3"));
        readAloud.readToLast(new ReadAloudObj(null, ""));
        readAloud.readToLast(new ReadAloudObj(null));
        readAloud.readToLast(new ReadAloudObj("end"));

        idle();
        assertHeard("start:ding", "finish:ding", "start:missing", "finish:missing", "start:", "finish:",
                "start:null", "finish:null", "start:end", "finish:end");
    }

    @Test
    public void audioTypeOnePlaysOnTheVoiceCallStream() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored AUDIO_TYPE 1 takes effect for the instance created afterwards, which plays on
        // STREAM_VOICE_CALL.
        context.getSharedPreferences("ReadAloudConfig", Activity.MODE_PRIVATE).edit().putInt("AUDIO_TYPE", 1).commit();
        start(TextToSpeech.SUCCESS).readToLast(new ReadAloudObj(null, DING));
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player).getTheAudioStreamType());
    }

    @Test
    public void destoryShutsDownAndIgnoresLateCallbacks() {
        readAloud.readToLast(new ReadAloudObj("a"));
        readAloud.readToLast(new ReadAloudObj("b"));
        // After destory the engine is shut down, "a" never reports finish, and "c" queued
        // afterwards is never spoken.
        readAloud.destory();
        assertTrue(engine.isShutdown());

        idle();
        readAloud.readToLast(new ReadAloudObj("c"));
        idle();
        assertSpoken("a");
        assertHeard("start:a");
    }
}
