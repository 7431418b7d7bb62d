/*
 * Runs FingerBusiness through open, settings, flash save, capture and close under Robolectric with
 * ShadowSensor attached, and prints each reply. The handler marks every message number in seen.
 * IdleUntil idles the main looper until a number is marked, so each step waits for the message
 * that ends the step before it: 2 after opening, 22 after the capture.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetix.gingyusb.FingerBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import sensorstub.ShadowSensor;

/**
 * How an app drives FingerBusiness, here against the sensor's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorExample {
	/**
	 * Indexed by message number, so a message number of 32 or more would throw here.
	 */
	boolean[] seen = new boolean[32];

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensor.attach(context);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				seen[msg.what] = true;
				// Message 7 carries the image bytes under DATA, so only their count is printed.
				Object data = msg.what == 7 ? msg.getData().getByteArray("DATA").length + " image bytes" : msg.getData();
				System.out.println("message " + msg.what + ": " + data);
			}
		};
		FingerBusiness finger = new FingerBusiness(context, handler);
		finger.SetLogPath("logs/finger.log");
		finger.Open();
		IdleUntil(2);
		System.out.println("exposure " + finger.GetExposure() + ", gain " + finger.GetGain());
		finger.SetExposure((short) 800);
		finger.SetGain((short) 180);
		finger.SaveToFlash();
		finger.GetRawImage();
		IdleUntil(22);
		finger.Close();
		System.out.print(new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/finger.log").toPath())));
	}

	void IdleUntil(int what) throws InterruptedException {
		while (!seen[what]) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
