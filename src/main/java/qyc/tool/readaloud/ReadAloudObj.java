/*
 * Holds one playback job: text to speak, an optional audio file path, and an optional tag that
 * stopAndRemove matches with equals. Each instance gets a random UUID id, which ReadAloud passes
 * to the engine as the utterance id.
 */
package qyc.tool.readaloud;

import java.util.UUID;

public class ReadAloudObj {
    /*需要朗读的文字*/
    private String readText;

    /*需要播放的语音文件*/
    private String playVoiceFilePath;

    private String id;

    //标签
    private Object tag;

    public ReadAloudObj(String readText) {
        this.readText = readText;
        this.id = UUID.randomUUID().toString();
    }

    public ReadAloudObj(String readText, Object tag) {
        this.readText = readText;
        this.tag = tag;
        this.id = UUID.randomUUID().toString();
    }

    public ReadAloudObj(String readText, String playVoiceFilePath) {
        this.readText = readText;
        this.playVoiceFilePath = playVoiceFilePath;
        this.id = UUID.randomUUID().toString();
    }

    public ReadAloudObj(String readText, String playVoiceFilePath, Object tag) {
        this.tag = tag;
        this.readText = readText;
        this.playVoiceFilePath = playVoiceFilePath;
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Package-private, so only this package reads it; the fresh UUID per instance keeps two jobs
     * with equal text and tag apart.
     */
    String getId() {
        return this.id;
    }

    public Object getTag() {
        return this.tag;
    }

    public String getReadText() {
        return this.readText;
    }

    public String getPlayVoiceFilePath() {
        return this.playVoiceFilePath;
    }
}
