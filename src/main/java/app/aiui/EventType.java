/*
 * Collects string constants that label event kinds: the AIUI SDK event itself, initialisation,
 * wake-up, ready and working states, speech recognition, semantic results, speech output and
 * switching the engine on or off. They are plain identifiers with no behaviour attached.
 */
package app.aiui;

public class EventType {
	public static final String EVENT_AIUI = "aiui_event";
	/**
	 * 初始化
	 */
	public static final String EVENT_INIT = "com.paiyin.aiuilib.event.init";
	/**
	 * 唤醒
	 */
	public static final String EVENT_WEAKUP = "com.paiyin.aiuilib.event.weakup";

	/**
	 * 就绪
	 */
	public static final String EVENT_STATE_READY = "com.paiyin.aiuilib.event.state.ready";
	/**
	 * 工作中
	 */
	public static final String EVENT_STATE_WORKING = "com.paiyin.aiuilib.event.state.working";
	/**
	 * 语音
	 */
	public static final String EVENT_IAT = "com.paiyin.aiuilib.event.iat";
	/**
	 * 语义
	 */
	public static final String EVENT_NLP = "com.paiyin.aiuilib.event.nlp";
	/**
	 * 说话
	 */
	public static final String EVENT_TTS = "com.paiyin.aiuilib.event.tts";
	/**
	 * AIUI开关
	 */
	public static final String EVENT_STATE_OPEN_CLOSE = "com.paiyin.aiuilib.event.state.open_close";
}
