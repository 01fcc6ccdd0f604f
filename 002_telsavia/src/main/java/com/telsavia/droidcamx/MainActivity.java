/*
 * Ties the screen to the service through DroidCamConnection. onStart starts and binds the service
 * and onStop unbinds it. A main-looper handler redraws the status and attaches the camera preview
 * whenever message 30 arrives. The button asks the connection to reset the service.
 */
package com.telsavia.droidcamx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavia.dc.DroidCamService;

/** The launcher: starts and binds the service, and shows its status and the camera preview. */
public class MainActivity extends Activity {
	public DroidCamConnection connection;
	public TextureView preview;
	public Button button;
	public TextView note;
	public TextView status;
	public ImageView icStatus;
	public View layout2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		preview = findViewById(R.id.preview);
		button = findViewById(R.id.button);
		note = findViewById(R.id.note);
		status = findViewById(R.id.status);
		icStatus = findViewById(R.id.ic_status);
		layout2 = findViewById(R.id.layout2);
		connection = new DroidCamConnection(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only message 30, the status change, is handled.
				if (msg.what != 30)
					return;
				// Also sent when the service failed to start: the status then shows that.
				DroidCamService service = connection.isConnected() ? connection.service : null;
				// The ports read as 0 when no service is bound.
				connection.updateStatus(MainActivity.this, button, note, status, icStatus, layout2,
						new BitmapFactory.Options(), service != null ? service.port : 0, service != null ? service.webPort : 0);
				// The preview is attached only when a service is bound.
				if (service != null)
					connection.attachPreview(preview);
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connection.resetService();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		connection.startAndBind(new Intent(this, DroidCamService.class), this);
	}

	@Override
	protected void onStop() {
		connection.unbind(this);
		super.onStop();
	}
}
