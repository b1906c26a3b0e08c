/* Stand-in for the iFlytek speech SDK class of this name (not available here); see README. */
package com.iflytek.cloud;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

/** Speaks through the device's android.speech.tts.TextToSpeech engine. */
public class SpeechSynthesizer {

	private final TextToSpeech tts;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private Integer initCode;
	private String pendingText;
	private SynthesizerListener listener;

	private SpeechSynthesizer(Context context, final InitListener initListener) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				initCode = status == TextToSpeech.SUCCESS ? 0 : status;
				if (initListener != null) {
					initListener.onInit(initCode);
				}
				if (pendingText != null) {
					speak();
				}
			}
		});
		// Only onSpeakBegin and onCompleted are ever called here; the SDK also reports buffer and
		// speaking progress through onBufferProgress and onSpeakProgress.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				listener.onSpeakBegin();
			}

			@Override
			public void onDone(String utteranceId) {
				listener.onCompleted(null);
			}

			@Override
			public void onError(String utteranceId) {
				listener.onCompleted(new SpeechError(TextToSpeech.ERROR));
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	/** SPEED, PITCH and VOLUME run 0..100 with 50 as normal; voice and engine are the device's own. */
	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	/** Speaks once the engine is ready; 0 when the text was accepted. */
	public int startSpeaking(String text, SynthesizerListener listener) {
		this.listener = listener;
		pendingText = text;
		if (initCode == null) {
			return 0;
		}
		return speak();
	}

	private int speak() {
		if (initCode != 0) {
			listener.onCompleted(new SpeechError(initCode));
			return initCode;
		}
		tts.setSpeechRate(level(SpeechConstant.SPEED) / 50f);
		tts.setPitch(level(SpeechConstant.PITCH) / 50f);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(level(SpeechConstant.VOLUME) / 100f));
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, pendingText);
		String text = pendingText;
		pendingText = null;
		return tts.speak(text, TextToSpeech.QUEUE_ADD, params);
	}

	private int level(String key) {
		String value = parameters.get(key);
		return value == null ? 50 : Integer.parseInt(value);
	}
}
