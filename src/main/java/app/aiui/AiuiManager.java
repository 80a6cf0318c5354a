/*
 * Wraps one AIUI agent for the whole app: it loads a JSON config from assets, creates the agent,
 * forwards microphone audio to it, and turns its events into callbacks and Android broadcasts.
 * Agent events enter through mAIUIListener into handleEvent, which records state and connection
 * flags and routes result events by their "sub" param to the dictation, NLP or TTS handlers. TTS
 * audio chunks are appended to ttsQueue and drained by a background thread that is started on the
 * first server connection and writes to the shared AudioTrack. setContext must come before init
 * and before any event arrives, and a non-zero buffer size must be set before either playback path
 * writes audio.
 */
package app.aiui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;
import com.iflytek.aiui.AIUISetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton, so every caller shares the same agent, flags, audio track and TTS queue.
 */
public class AiuiManager {
    private static String TAG = "AiuiUtil";
    private static final AiuiManager mInstance = new AiuiManager();
    private AiuiManager(){

    }

    public static AiuiManager getInstance(){
        return mInstance;
    }


    /**
     * Receives every raw agent event before handleEvent processes it, including event types that
     * handleEvent ignores.
     */
    public interface EventCallback{

        void onEvent(AIUIEvent event);
    }
    /**
     * onIatResult gets the joined dictation words, onNlpResult the raw NLP event, and onTtsStatus
     * the dts value of each TTS chunk as a string.
     */
    public interface ResultCallback{

        void onIatResult(String result);

        void onNlpResult(AIUIEvent event);

        void onTtsStatus(String ttsStatus);
    }

    /**
     * Null until initAgent creates it, and null again after destroy.
     */
    private AIUIAgent mAIUIAgent = null;
    // 1 = idle, 2 = ready, 3 = working
    private int mCurrentState = 1;
    /**
     * Volatile because the playback thread reads it; set true by event 13 and false by event 14,
     * initAgent and destroy.
     */
    private volatile boolean connected=false;
    /**
     * Selects the wake-word config file when config is loaded, and makes sendAudioData forward
     * audio whenever connected.
     */
    private boolean isInitVTN =false;
    /**
     * Set by wakeUp; cleared by NLP results, unrecognised results and errors. Outside wake-word
     * mode, audio is forwarded only while it is true.
     */
    private boolean isNeedStart =false;
    private Context  mContext;
    private String mUuid;


    private AIUIListener mAIUIListener = new AIUIListener() {

        @Override
        public void onEvent(AIUIEvent event) {
            handleEvent(event);
        }

    };

