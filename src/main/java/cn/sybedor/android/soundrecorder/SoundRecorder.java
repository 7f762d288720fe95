/*
 * Stand-in for the device's sound recorder (microphone), which is not part of the first commit.
 * It "records" one second of silence: after that second it writes a WAV file named with the
 * "prefix" extra under <external storage>/Recorder, adds it to MediaStore's audio table as a
 * recorder does, and returns RESULT_OK.
 */
package cn.sybedor.android.soundrecorder;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundRecorder extends Activity implements Runnable {
	/**
	 * Samples per second; at 8 bits mono it is also the byte rate and, for one second, the data
	 * size in bytes.
	 */
	private static final int RATE = 8000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Handler made in onCreate posts to the main Looper, so run executes on the UI thread
		// one second later.
		new Handler().postDelayed(this, 1000);
	}

	@Override
	public void run() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Recorder");
		dir.mkdirs();
		long now = System.currentTimeMillis();
		File file = new File(dir, getIntent().getStringExtra("prefix") + now + ".wav");
		// 8 kHz, 8-bit mono PCM; 0x80 is silence.
		ByteBuffer wav = ByteBuffer.allocate(44 + RATE).order(ByteOrder.LITTLE_ENDIAN);
		// Header after RIFF: size 36 + 8000 = 8036 (file length 8044 minus 8), fmt size 16, format
		// 1 (PCM), 1 channel, rate 8000, byte rate 8000, block align 1, 8 bits, then data size
		// 8000.
		wav.put("RIFF".getBytes()).putInt(36 + RATE).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(RATE);
		// The header used the first 44 bytes; this fills the other 8000.
		while (wav.hasRemaining()) {
			wav.put((byte) 0x80);
		}
		// A write failure, including a Recorder folder that mkdirs could not make, goes to the
		// catch before any MediaStore row is added.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav.array());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getPath());
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
			// MediaStore dates are in seconds, hence now / 1000.
			values.put(MediaStore.Audio.Media.DATE_ADDED, now / 1000);
			values.put(MediaStore.Audio.Media.DATE_MODIFIED, now / 1000);
			getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			setResult(RESULT_OK);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
