/*
 * Plays a queue of ReadAloudObj jobs one at a time, by speaking text through TextToSpeech, by
 * playing an audio file through MediaPlayer, or by speaking text and then playing a file.
 * startReadNextJob takes the head of readAloudObjList only when no job is current and the reader
 * is neither paused nor destroyed. A job ends when the utterance listener or the player's
 * completion listener sees it finish; that reports the finish, clears currentReadingJob and starts
 * the next job. All shared state is changed under this object's monitor, callbacks included, and
 * init must run first because it creates the player and engine.
 */
package qyc.tool.readaloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 语音播报类
 */
public class ReadAloud {

    //是否暂停播报
    private boolean isPaused = false;
    //是否已销毁
    private boolean isDestoryed = false;
    //声音播报模式
    private int voiceChannel = 0;

    /**
     * The job now speaking or playing, or null when idle; startReadNextJob starts a job only while
     * this is null, so at most one job is active at a time.
     */
    private volatile ReadAloudObj currentReadingJob = null;

    //播放音频的播放器
    private MediaPlayer mediaPlayer = null;
    //调用系统朗读的朗读器
    private TextToSpeech textToSpeech = null;

    //等待播报的音频文字列表
    private ArrayList<ReadAloudObj> readAloudObjList = new ArrayList<ReadAloudObj>();

    private OnReadAloundListener onReadAloundListener = null;

    /**
     * Created with the object, so it posts to the Looper of the constructing thread; the listener
     * callbacks run there, and that thread must have a Looper.
     */
    private Handler handler = new Handler();

