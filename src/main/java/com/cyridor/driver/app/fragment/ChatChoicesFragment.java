/*
 * Lets the user send a chat message to a recipient picked from a spinner in one of three ways:
 * tapping a filtered canned template, typing free text, or recording and uploading a voice clip of
 * up to 60 seconds. onCreate creates the MediaPlayer and MediaRecorder, and also a Visualizer on
 * the player's session when microphone permission is granted. onCreateView wires the widgets to
 * the ChatManager. The record, stop, listen and rewind buttons drive four synchronized start/stop
 * methods that share the recording and playing flags and the timestamps. Each change ends in
 * updateViews, which rebuilds visibility and starts or interrupts a background thread that
 * refreshes the level meter and timers. Every send path finishes the host activity.
 */
package com.cyridor.driver.app.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.messages2.ChatManager;
import app.messages2.ChatRecipient;
import app.messages2.MessageEvent;
import app.messages2.MessageListener;

import chat.ChatMessage;
import model.ChatTemplate;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.view.SoundLevel;
import com.cyridor.txconnect.connect.ui.fontmaterial.ButtonMaterial;

import adapters.ChatChoiceAdapter;

import model.ChatSettings;

import java.io.IOException;
import java.util.ArrayList;

public class ChatChoicesFragment  extends Fragment implements MessageListener {
	/**
	 * Reused for every preview: startPlayback resets it before loading the recording, and
	 * onDestroy releases it.
	 */
	private MediaPlayer player;
	/**
	 * Reused for every take via reset(), and released in onDestroy.
	 */
	private MediaRecorder recorder;
	/**
	 * Stays null when RECORD_AUDIO was not granted in onCreate, so every use is null-checked.
	 */
	private Visualizer  visualizer;
	/**
	 * Non-null only while voice mode is shown; updateViews creates it and interrupts it.
	 */
	private Thread levelThread;

	DriverApp app;
	ChatManager messageManager;

	Spinner           recipientSpinner;
	ListView          choicesList;
	EditText	      messageInput;
	View              sendCustomView;
	View              sendVoiceView;
	View              sendTextView;
	ButtonMaterial  recordButton;
	ButtonMaterial  stopButton;
	ButtonMaterial rewindButton;
	ButtonMaterial listenButton;
	ButtonMaterial sendVoiceButton;
	ButtonMaterial sendTextButton;
	ButtonMaterial toggleVoiceButton;
	ButtonMaterial toggleTextButton;
	SoundLevel soundLevel;
	TextView recordingDuration;
	TextView playingDuration;
	ChatChoiceAdapter choiceAdapter;
	ArrayAdapter<ChatRecipient> recipientAdapter;

	/**
	 * true shows the typed-text panel and false the voice panel; the screen starts in text mode.
	 */
	private boolean textMode = true;
	private boolean recording = false;
	private boolean playing = false;
	private long recordStartTime = 0;
	/**
	 * recordTime - recordStartTime is the clip length in ms. It advances on each tick while
	 * recording and is frozen by stopRecording, so playback reads it as the length of the saved
	 * clip.
	 */
	private long recordTime = 0;
	private long playStartTime = 0;
	/**
	 * Written by the Visualizer callback and read by the UI updater; it stays 0 when no Visualizer
	 * exists.
	 */
	private float playbackLevel = 0;

