package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the Adfurikun SDK's interstitial (obfuscated method names kept): register a slot, show
 * it, release all. The ad server can't be reached, so the interstitial is a plain full-screen
 * placeholder: a coloured block with the word "Ad" and a Close button.
 */
public class AdfurikunIntersAd {
	/** onError codes: no slot under that index; the slot's frequency or show limit skipped this request. */
	public static final int ERROR_NOT_REGISTERED = 1;
	public static final int ERROR_SKIPPED = 2;

	private static final ArrayList<Slot> slots = new ArrayList<Slot>();
	private static Dialog showing;

	private static class Slot {
		int frequency, maxCount, requests, shown;
	}

	/**
	 * Registers a slot; its index is its place in the order of registration. One show request in
	 * frequency shows the ad, at most maxCount times. The key and the three texts are taken as the
	 * caller passes them: the placeholder needs none.
	 */
	public static void a(Activity activity, String appKey, String title, int frequency, int maxCount,
			String message, String buttonText) {
		Slot slot = new Slot();
		slot.frequency = frequency;
		slot.maxCount = maxCount;
		slots.add(slot);
	}

	/**
	 * Shows slot index and reports to listener: onStateChanged(index) once shown, onClick(index) on a tap
	 * on the ad, onClose(index) once closed; onError(code) when nothing is shown.
	 */
	public static void a(Activity activity, final int index, final AdStateListener listener) {
		if (index >= slots.size()) {
			listener.onError(ERROR_NOT_REGISTERED);
			return;
		}
		Slot slot = slots.get(index);
		slot.requests++;
		if (slot.shown >= slot.maxCount || slot.requests % slot.frequency != 0) {
			listener.onError(ERROR_SKIPPED);
			return;
		}
		slot.shown++;

		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView ad = new TextView(activity);
		ad.setText("Ad");
		ad.setTextSize(48);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(0xFFCC6633);
		ad.setGravity(Gravity.CENTER);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(index);
			}
		});
		layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				showing = null;
				listener.onClose(index);
			}
		});
		dialog.show();
		showing = dialog;
		listener.onStateChanged(index);
	}

	/** Releases every slot and closes a shown ad. */
	public static void a() {
		slots.clear();
		if (showing != null) {
			showing.dismiss();
		}
	}
}