    //初始化
    public synchronized void init(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("ReadAloudConfig", Activity.MODE_PRIVATE);
        // A stored value of 1 makes file playback use the voice-call stream; any other value, or
        // none stored, uses the music stream.
        voiceChannel = sp.getInt("AUDIO_TYPE", 0);

        //初始化播放器
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(onCompletionListener);

        //初始化语音sdk
        try {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // 如果装载TTS引擎成功
                    if (status == TextToSpeech.SUCCESS) {
                        // 设置使用中文语音朗读
                        textToSpeech.setLanguage(Locale.CHINESE);
                        textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    }
                }
            }, "com.iflytek.vflynote");//这里设置首选的语音引擎,如果不设置会使用系统默认的语音引擎.
        } catch (Exception e) {//如果出现异常,全部改成使用系统默认的语音引擎来朗读
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // 如果装载TTS引擎成功
                    if (status == TextToSpeech.SUCCESS) {
                        // 设置使用中文语音朗读
                        textToSpeech.setLanguage(Locale.CHINESE);
                        textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    }
                }
            });
        }
    }

    //初始化
    public ReadAloud() {

    }

    public ReadAloud(OnReadAloundListener onReadAloundListener) {
        this.onReadAloundListener = onReadAloundListener;
    }

    /**
     * Both methods run on the handler's thread; onFinishRead also fires for jobs that were
     * stopped, removed while current, paused, or whose file could not be played.
     */
    public interface OnReadAloundListener {
        void onStartRead(ReadAloudObj readAloudObj);

        void onFinishRead(ReadAloudObj readAloudObj);
    }

    //销毁
    public synchronized void destory() {
        // The current job is dropped without feedbackFinish, so an interrupted job gets no finish
        // callback; isDestoryed then blocks every later start and makes late engine or player
        // callbacks return early.
        this.currentReadingJob = null;
        this.isDestoryed = true;

        mediaPlayer.stop();
        mediaPlayer.release();

        textToSpeech.shutdown();
    }

    //文字转语音
    public synchronized void readToLast(ReadAloudObj speakMsgObj) {
        this.readAloudObjList.add(speakMsgObj);
        startReadNextJob();
    }

    //文字转语音 插队
    public synchronized void readToFirst(ReadAloudObj speakMsgObj) {
        this.readAloudObjList.add(0, speakMsgObj);
        startReadNextJob();
    }

    //文字转语音 停掉之前的重新开始
    public synchronized void readAndClear(ReadAloudObj speakMsgObj) {
        // stopRead reports the current job finished and frees the slot, so once the queue is
        // emptied the new job starts at once.
        stopAndclear();
        readToLast(speakMsgObj);
    }

    //清空列表并停止当前正在进行的工作
    public synchronized void stopAndclear() {
        stopRead();
        this.readAloudObjList.clear();
    }

    /**
     * 从等待队列和当前工作中移除指定工作
     * @param readNext 是否立即朗读下一条
     */
    public synchronized void stopAndRemove(Object tag, boolean readNext) {
        // A null tag matches nothing and also skips the readNext step.
        if (tag == null) {
            return;
        }
        // If the current job carries the tag, only it is stopped, and waiting jobs with the same
        // tag stay queued.
        if (this.currentReadingJob != null && tag.equals(this.currentReadingJob.getTag())) {
            //要移除正在播放的
            stopRead();
        } else {
            //要移除等待的
            for (ReadAloudObj readAloudObj : this.readAloudObjList) {
                if (tag.equals(readAloudObj.getTag())) {
                    // Only the first waiting match is removed; the break is required because
                    // changing the list inside a for-each would make the next iteration throw
                    // ConcurrentModificationException.
                    this.readAloudObjList.remove(readAloudObj);
                    break;
                }
            }
        }
        // With readNext false after the current job was stopped, nothing plays until a later
        // readToLast, readToFirst, readAndClear or resume starts the next job.
        if (readNext) {
            this.startReadNextJob();
        }
    }

    //暂停工作
    public synchronized void pause() {
        this.isPaused = true;
        // The interrupted job is reported finished and discarded; resume goes on with the next
        // queued job rather than replaying it.
        stopRead();
    }

    //继续工作
    public synchronized void resume() {
        this.isPaused = false;

        startReadNextJob();
    }

    //开始播报下一条语音
    private synchronized void startReadNextJob() {
        if (this.readAloudObjList.size() == 0) {
            return;
        }
        if (this.currentReadingJob != null) {
            return;
        }

        //暂停状态不能读
        if (this.isPaused) {
            return;
        }

        //已销毁不能读
        if (this.isDestoryed) {
            return;
        }

        this.currentReadingJob = this.readAloudObjList.remove(0);

        // Reported for file-only jobs as well, before a file that can't be read reports its finish.
        feedbackStart(this.currentReadingJob);

        HashMap<String, String> params = new HashMap<String, String>();

        // Text alone is spoken; text with a file is spoken first, and readFinish then plays the
        // file; a job with no text plays its file directly, and an empty path ends it at once. The
        // job id is passed as the utterance id so readFinish can match the engine's callback to
        // this job.
        if (this.currentReadingJob.getReadText() != null && this.currentReadingJob.getPlayVoiceFilePath() == null) {
            //需要机器朗读
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.currentReadingJob.getId());
            if (textToSpeech.speak(this.currentReadingJob.getReadText(), TextToSpeech.QUEUE_ADD, params) == TextToSpeech.ERROR) {
                // A refused speak, as before the engine has loaded or when it failed to, gets no
                // progress callback, so it is handled as the engine's error.
                utteranceProgressListener.onError(this.currentReadingJob.getId());
            }
        } else if (this.currentReadingJob.getReadText() != null && this.currentReadingJob.getPlayVoiceFilePath() != null) {
            //需要需要机器朗读
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.currentReadingJob.getId());
            if (textToSpeech.speak(this.currentReadingJob.getReadText(), TextToSpeech.QUEUE_ADD, params) == TextToSpeech.ERROR) {
                utteranceProgressListener.onError(this.currentReadingJob.getId());
            }
        } else if (this.currentReadingJob.getReadText() == null) {
            //直接播放音频文件
            startPlayVoiceFile(this.currentReadingJob);
        }
    }

    //停止语音的播放
    private synchronized void stopRead() {
        // Both outputs are stopped because either may be active for the job; the next job is not
        // started here, which is left to the caller. A late callback for the stopped utterance
        // then finds no current job or another id and is ignored.
        if (this.currentReadingJob != null) {
            mediaPlayer.stop();
            textToSpeech.stop();
            feedbackFinish(this.currentReadingJob);

            this.currentReadingJob = null;
        }
    }

    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {
        }

        @Override
        public void onDone(String s) {
            readFinish(s);
        }

        @Override
        public void onError(String s) {
            readFinish(s);
        }

        // Returns early when destroyed, paused or idle, or when the id belongs to an earlier,
        // stopped utterance. Example: a job with text and a file path gets onDone with its own id,
        // so startPlayVoiceFile plays the file, and the player's completion listener then finishes
        // the job.
        private void readFinish(String s) {
            synchronized (ReadAloud.this) {
                //已经销毁就不管了
                if (ReadAloud.this.isDestoryed) {
                    return;
                }
                //暂停状态就不管了
                if (ReadAloud.this.isPaused) {
                    return;
                }

                //无正在工作
                if (ReadAloud.this.currentReadingJob == null) {
                    return;
                }

                //判断完成的与正在读的是否是同样的
                if (!ReadAloud.this.currentReadingJob.getId().equals(s)) {
                    return;
                }

                //判断是否有需要播放的声音文件
                if (TextUtils.isEmpty(ReadAloud.this.currentReadingJob.getPlayVoiceFilePath())) {
                    //读完了 但是没有播放声音
                    //通知接口已播完
                    feedbackFinish(ReadAloud.this.currentReadingJob);

                    ReadAloud.this.currentReadingJob = null;

                    //开始下一条
                    ReadAloud.this.startReadNextJob();
                } else {
                    //读完了 但是有播放声音文件需要再播放
                    //不是自动转语音的
                    //开始播放声音文件
                    ReadAloud.this.startPlayVoiceFile(ReadAloud.this.currentReadingJob);
                }
            }

        }
    };

    /**
     * Posting runs the listener outside this lock; the job is captured as a final parameter
     * because currentReadingJob is usually cleared before the Runnable runs.
     */
    private void feedbackStart(final ReadAloudObj readAloudObj) {
        if (onReadAloundListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReadAloundListener.onStartRead(readAloudObj);
                }
            });
        }
    }

    /**
     * startReadNextJob posts the start of a job before anything can post its finish, and the
     * handler runs posts in order, so on that thread a job's start always runs before its finish.
     */
    private void feedbackFinish(final ReadAloudObj readAloudObj) {
        if (onReadAloundListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReadAloundListener.onFinishRead(readAloudObj);
                }
            });
        }
    }

    //开始播放声音文件
    private synchronized void startPlayVoiceFile(ReadAloudObj readAloudObj) {
        if (TextUtils.isEmpty(readAloudObj.getPlayVoiceFilePath())) {
            //没有文件就当读完了
            feedbackFinish(readAloudObj);
            this.currentReadingJob = null;
            startReadNextJob();
            return;
        }
        try {
            // reset returns the reused player to its idle state, so a new data source can be set
            // whatever state the previous job left it in.
            mediaPlayer.reset();
            if (this.voiceChannel == 1) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setDataSource(readAloudObj.getPlayVoiceFilePath());
            mediaPlayer.prepare();

            mediaPlayer.start();
        } catch (Exception e) {//读不出来就当读完了
            feedbackFinish(readAloudObj);
            this.currentReadingJob = null;

            //开始下一条
            startReadNextJob();
        }
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Returns early when destroyed or paused; otherwise the slot is cleared even if
            // already null, and the next job starts.
            synchronized (ReadAloud.this) {
                if (ReadAloud.this.isDestoryed) {
                    return;
                }

                if (ReadAloud.this.isPaused) {
                    return;
                }

                if (ReadAloud.this.currentReadingJob != null) {
                    //通知接口已播完
                    feedbackFinish(ReadAloud.this.currentReadingJob);
                }

                ReadAloud.this.currentReadingJob = null;

                //开始下一条
                ReadAloud.this.startReadNextJob();
            }
        }
    };
}