    /**
     * Passes the event to mEventCallback first, then acts on its type. Types with no case here
     * reach only that callback.
     */
    private void handleEvent(AIUIEvent event) {
        notifyEventCallback(event);
        switch (event.eventType) {
            // result
            case 1: {
                Log.i(TAG, "on event eventType: "+event.eventType);

                Log.i(TAG, "on event info: "+event.info);


                try {
                    // Expects info to hold data[0] with a params object and a content[0] object. A
                    // missing key throws, and the catch below drops the event after printing the
                    // stack trace.
                    JSONObject bizParamJson = new JSONObject(event.info);
                    JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
                    JSONObject params = data.getJSONObject("params");
                    JSONObject content = data.getJSONArray("content").getJSONObject(0);
                    Log.i(TAG, "on event content: "+content.toString());


                    // Only content that carries a cnt_id is dispatched; the handlers use it as the
                    // key for the payload in event.data.
                    if (content.has("cnt_id")) {
                        String sub = params.optString("sub");


                        if("iat".equals(sub)) {

                            handleIatResult(event);
                        } else if ("nlp".equals(sub)) {

                            handleNlpResult(event);
                            // Runs after handleNlpResult, so an exception thrown there skips this
                            // reset.
                            isNeedStart = false;

                        } else if ("tts".equals(sub)){

                            handleTtsResult(event);

                        } else {

                            Log.i(TAG, "收到其他结果");
                            isNeedStart = false;
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                break;
            }

            // error
            case 2: {
                isNeedStart = false;
                Log.e(TAG, "语音事件错误"+ "on event : " + event.arg1 + "\n" + event.info);
                break;
            }

            // voice activity detection
            case 6: {
                if (0 == event.arg1) {
                    Log.i(TAG, "找到vad_bos");
                } else if (2 == event.arg1) {
                    Log.i(TAG, "找到vad_eos");
                }
                break;
            }

            // recording started
            case 11: {
                Log.i(TAG, "on event: "+ event.eventType);
                Log.i(TAG, "开始录音");
                break;
            }

            // recording stopped
            case 12: {
                Log.i(TAG, "on event: "+ event.eventType);
                Log.i(TAG, "停止录音");
                break;
            }

            // state change
            case 3: {
                // startVoiceNlp reads this value to avoid restarting while the state is 3.
                mCurrentState = event.arg1;

                if (1 == mCurrentState) {
                    Log.i(TAG, "STATE_IDLE");

                } else if (2 == mCurrentState) {
                    Log.i(TAG, "STATE_READY");
                    // Needs mContext; a state event that arrives before setContext throws here.
                    Intent intent =new Intent();
                    intent.setAction("com.paiyin.aiuilib.event.state.ready");
                    mContext.sendBroadcast(intent);
                } else if (3 == mCurrentState) {


                    Log.i(TAG, "STATE_WORKING");
                    Intent intent =new Intent();
                    intent.setAction("com.paiyin.aiuilib.event.state.working");
                    mContext.sendBroadcast(intent);
                } else {
                    Log.i(TAG, "未知状态");
                }

                break;
            }

            // connected to server
            case 13: {
                Log.i(TAG, "已连接服务器");
                connected=true;
                // Called on every connect, but playThreadStarted keeps it to a single thread
                // across reconnects.
                startPlayThread();
                Intent intent =new Intent();
                intent.putExtra("aiui_event", true);
                intent.setAction("com.paiyin.aiuilib.event.state.open_close");
                mContext.sendBroadcast(intent);
                Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiStateOpenOrClose)"+true);
                break;
            }

            // disconnected from server
            case 14: {
                Log.i(TAG, "与服务器断连");
                // The playback thread checks this flag, so queued TTS audio stays unplayed until
                // the next connect.
                connected=false;
                break;
            }

            // wakeup
            case 4: {
                Log.i(TAG, "on event: "+ event.eventType);
                Log.i(TAG, "EVENT_WAKEUP");
                Intent intent =new Intent();
                intent.setAction("com.paiyin.aiuilib.event.weakup");
                mContext.sendBroadcast(intent);
                break;
            }

            // playback state
            case 15:
                // arg1 values that are not listed fall through with no action.
                switch (event.arg1) {
                    case 1: {
                        Log.i(TAG, "开始播放");
                        break;
                    }
                    case 2: {
                        Log.i(TAG, "暂停播放");
                        break;
                    }
                    case 5: {
                        Log.i(TAG, "播放完成");
                        break;
                    }
                    case 3: {
                        Log.i(TAG, "恢复播放");
                        break;
                    }
                    case 4: {
                        int percent = event.data.getInt("percent");
                        Log.i(TAG, "缓冲进度为..., 播放进度为"+percent);
                        break;
                    }
                }
                break;
        }
    }

    //读取aiui配置文件
    private String config ;
    /**
     * Reads the whole asset in one read, sized by available(), and normalises it through
     * JSONObject. If the file cannot be opened it returns "", so callers load it again on their
     * next call. If the JSON does not parse it returns the raw text, and the later parses in
     * initAgent and initAudioTrack fail in turn.
     */
    private String loadConfig() {
        String authResult = "";
        AssetManager am = mContext.getResources().getAssets();
        try {
            String cfgFileName = "cfg/aiui_phone.cfg";
            if (isInitVTN){
                cfgFileName = "cfg/aiui_phone_vtn.cfg";
            }
            Log.i(TAG, "语音唤醒文件设置:"+cfgFileName);
            InputStream is = am.open(cfgFileName);
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            is.close();
            authResult = new String(buffer);

            JSONObject jsonObject = new JSONObject(authResult);
            authResult = jsonObject.toString();
            if(isInitVTN)
            {
                // In wake-word mode the ivw asset folder is copied to external storage; a failed
                // copy is only logged and the config is still returned.
                if(AssetUtil.copyAssetDir(mContext,"ivw", "/sdcard/paiyin/ivw"))
                {
                    Log.i(TAG, "/sdcard/paiyin/ivw"+"目录拷贝成功");
                }
                else{
                    Log.i(TAG, "/sdcard/paiyin/ivw"+"目录拷贝失败");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return authResult;
    }

    /**
     * Filled from login.appid in the config; initAgent refuses to create the agent while it is
     * empty.
     */
    private String appId;
    /**
     * Kept as text from iat.sample_rate and parsed with Integer.parseInt by both AudioTrack
     * builders, so a non-numeric value throws from them.
     */
    private String sampleRate;


    /**
     * sendAudioData sees the new value at once. The config file choice changes only when config is
     * loaded, which happens only while config is null or empty.
     */
    public void setIsInitVTN(boolean isInitVTN){
        Log.i(TAG, "语音唤醒设置,重启引擎有效"+isInitVTN);
        this.isInitVTN = isInitVTN;
    }

    /**
     * Clears connected, loads config if none is cached, then reads appid and sample rate. If the
     * appid key is missing, the JSONException leaves appId at its previous value, which is null on
     * the first call. An existing agent is kept as it is, so a new uuid or config reaches the SDK
     * only after destroy.
     */
    private void initAgent(String uuid) {
        Log.e(TAG, "initAIUI:"+uuid+" with voiceWakeupEnable="+isInitVTN);
        this.connected=false;
        if(null == config || config.equals("")) {
            config = loadConfig();
        }

        try {
            JSONObject jsonObject = new JSONObject(config);
            appId = jsonObject.getJSONObject("login").getString("appid");
            sampleRate = jsonObject.getJSONObject("iat").getString("sample_rate");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(appId))
        {
            Log.e(TAG, "aiui cfg中login对象的appid值不存在");
            return;
        }


        if(null == mAIUIAgent) {
            Log.i(TAG, "create aiui agent");

            // The uuid is registered as the "sn" system info before the agent is created, and only
            // on that path.
            AIUISetting.setSystemInfo("sn", uuid);
            mAIUIAgent = AIUIAgent.createAgent(mContext, config, mAIUIListener);

        } else {
            Log.e(TAG, "agent is not null"); 
        }
        if (null == mAIUIAgent) {
            Log.i(TAG, "创建 AIUI Agent 失败！");
        }
    }


//事件回调对象
    private EventCallback mEventCallback;
    private void notifyEventCallback(AIUIEvent event){
        if(null!=mEventCallback){
            mEventCallback.onEvent(event);
        }
    }

    /**
     * Decodes the payload bytes stored in event.data under cnt_id as UTF-8 JSON and joins every
     * non-empty text.ws[i].cw[j].w in order. For example, ws
     * [{cw:[{w:"a"}]},{cw:[{w:""},{w:"b"}]}] gives "ab". Any parse failure is caught, so neither
     * the callback nor the broadcast happens.
     */
    private void handleIatResult(AIUIEvent event){
        Log.i(TAG, "onResult_IAT 收到听写结果");

        try {
            JSONObject bizParamJson = new JSONObject(event.info);
            JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
            data.getJSONObject("params");
            JSONObject content = data.getJSONArray("content").getJSONObject(0);
            String cnt_id = content.getString("cnt_id");
            JSONObject cntJson = new JSONObject(new String(event.data.getByteArray(cnt_id), "utf-8"));

            JSONObject text = cntJson.getJSONObject("text");


            String results = "";
            JSONArray words = text.getJSONArray("ws");


            for (int i = 0; i < words.length(); i++) {

                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    String word = obj.getString("w");
                    if (TextUtils.isEmpty(word) ) {
                        continue;
                    }
                    results += word;
                }
            }
            Log.i(TAG, "收到听写结果:"+results);
            if (null != mResultCallback) {
                mResultCallback.onIatResult(results);
            }

            Intent intent =new Intent();
            intent.putExtra("aiui_event", results);
            intent.setAction("com.paiyin.aiuilib.event.iat");
            mContext.sendBroadcast(intent);
            Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiIAT)"+results);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Gives the raw event to the callback, then broadcasts the string that CommandParser builds
     * from it. There is no catch here: failures propagate to handleEvent's catch.
     */
    private void handleNlpResult(AIUIEvent event){
        Log.i(TAG, "onResult_NLP");
        Log.i(TAG, "event.info:"+event.info);
        Log.i(TAG, "event.arg1:"+event.arg1);
        Log.i(TAG, "event.arg2:"+event.arg2);
        Log.i(TAG, "event.data:"+event.data);


        if (null != mResultCallback) {
            mResultCallback.onNlpResult(event);
        }

        String result = CommandParser.getInstance().parseEventJson(event);

        Intent intent =new Intent();
        intent.putExtra("aiui_event", result);
        intent.setAction("com.paiyin.aiuilib.event.nlp");
        mContext.sendBroadcast(intent);
        Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiNLP)"+result);
    }

    /**
     * Queues the chunk's audio bytes for playTtsBuffer and makes sure the track is playing. Then
     * it maps dts 0 to sendTtsStart and dts 2 or 3 to sendTtsEnd; other dts values send no
     * broadcast but still reach onTtsStatus.
     */
    private void handleTtsResult(AIUIEvent event){
        Log.i(TAG, "收到TTS结果");

        try {
            JSONObject bizParamJson = new JSONObject(event.info);
            JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
            data.getJSONObject("params");
            JSONObject content = data.getJSONArray("content").getJSONObject(0);

            String cnt_id = content.getString("cnt_id");

            event.data.getString("sid");

            byte[] audio = event.data.getByteArray(cnt_id);

            // Appended at the tail; the playback thread consumes from the head, so chunks play in
            // arrival order.
            ttsQueue.add(audio);

            if(audioTrack!=null) {

                if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
                    audioTrack.play();
                }

            }
            else{
                Log.e(TAG, "语音播放对象尚未初始化");
            }


            int dts = content.getInt("dts");
            content.getInt("frame_id");
            event.data.getInt("percent");
            content.getString("cancel");

            if (0 == dts) {


                sendTtsStart();

            } else if (2 == dts || 3 == dts) {


                sendTtsEnd();

            }

            if(null!=mResultCallback){
                mResultCallback.onTtsStatus(String.valueOf(dts));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets isNeedStart first so that, outside wake-word mode, sendAudioData starts forwarding
     * audio. It dereferences mAIUIAgent, so init must have created the agent.
     */
    public void wakeUp() {
        Log.i(TAG, "wakeUp");
        isNeedStart =true;


        // 7 = wakeup command
        AIUIMessage startMsg = new AIUIMessage(7, 0, 0, "", null);
        mAIUIAgent.sendMessage(startMsg);
    }


//语音开始回调
    private boolean ttsStarted = false;
    /**
     * ttsStarted makes start and end broadcasts alternate. For chunks with dts 0, 1, 0, 2, only
     * one "0" and then one "1" are broadcast.
     */
    public void sendTtsStart(){
        if(ttsStarted){
            return;
        }
        ttsStarted = true;
        Intent intent =new Intent();
        intent.putExtra("aiui_event", "0");
        intent.setAction("com.paiyin.aiuilib.event.tts");
        mContext.sendBroadcast(intent);
        Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiNLP)"+0);

    }

    /**
     * Releases the agent and clears connected, so the playback thread idles without writing. It
     * broadcasts the closed state with false even when no agent existed.
     */
    public void destroy(){
        this.connected=false;
        if (null != mAIUIAgent) {
            Log.i(TAG, "destroy aiui agent");
            mAIUIAgent.destroy();
            mAIUIAgent = null;
            Log.i(TAG, "AIUIAgent已销毁");
        } else {
            Log.i(TAG, "AIUIAgent为空");
        }

        Intent intent =new Intent();
        intent.putExtra("aiui_event", false);
        intent.setAction("com.paiyin.aiuilib.event.state.open_close");
        mContext.sendBroadcast(intent);
        Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiStateOpenOrClose)"+false);

    }

//语音结束回调
    public void sendTtsEnd(){

        if(!ttsStarted){
            return;
        }

        ttsStarted = false;

        Intent intent =new Intent();
        intent.putExtra("aiui_event", "1");
        intent.setAction("com.paiyin.aiuilib.event.tts");
        mContext.sendBroadcast(intent);
        Log.e(TAG, "intent.setAction(AiuiBroadcastAction.receiverAiuiNLP)"+1);

    }


//设置上下文
    public void setContext(Context context){
        this.mContext = context;
    }

    /**
     * Shared by handleTtsResult, playAudio and the playback thread; volatile so the thread sees a
     * rebuilt track.
     */
    public volatile AudioTrack audioTrack = null;
    /**
     * The largest amount written per AudioTrack.write call. 0 means unset: initAudioTrack and
     * playAudio return early, and the playback thread skips its work.
     */
    private volatile int bufferSize = 0;

    public void preloadSound(Context context,int audioId){

    }

    /**
     * Returns without change for size 0, or when a track already exists with the same size.
     * Otherwise it stores the size, reads iat.sample_rate, releases any old track and builds a
     * mono 16-bit streaming track on audioSessionId. bufferSize is stored before the sample-rate
     * check, so that early return leaves the new size with the old track.
     */
    public void initAudioTrack(int buffsize){
        if(buffsize == 0) {
            Log.e(TAG, "请设置录音数据 buffsize");
            return ;
        }

        if(audioTrack!=null&&buffsize == bufferSize){
            return ;
        }

        bufferSize= buffsize;


        if(null == config || config.equals("")) {
            config = loadConfig();
        }

        try {
            JSONObject jsonObject = new JSONObject(config);
            sampleRate = jsonObject.getJSONObject("iat").getString("sample_rate");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(sampleRate)) {
            Log.e(TAG, "assets/cfg/aiui_phone.cfg  iat对象sample_rate值不存在");
            return;
        }
        int sampleRateValue = Integer.parseInt(sampleRate);
        Log.e(TAG, "播放采样率"+sampleRateValue);
        if(audioTrack!=null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateValue,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM, audioSessionId);
    }

    /**
     * By default the track gets a newly generated audio session.
     */
    private int audioSessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;

    /**
     * Makes the speech track on the recorder's session, sized for 16 kHz mono 16-bit PCM like the recorded audio.
     */
    public void setAudioSessionId(int audioSessionId){
        this.audioSessionId = audioSessionId;
        initAudioTrack(AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }





    /**
     * The uuid is kept in mUuid and passed to initAgent as the device serial.
     */
    public void init(String uuid){
        this.mUuid = uuid;
        initAgent(uuid);
    }

    /**
     * Audio is sent only when connected and an agent exists; otherwise it is dropped. The write
     * message always declares 16000 Hz, whatever the config says.
     */
    public void sendAudioData(byte[] audiodata) {
        if(isInitVTN) {
            if(connected)
            {
                if(null != mAIUIAgent) {
                    // 2 = write command
                    AIUIMessage writeMsg = new AIUIMessage(2, 0, 0, "sample_rate=16000,data_type=audio", audiodata);
                    mAIUIAgent.sendMessage(writeMsg);
                } else {
                    Log.e(TAG, "mAIUIAgent is null");
                }
            }

        }

        else if(isNeedStart) {
            if (!connected)
            {


                return ;
            }
            if (null != mAIUIAgent) {
                Log.i(TAG, "inputBytes 2");
                AIUIMessage writeMsg = new AIUIMessage(2, 0, 0, "sample_rate=16000,data_type=audio", audiodata);
                mAIUIAgent.sendMessage(writeMsg);
            } else {
                Log.e(TAG, "mAIUIAgent is null");
            }
        }
    }

    /**
     * Plays PCM on the caller's thread, separate from the TTS queue. If no track exists it builds
     * one without the session id. Data is written in bufferSize slices: 5000 bytes with bufferSize
     * 2048 are written as 2048, 2048, 904. A write returning 0 or less ends the call and drops the
     * rest.
     */
    public void playAudio(byte[] audiodata) {
        if(bufferSize == 0)
        {
            Log.e(TAG, "请设置录音数据 buffsize");
            return;
        }
        if(audioTrack == null)
        {

            if(null == config || config.equals("")) {
                config = loadConfig();
            }

            try {
                JSONObject jsonObject = new JSONObject(config);
                sampleRate = jsonObject.getJSONObject("iat").getString("sample_rate");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(TextUtils.isEmpty(sampleRate))
            {
                Log.e(TAG, "assets/cfg/aiui_phone.cfg  iat对象sample_rate值不存在");
                return;
            }
            int sampleRateValue = Integer.parseInt(sampleRate);
            Log.e(TAG, "播放采样率"+sampleRateValue);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateValue,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }

        if(audioTrack!=null) {

            if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
                audioTrack.play();

            }

            int remaining = audiodata.length;
            int writeSize = bufferSize;
            int index = 0;
            while (remaining > 0) {
                writeSize = (remaining < bufferSize ? remaining : bufferSize);

                int writtenSize = audioTrack.write(audiodata, index, writeSize);
                if(writtenSize<=0){
                    Log.e(TAG, "写入失败");
                    return;
                }
                remaining -= writtenSize;
                index += writtenSize;


            }

        }


    }

    /**
     * Guards startPlayThread so only one playback thread is created.
     */
    public boolean playThreadStarted = false;
    public void startPlayThread(){
        if(!playThreadStarted) {
            Log.i(TAG, "启动语音播报线程");
            playThreadStarted = true;
            Thread audioThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    playTtsBuffer();
                }
            });
            // The thread runs playTtsBuffer's endless loop and is never stopped.
            audioThread.start();
        }
    }


    /**
     * Bytes of the head chunk not yet written. The unset sentinel means no chunk is in progress.
     */
    public int remainingBytes = -10000;
    public int writeSize = 0;
    public final int unset = -10000;

    /**
     * Spins forever, working only while connected, with a buffer size, a track and a non-empty
     * queue. It writes the head chunk in slices from offset length − remaining; a 3000-byte chunk
     * with bufferSize 1280 is written at offsets 0, 1280 and 2560 (sizes 1280, 1280, 440). The
     * chunk is removed on the next pass and remaining is reset to unset.
     */
    public void playTtsBuffer(){
        Log.i(TAG, "runPlayAudioBuff");
        while (true) {
            if(connected&&bufferSize!=0&&audioTrack!=null&&ttsQueue.size()!=0){

                // Checked before reading the head so a finished chunk is removed first. A
                // zero-length chunk gets here too: its write of 0 bytes logs a failure and leaves
                // remaining at 0.
                if (remainingBytes <= 0&&remainingBytes!= unset)
                {
                    remainingBytes = unset;
                    if(ttsQueue.size()>0) {
                        ttsQueue.remove(0);
                    }
                    Log.e(TAG, "TTS播放结束 " + ttsQueue.size());
                    continue;
                }
                byte[] audiodata = ttsQueue.get(0);

                if (remainingBytes == unset) {
                    Log.e(TAG, "TTS播放开始");
                    remainingBytes = audiodata.length;
                }
                writeSize = (remainingBytes < bufferSize ? remainingBytes : bufferSize);


                int writtenSize = audioTrack.write(audiodata, audiodata.length - remainingBytes, writeSize);

                if (writtenSize > 0) {
                    remainingBytes -= writtenSize ;

                } else {
                    Log.e(TAG, "写入失败"+writtenSize);
                }

            }
        }
    }

    /**
     * Synchronized because handleTtsResult appends while the playback thread reads and removes.
     */
    private List<byte[]> ttsQueue = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Sends the UTF-8 text to the agent as a TTS request with the vixy voice. Unlike speak, it
     * dereferences mAIUIAgent without a null check.
     */
    public void ttsSynthesize(String text){

        byte[] ttsData = new byte[0];
        try {
            ttsData = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer params = new StringBuffer();
        params.append("vcn=vixy")
                .append(",speed=50")
                .append(",pitch=50")
                .append(",volume=50");

        // 27 = text-to-speech command
        AIUIMessage startMsg = new AIUIMessage(27, 1, 0, params.toString(), ttsData);
        mAIUIAgent.sendMessage(startMsg);

    }

    /**
     * Replaces any earlier callback; passing null stops event callbacks.
     */
    public void setEventCallback(EventCallback callbackListener){

        if(null!=mEventCallback)
            mEventCallback=null;
        mEventCallback = callbackListener;
    }

    private ResultCallback mResultCallback;
    /**
     * Replaces any earlier callback; passing null stops result callbacks.
     */
    public void setResultCallback(ResultCallback callbackMessage){

        if(null!=mResultCallback)
            mResultCallback=null;
        mResultCallback = callbackMessage;
    }



    public void setBufferSize(int buffsize)
    {
        initAudioTrack(buffsize);
    }

    /**
     * Sends the same wakeup message as wakeUp, but only outside state 3. It leaves isNeedStart
     * alone, so outside wake-word mode sendAudioData still drops audio.
     */
    public void startVoiceNlp() {
        Log.i(TAG, "start voice nlp");

        if (3 != this.mCurrentState) {

            AIUIMessage startMsg = new AIUIMessage(7, 0, 0, "", null);
            mAIUIAgent.sendMessage(startMsg);
        }
    }

    /**
     * Same request as ttsSynthesize but with the xiaoyan voice, and it does nothing while the
     * agent is null.
     */
    public void speak(String text) {
        Log.i(TAG, "voiceSpeak"+text);
        byte[] ttsData = text.getBytes(StandardCharsets.UTF_8);

        StringBuffer params = new StringBuffer();
        params.append("vcn=xiaoyan")
                .append(",speed=50")
                .append(",pitch=50")
                .append(",volume=50");

        AIUIMessage startMsg = new AIUIMessage(27, 1, 0, params.toString(), ttsData);
        if(null!=mAIUIAgent) {
            mAIUIAgent.sendMessage(startMsg);
        }
    }
}
