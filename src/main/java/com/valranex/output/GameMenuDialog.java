/*
 * Shows the in-game options menu as a borderless, transparent, full-screen dialog fragment and
 * reports which item the user tapped. onCreateDialog builds the untitled window, and onCreateView
 * inflates the menu items and wires every item to one click handler. That handler forwards the
 * tapped view's id to the registered listener and then closes the dialog. setSystem stores a value
 * that onCreateView reads when building the menu.
 */
package com.valranex.output;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vmgba.lite.R;

public class GameMenuDialog extends DialogFragment {

	/**
	 * Receives the resource id of the tapped menu item, so callers compare it against the R.id
	 * item constants.
	 */
	public interface OnMenuItemClickListener
	{
		void onMenuItemClick(int viewId);
	}

	private OnMenuItemClickListener listener;
	/**
	 * Static, so a value set through any instance is shared by every instance of this dialog.
	 */
	private static String system = "";
	
	/**
	 * The listener is read at click time, so it can be set or replaced after the view has been
	 * created.
	 */
	public void setListener(OnMenuItemClickListener listener){
		this.listener = listener;
	}
	
	public void setSystem(String playingGameSystem){
		system = playingGameSystem;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Make background totally transparent
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Set window flags
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Tapping outside the menu or pressing back closes it without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		return dialog;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.dialog_game_option_menu, null);
        LinearLayout layoutFull = (LinearLayout)rootView.findViewById(R.id.layout_top);

        
        // One handler serves all eight items; it dismisses the dialog even when no listener is
        // set, so any item tap closes the menu.
        View.OnClickListener listen = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
				{
					listener.onMenuItemClick(v.getId());
				}
				dismiss();
			}
		};
        
        rootView.findViewById(R.id.item_playing_menu_screen_shot).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_change_disk).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_load).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_save).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_cheat).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_controller).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_reset).setOnClickListener(listen);
        rootView.findViewById(R.id.item_playing_menu_exit).setOnClickListener(listen);
        
        // This check always holds, so the change-disk item is always taken out of the menu.
        if(!"GBA".equals("PSX")){
        	TextView change_disk = (TextView)rootView.findViewById(R.id.item_playing_menu_change_disk);
        	layoutFull.removeView(change_disk);
        }

        if("GBA".equals("PSX") && system.equals("BIOS")){
        	TextView screen_shot = (TextView)rootView.findViewById(R.id.item_playing_menu_screen_shot);
        	layoutFull.removeView(screen_shot);
        	TextView load = (TextView)rootView.findViewById(R.id.item_playing_menu_load);
        	layoutFull.removeView(load);
        	TextView save = (TextView)rootView.findViewById(R.id.item_playing_menu_save);
        	layoutFull.removeView(save);
        	TextView cheat = (TextView)rootView.findViewById(R.id.item_playing_menu_cheat);
        	layoutFull.removeView(cheat);
        	TextView reset = (TextView)rootView.findViewById(R.id.item_playing_menu_reset);
        	layoutFull.removeView(reset);
        	TextView change_disk = (TextView)rootView.findViewById(R.id.item_playing_menu_change_disk);
        	layoutFull.removeView(change_disk);
        }
        return rootView;  
    }
}
