/*
 * Queues each '|'-separated item of the "texts" property with readToLast, then plays the host's
 * part: it fires the engine's init callback with SUCCESS and idles the main looper until the
 * listener has counted one finish per item. After that it calls destory. The listener prints a
 * start and a finish line for each item, and its finished counter is what ends the loop.
 */
package qyc.tool.readaloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Reads the '|'-separated items of the system property "texts" aloud, as an app does, with
 * Robolectric as the Android host:
 * mvn -q test -Dtest=ReadAloudExample -Dtexts="早上好|second line"
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudExample {

    private int finished = 0;

    @Test
    public void readTexts() {
        // split takes a regular expression, so '|' must be escaped; "a|b" gives two items, and a
        // missing property gives the one default item.
        String[] texts = System.getProperty("texts", "早上好").split("\\|");

        ReadAloud readAloud = new ReadAloud(new ReadAloud.OnReadAloundListener() {
            @Override
            public void onStartRead(ReadAloudObj readAloudObj) {
                System.out.println("start: " + readAloudObj.getReadText());
            }

            @Override
            public void onFinishRead(ReadAloudObj readAloudObj) {
                System.out.println("finish: " + readAloudObj.getReadText());
                // Read by the loop below, so every item must report finish before destory runs.
                finished++;
            }
        });
        readAloud.init(RuntimeEnvironment.getApplication());
        for (String text : texts) {
            readAloud.readToLast(new ReadAloudObj(text));
        }

        // The host's part: the speech engine connects, and the main looper runs.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Each idle runs the work posted to the main looper so far; for "a|b" the loop stops once
        // finished reaches 2.
        while (finished < texts.length) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        readAloud.destory();
    }
}