	// Polls the recorder / playback level and durations roughly 30 times per second
	private Runnable levelRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread each tick. A new instance is built every time the thread
			// starts, so first is true once per thread.
			final Runnable levelUpdate = new Runnable() {
				boolean first = true;
				@Override
				public void run() {
					if (recording && recorder != null) {
						recordTime = System.currentTimeMillis();

						// getMaxAmplitude returns a 16-bit peak, so dividing by 32767 maps it to
						// 0..1; for example, a peak of 16384 gives about 0.5.
						float level = (float) recorder.getMaxAmplitude() / 32767f;
						// The first tick after the thread starts clears the meter with
						// setLevels(0, 0) instead of showing that reading.
						if (first) {
							first = false;
							soundLevel.setLevels(0, 0);
						} else {
							soundLevel.setLevel(level);
						}


						long duration = (recordTime - recordStartTime);
						// Caps a take at 60 s. Once the elapsed time reaches 60000 ms, the label
						// is pinned to 60.0 and the recorder is stopped, which also freezes
						// recordTime.
						if (duration >= 60000L) {
							recordingDuration.setText(String.format("%.1f", 60.0f));
							stopRecording();
						} else {
							// Shown with one decimal; for example, 12345 ms elapsed displays 12.3.
							recordingDuration.setText(String.format("%.1f", ((float) (recordTime - recordStartTime) / 1000)));
						}
					}
					else
					if (playing && player != null) {
						soundLevel.setLevel(playbackLevel);

						long totalTime = recordTime - recordStartTime;
						// Elapsed playback is clamped to the clip length. For a 12000 ms clip,
						// 15000 ms after playStartTime this gives min(now, start + 12000) - start
						// = 12000, shown as 12.0.
						long count = Math.min(System.currentTimeMillis(), playStartTime + totalTime) - playStartTime;
						if (count >= 60000L) {
							playingDuration.setText(String.format("%.1f", 60.0f));
							stopPlayback();
						} else {
							playingDuration.setText(String.format("%.1f", ((float) count / 1000)));
						}
					} else {
						// With neither a take nor a preview active, the meter rests at zero.
						soundLevel.setLevel(0);
					}
				}
			};
			// The loop ends when the thread is interrupted during its sleep, or when posting
			// throws, for example when getActivity() returns null after the fragment is detached.
			while (true) {
				try {
					getActivity().runOnUiThread(levelUpdate);
				} catch (Exception ex) {
					break;
				}
				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		player = new MediaPlayer();
		recorder = new MediaRecorder();
		if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			visualizer = new Visualizer(player.getAudioSessionId());
			int samplingRate = Visualizer.getMaxCaptureRate();
			// Registers for waveform captures only (waveform true, FFT false) at the highest rate
			// the device allows.
			visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
					float level = 0;
					for (int k = 0; k < bytes.length; k++) {
						level += Math.abs((float) bytes[k]);
					}
					// Sums the byte magnitudes and scales them into 0..2. If every byte has
					// magnitude 128 the level is 2 * (1 - 1) = 0; if every byte is 0 it is 2.
					playbackLevel = 2f * (1f - level / (float) (bytes.length * 128));
				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {

				}
			}, samplingRate, true, false);
		}
	}

	/**
	 * Derives every widget's visibility and colour from textMode, recording, playing and the
	 * selected recipient, and is called after each state change. The voice toggle appears only
	 * when the selected recipient is a voice target, and rewind shows only while playing and not
	 * recording.
	 */
	public void updateViews() {
		sendTextView.setVisibility(textMode ? View.VISIBLE : View.GONE);
		sendVoiceView.setVisibility(textMode ? View.GONE : View.VISIBLE);
		toggleVoiceButton.setVisibility(isRecipientAvailable() ? View.VISIBLE : View.GONE);
		rewindButton.setVisibility((recording || (!playing))?View.GONE : View.VISIBLE);
		listenButton.setVisibility(playing?View.GONE : View.VISIBLE);
		recordButton.setVisibility(recording?View.GONE : View.VISIBLE);
		stopButton.setVisibility(recording?View.VISIBLE : View.GONE);
		playingDuration.setVisibility(playing?View.VISIBLE : View.GONE);

		soundLevel.setColor(Color.parseColor(recording ? "#ff8888" : "#88ffffff"));

		// The level thread lives exactly while voice mode is shown. Entering voice mode starts it;
		// returning to text mode interrupts it, so its sleep throws and the loop ends.
		if (levelThread == null && !textMode) {
			levelThread = new Thread(levelRunnable);
			levelThread.start();
		}
		else if (levelThread != null && textMode) {
			levelThread.interrupt();
			levelThread = null;
		}

		recordingDuration.setTextColor(Color.parseColor(recording ? "#ff0000" : "#ffffff"));
		// Repeats the 60-second cap so that a stopped take never reads more than 60.0.
		if (recordTime - recordStartTime >= 60000L) {
			recordingDuration.setText(String.format("%.1f", 60.0f));
		} else {
			recordingDuration.setText(String.format("%.1f", ((float) (recordTime - recordStartTime) / 1000)));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getFilesDirPath() {
		return getActivity().getFilesDir().getAbsolutePath();
	}

	/**
	 * Every take overwrites this one file in the app's private files directory, and the voice send
	 * uploads it by directory and name.
	 */
	private String getRecordingFileName() {
		return "tctemprec.aac";
	}

	private String getRecordingPath() {
		return getFilesDirPath() + "/" + getRecordingFileName();
	}

	/**
	 * Keeps only templates whose targets bitmask shares a bit with the session's targetMask and
	 * whose text is not blank. For example, targets 0b0101 is kept with mask 0b0100 and dropped
	 * with mask 0b0010. A null session leaves the list empty.
	 */
	private void refreshChoices() {
		ArrayList<ChatTemplate> templates = messageManager.getTemplates();
		ArrayList<ChatTemplate> newTemplates = new ArrayList<ChatTemplate>();
		ChatSettings chatSettings = app.getSessionManager().getSession();
		if (chatSettings != null) {
			for (ChatTemplate template : templates) {
				if ((template.targets & chatSettings.targetMask) == 0) {
					continue;
				}
				if (template.text.trim().length() > 0) {
					newTemplates.add(template);
				}
			}
		}
		choiceAdapter.setChoices(newTemplates);
	}

	/**
	 * Stops any recording first so the file is finished before it is read. The flag is set before
	 * the I/O so that stopPlayback, called on IOException or on completion, sees playing as true
	 * and clears it.
	 */
	private synchronized void startPlayback() {
		stopRecording();
		if (!playing) {
			playing = true;
			try {
				// reset returns a player left stopped by an earlier preview to the idle state, so
				// setDataSource is allowed again.
				player.reset();
				player.setDataSource(getRecordingPath());
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						stopPlayback();
					}
				});
				player.prepare();
				player.start();
				if (visualizer != null) {
					visualizer.setEnabled(true);
				}
				// Starting point for the playback timer in levelUpdate.
				playStartTime = System.currentTimeMillis();
				updateViews();
			}
			catch (IOException e) {
				stopPlayback();
			}
		}
	}

	/**
	 * Does nothing when not playing, so rewind, the completion listener, onPause and the voice
	 * send can all call it. It disables the Visualizer so no playback levels are produced after
	 * the stop.
	 */
	private synchronized void stopPlayback() {
		if (playing) {
			playing = false;
			if (visualizer != null) {
				visualizer.setEnabled(false);
			}
			player.stop();
			updateViews();
		}
	}

	/**
	 * Stops playback first because both use the same file. Configures a mono 16 kHz take, AAC in
	 * an MPEG-4 container, written to getRecordingPath. Any failure during setup goes to
	 * stopRecording, which clears the flag.
	 */
	public synchronized void startRecording() {
		stopPlayback();
		if (!recording) {
			recording = true;
			try {
				recorder.reset();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setAudioSamplingRate(16000);
				recorder.setAudioChannels(1);
				recorder.setOutputFile(getRecordingPath());
				recorder.prepare();
				recorder.start();

				recordStartTime = System.currentTimeMillis();
				// Set equal to recordStartTime so the displayed length starts at 0.0.
				recordTime = System.currentTimeMillis();
				updateViews();
			}
			catch (Exception e) {
				stopRecording();
			}
		}
	}

	/**
	 * Errors from recorder.stop are swallowed so the flag and timestamps are still updated.
	 * recordTime freezes here and becomes the clip length used by playback.
	 */
	private synchronized void stopRecording() {
		if (recording) {
			recording = false;
			try {
				recorder.stop();
			}
			catch (Exception e) {}
			recordTime = System.currentTimeMillis();
			updateViews();
		}
	}

	/**
	 * Sends the template's id, text and kind to the selected recipient, then closes the host
	 * activity.
	 */
	private void sendChoice(ChatTemplate template) {
		ChatMessage message = new ChatMessage();
		message.templateId = template.id;
		message.text = template.text;
		message.type = template.kind;
		messageManager.sendMessage(message, (ChatRecipient)recipientSpinner.getSelectedItem());
		getActivity().finish();
	}

	/**
	 * Matches the selected recipient by id against the voice-capable targets; the result decides
	 * whether the voice toggle is shown.
	 */
	private boolean isRecipientAvailable() {
		ChatRecipient selectedItem = (ChatRecipient)recipientSpinner.getSelectedItem();
		for (ChatRecipient recipient : messageManager.getVoiceTargets()) {
			if (recipient.id == selectedItem.id) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_choices, container, false);

		app = (DriverApp) getActivity().getApplicationContext();
		messageManager = app.getChatManager();
		// The listener added here is removed in onDestroyView.
		messageManager.addListener(this);

		recipientSpinner = (Spinner)view.findViewById(R.id.spinner_recipient);
		choicesList = (ListView)view.findViewById(R.id.listview_message_choices);
		messageInput = (EditText)view.findViewById(R.id.edittext_message);
		sendCustomView = view.findViewById(R.id.view_send_custom_message);
		sendTextView = view.findViewById(R.id.view_send_text);
		sendVoiceView = view.findViewById(R.id.view_send_voice);

		recordButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_record);
		stopButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_stop);
		listenButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_listen);
		rewindButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_rewind);
		soundLevel   = (SoundLevel) view.findViewById(R.id.message_choice_sound_level);
		recordingDuration = (TextView)view.findViewById(R.id.message_choice_recording_duration);
		playingDuration = (TextView)view.findViewById(R.id.message_choice_playing_duration);
		sendVoiceButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_send_voice);
		sendTextButton = (ButtonMaterial) view.findViewById(R.id.message_choice_button_send_text);
		toggleVoiceButton  = (ButtonMaterial) view.findViewById(R.id.message_choice_button_toggle_voice);
		toggleTextButton  = (ButtonMaterial) view.findViewById(R.id.message_choice_button_toggle_text);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRecording();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopRecording();
			}
		});

		rewindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlayback();
			}
		});

		listenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPlayback();
			}
		});

		sendVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both stops run before the upload so the recorder has finished writing the file.
				stopRecording();
				stopPlayback();

				messageManager.uploadVoice(getFilesDirPath(), getRecordingFileName(), (ChatRecipient)recipientSpinner.getSelectedItem());
				getActivity().finish();
			}
		});

		sendTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatMessage message = new ChatMessage();
				String text = messageInput.getText().toString();
				// Whitespace-only input is refused with a toast, and the activity stays open.
				if (text.trim().length() > 0) {
					message.text = text;
					messageManager.sendMessage(message, (ChatRecipient) recipientSpinner.getSelectedItem());
					getActivity().finish();
				} else {
					Toast.makeText(getContext(), getResources().getString(R.string.chat_empty_message), Toast.LENGTH_LONG).show();
				}
			}
		});

		toggleVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				textMode = false;
				// Switching to voice mode starts a take straight away.
				startRecording();
				updateViews();
			}
		});

		toggleTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				textMode = true;
				// Leaving voice mode ends any take in progress before the panels swap.
				stopRecording();
				updateViews();
			}
		});

		choiceAdapter = new ChatChoiceAdapter(getActivity());
		choicesList.setAdapter(choiceAdapter);
		choicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ChatTemplate choice = choiceAdapter.getChoice(i);
				sendChoice(choice);
			}
		});

		// The last chosen recipient position is kept in a private preferences file and restored
		// here. A missing (-1) or out-of-range value falls back to the first entry, as does any
		// exception from setSelection.
		SharedPreferences preferences = app.getSharedPreferences("ChatChoicesFragment", Context.MODE_PRIVATE);
		// Recipients
		int recipientSpinnerPosition = preferences.getInt("recipientSpinnerPosition", -1);
		ArrayList<ChatRecipient> recipients = messageManager.getTargets();
		recipientAdapter = new ArrayAdapter<ChatRecipient>(getActivity(), R.layout.item_chat_recipient, recipients);
		recipientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recipientSpinner.setAdapter(recipientAdapter);
		try {
			if (recipientSpinnerPosition >= 0 && recipientSpinnerPosition < recipients.size()) {
				recipientSpinner.setSelection(recipientSpinnerPosition);
			}
			else {
				recipientSpinner.setSelection(0);
			}
		} catch (Exception ex) {
			recipientSpinner.setSelection(0);
		}

		recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				SharedPreferences prefs = app.getSharedPreferences("ChatChoicesFragment", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Saves the new position and refreshes the views, since the voice toggle depends
				// on the selected recipient.
				editor.putInt("recipientSpinnerPosition", recipientSpinner.getSelectedItemPosition());
				editor.apply();

				updateViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		recipientSpinner.getBackground().setColorFilter(Color.parseColor("#909090"), PorterDuff.Mode.MULTIPLY);
		// The free-text panel is shown only when the ChatManager allows custom messages.
		sendCustomView.setVisibility(messageManager.isCustomAllowed() ? View.VISIBLE : View.GONE);

		updateViews();
		refreshChoices();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Pairs with addListener in onCreateView.
		messageManager.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Releases the player, Visualizer and recorder, and interrupts the level thread in case it
		// still runs.
		player.release();
		if (visualizer != null) visualizer.release();

		recorder.release();

		if (levelThread != null) {
			levelThread.interrupt();
			levelThread = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends any take or preview; both calls do nothing when idle.
		stopRecording();
		stopPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	// ------------------------------------------------------------------------
	// Listeners
	// ------------------------------------------------------------------------

	@Override
	public void onMessageEvent(MessageEvent event, Object payload) {
		// Only template changes matter here, and they cause the list to be refilled and filtered
		// again.
		switch (event) {
			case MESSAGE_TEMPLATES_CHANGED:
				refreshChoices();
				break;
			default:
				break;
		}
	}
}
