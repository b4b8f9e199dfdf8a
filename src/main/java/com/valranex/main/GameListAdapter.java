/*
 * Binds a title-sorted list of game entries to RecyclerView rows, picking a list or card row
 * layout from a stored preference, and runs a per-row popup menu that toggles box art, emails a
 * non-working-game report or deletes a ROM. A row tap stores selectedPosition, which
 * showContextMenu, handleMenuItem, removeRom and reloadBoxArt all read afterwards, so a tap must
 * come before those calls. Box art comes from a worker thread that queries an image search service
 * and downloads the first hit, is saved through GameSaveManager and is read back from disk when
 * rows bind. Opening a ROM launches either the archive viewer or the game activity for a result.
 */
package com.valranex.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valranex.FileDecActivity;
import com.valranex.GameSaveManager;
import com.valranex.GameStartActivity;
import com.valranex.output.CheatCodec;
import com.valranex.utility.Analytics;
import com.valranex.utility.CpuFeatures;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utils;
import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;
import com.vmgba.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements SectionedAdapter so the fast-scroll bar can label its thumb with getSectionName.
 */
public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private Activity activity;
    private Context context;
    private GameSaveManager gameSaveManager;
    private final String logTag = "MainRecyclerViewAdapter";
    /**
     * Kept in order by SortedCallback, which turns each insert, move, change or removal into an
     * adapter notification, so rows must be changed only through SortedList methods.
     */
    private SortedList<GameEntry> items;
    private boolean showBoxArt;
    private String viewType;
    /**
     * Index of the row last tapped, shared by the click listeners, the popup menu handler, removal
     * and reloadBoxArt; it stays 0 until a tap happens.
     */
    private int selectedPosition;
    private LayoutInflater inflater;

    public GameListAdapter(Context context, List<GameEntry> items) {
        this.context = context;
        // The cast requires the context to be an Activity, and throws ClassCastException
        // otherwise; startActivityForResult is called on it to launch games and the archive
        // viewer.
        this.activity = (Activity) this.context;
        this.inflater = LayoutInflater.from(context);
        this.gameSaveManager = new GameSaveManager(this.context);

        this.items = new SortedList<GameEntry>(GameEntry.class, new SortedCallback(this));
        // addAll sorts the given entries with compare; entries that compare equal are then matched
        // with areItemsTheSame.
        this.items.addAll(items);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.showBoxArt = sp.getBoolean("settings_display_show_box_art", false);
        // Read once here, so a later preference change needs a new adapter, which
        // MainRecyclerView.setEntries creates.
        this.viewType = this.readViewType();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row type; the choice between list and card is made per adapter in
        // onCreateViewHolder.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the title and card views; the image and option button are found through cardView on
     * each bind.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CardView cardView;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.cardArticleTitle);
            cardView = (CardView) view.findViewById(R.id.cardView);
        }
    }

    private static class SortedCallback extends SortedList.Callback<GameEntry> {
        private RecyclerView.Adapter adapter;

        SortedCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        public int compareItems(GameEntry a, GameEntry b) {
            // Orders by the title-derived sort key; entries with equal keys are told apart by
            // areItemsTheSame.
            return a.getSortKey().compareTo(b.getSortKey());
        }

        @Override
        public boolean areContentsTheSame(GameEntry oldItem, GameEntry newItem) {
            return contentsMatch(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(GameEntry a, GameEntry b) {
            return isSameItem(a, b);
        }

        public boolean isSameItem(GameEntry item1, GameEntry item2) {
            // Identity is the exact title, so SortedList treats two entries with the same title as
            // one item; getTitle must be non-null or this throws NullPointerException.
            return item1.getTitle().equals(item2.getTitle());
        }

        public boolean contentsMatch(GameEntry item1, GameEntry item2) {
            // Always false, so whenever SortedList replaces an item it considers the same, it
            // reports a change and the row is rebound.
            return false;
        }

        @Override
        public int compare(GameEntry a, GameEntry b) {
            return compareItems(a, b);
        }

        /**
         * These four hooks forward each SortedList update to the matching RecyclerView range
         * notification.
         */
        @Override
        public void onChanged(int position, int count) {
            adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRemoved(int position, int count) {
            adapter.notifyItemRangeRemoved(position, count);
        }
    }

    //ネット上から画像をダウンロードするメゾット
    private Bitmap downloadBitmap(String urlStr) {
        HttpURLConnection con = null;
        InputStream istream = null;
        Bitmap bitmap = null;
        URL url;
        // A malformed URL returns null before any connection is opened.
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            istream = con.getInputStream();
            // decodeStream yields null when the body is not a decodable image, and an IOException
            // also leaves bitmap null, so null stands for any failure.
            bitmap = BitmapFactory.decodeStream(istream);
        } catch (IOException e) {
            // 処理なし
        } finally {
            // Disconnects and closes the stream whether or not the request succeeded.
            if ( con != null ) {
                con.disconnect();
            }
            if ( istream != null ) {
                try {
                    istream.close();
                } catch (IOException e) {
                    // 処理なし
                }
            }
        }
        return bitmap;
    }

    private void fetchBoxArt(GameEntry item, int position){
        // The search uses the base title derived from the ROM path, not the display title.
        String baseTitle = CheatCodec.getTitleFromPath(item.getRomPath());
        ImageSearchThread searchThread = new ImageSearchThread(baseTitle);
        searchThread.start();
        // Blocks the calling thread until the worker ends, so fetchedBitmap is final when it is
        // read below.
        while( searchThread.isAlive() ){}

        // On success the bitmap is set on the entry, the row is rebound and the image is saved
        // under the title, so later binds read it from disk.
        if(searchThread.fetchedBitmap != null){
            item.setBitmap(searchThread.fetchedBitmap);
            this.notifyItemChanged(position);
            gameSaveManager.saveBoxArt(item.getTitle(),searchThread.fetchedBitmap);
        }
    }

    /**
     * Builds the request URL in its constructor on the caller's thread, then in run reads the JSON
     * results and downloads the first image link into fetchedBitmap, which stays null on any
     * failure.
     */
    private class ImageSearchThread extends Thread{
        private final String searchUrlBase="https://www.googleapis.com/customsearch/v1?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&searchType=image&imgSize=large&q=";
        private String searchUrl;
        public Bitmap fetchedBitmap;
        public URL requestUrl;

        public ImageSearchThread(String requestParam){
            // The query fragment from PlatformConfig comes before the encoded title.
            searchUrl = searchUrlBase + PlatformConfig.getBoxArtQuery();
            String srcQuery;
            try {
                // Encodes the title as UTF-8 form data, so "Pocket Monsters" becomes
                // "Pocket+Monsters"; if encoding fails the title part of the query is empty.
                srcQuery=URLEncoder.encode(requestParam, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                srcQuery="";
            }
            searchUrl += srcQuery+"&alt=json";
            // the full URL carries the API key, so only the query is logged
            Log.d(logTag, "[Query] " + srcQuery);
            try {
                // requestUrl stays null when the built string is not a valid URL.
                this.requestUrl = new URL(this.searchUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            String imgUrl = null;
            try {
                HttpURLConnection con = (HttpURLConnection) this.requestUrl.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Accept", "application/json");
                // Any status other than 200 ends the thread with no bitmap.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(logTag,"Failed : HTTP error code : "+ con.getResponseCode());
                    con.disconnect();
                    return;
                }

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((con.getInputStream()))
                );
                StringBuilder data = new StringBuilder();
                String line;
                // Lines are joined without separators, which the JSON parser does not need.
                while ((line = br.readLine()) != null) {
                    data.append(line);
                }
                br.close();
                JSONTokener jsontoken=new JSONTokener(data.toString());

                JSONObject jsonroot = null;

                try {
                    jsonroot = new JSONObject(jsontoken);

                    // Takes the link of the first element of items; a missing items key, an empty
                    // array or a missing link throws JSONException and leaves imgUrl null.
                    JSONArray jsonarray = jsonroot.getJSONArray("items");
                    JSONObject imgObject = jsonarray.getJSONObject(0);
                    imgUrl = imgObject.getString("link");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                con.disconnect();
                // Stops before downloading when no link was parsed.
                if(imgUrl == null){
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // The download runs on this worker thread, and fetchBoxArt reads the result once the
            // thread has ended.
            fetchedBitmap = downloadBitmap(imgUrl);
        }
    }

    @Override
    public String getSectionName(int position) {
        String title = items.get(position).getTitle();
        // The fast-scroll label is the title's first character, e.g. "Zelda" gives "Z"; an empty
        // title gives an empty label.
        return (title.length() < 1) ? "" : title.substring(0, 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        GameEntry item = this.items.get(position);
        String title = item.getTitle();
        // The in-memory bitmap is shown first; when box art is enabled, a saved image file
        // replaces it.
        Bitmap bitmap = item.getBitmap();

        itemViewHolder.titleView.setText(title);
        ((ImageView)itemViewHolder.cardView.findViewById(R.id.cardArticleImage)).setImageBitmap(bitmap);
        if(showBoxArt) {
            String path = gameSaveManager.getBoxArtPath(title);
            // A null path means no art is saved for this title, so the entry's bitmap stays.
            if(path!=null) {
                // The file is decoded again on every bind, and try-with-resources closes the
                // stream.
                try (FileInputStream in = new FileInputStream(path)) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    ((ImageView) itemViewHolder.cardView.findViewById(R.id.cardArticleImage)).setImageBitmap(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both listeners capture the bind-time position and store it in selectedPosition before
        // acting, which is why removeItem notifies the rows after it so they rebind with current
        // indexes.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition=position;
                showContextMenu(v);
            }
        };
        View.OnClickListener listenerOpen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition=position;
                String romPath=items.get(selectedPosition).getRomPath();

                File file = new File(romPath);
                // A missing file shows a toast with its path and stops here.
                if(!file.exists()){
                    Toast.makeText(context,romPath+context.getString(R.string.string_file_no_exist), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = null;
                // Zip and 7z archives go to the archive viewer; other files start the game
                // activity with request code 123 and the path in ROM_FILE.
                if(Analytics.isZipArchive(romPath)||Analytics.isSevenZipArchive(romPath)){
                    openFileViewer(romPath);
                }else {
                    intent = new Intent(context, GameStartActivity.class);
                    intent.putExtra("ROM_FILE", romPath);
                    activity.startActivityForResult(intent, 123);
                }
            }
        };

        // In list mode tapping the title opens the game and only the option button shows the menu;
        // in card mode both show the menu. The image always opens the game.
        if(this.viewType.equals("simple_list")) {
            itemViewHolder.cardView.findViewById(R.id.cardArticleTitle).setOnClickListener(listenerOpen);
            itemViewHolder.cardView.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(listener);
        }else{
            itemViewHolder.cardView.findViewById(R.id.cardArticleTitle).setOnClickListener(listener);
            itemViewHolder.cardView.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(listener);
        }

        itemViewHolder.cardView.findViewById(R.id.cardArticleImage).setOnClickListener(listenerOpen);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is always 0 from getItemViewType, so the stored preference picks
        // the layout instead.
        RecyclerView.ViewHolder viewHolder = null;

        View itemView;
        if(this.viewType.equals("simple_list")) {
            itemView = inflater.inflate(R.layout.activity_main_view_list, parent, false);
        }else{
            itemView = inflater.inflate(R.layout.activity_main_view_card, parent, false);
        }
        viewHolder = new ItemViewHolder(itemView);

        return viewHolder;
    }

    private boolean handleMenuItem(MenuItem mi){
        // Acts on the entry at selectedPosition, set by the tap that opened the menu.
        GameEntry item = this.items.get(selectedPosition);
        String romPath=item.getRomPath();

        switch (mi.getItemId()) {
            case R.id.item_download_box_art:
                // The same menu item toggles: if art is saved it deletes the file and rebinds the
                // row, otherwise it fetches new art.
                String boxArt=gameSaveManager.getBoxArtPath(item.getTitle());
                if(boxArt != null){
                    File f=new File(boxArt);
                    Utils.removeFile(f);
                    this.notifyItemChanged(selectedPosition);
                }else{
                    fetchBoxArt(this.items.get(selectedPosition), selectedPosition);
                }
                return true;
            case R.id.item_notify_not_work_rom:
                this.reportNonWorkingGame(romPath);
                break;
            case R.id.item_remove_rom:
                this.removeRom(romPath);
                break;
        }
        // Every item returns true, so the popup always treats the click as handled.
        return true;
    }

    private String readViewType(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key and default as MainRecyclerView.getViewType, so row layouts and the layout
        // manager agree.
        return sp.getString("key_settings_display_view_type", "simple_list");
    }

    public void reloadBoxArt(){
        // An empty list returns early, since get would throw for any selectedPosition.
        if(this.items == null || this.items.size()==0){
            return;
        }
        GameEntry item = this.items.get(selectedPosition);
        String title=item.getTitle();
        // The image comes from the state path for slot 0; a null path leaves the bitmap unchanged,
        // and any failure while opening or decoding is caught and logged.
        String statePath = gameSaveManager.getStatePath(title,0);
        if(statePath != null){
            try (FileInputStream in = new FileInputStream(statePath)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                item.setBitmap(bitmap);
                this.notifyItemChanged(selectedPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeRom(String path){
        // Removes the row and GameSaveManager's record first, then deletes the file and shows the
        // path with a success or error suffix.
        this.removeItem(this.selectedPosition);
        boolean result=gameSaveManager.deleteFile(path);
        if(result){
            path=path+context.getString(R.string.string_delete_message);
        }else{
            path=path+context.getString(R.string.string_delete_error_message);
        }
        Toast.makeText(context,path, Toast.LENGTH_LONG).show();
    }

    public void removeItem(int position){
        if(this.items!=null){
            GameEntry item = this.items.get(position);
            String path = item.getRomPath();
            try {
                // An IOException here is logged and the row is still removed.
                gameSaveManager.removeRom(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Removes by object, and SortedList locates it through compare; its callback notifies
            // the removal.
            this.items.remove(item);
            // Rebinds from the removed index onward so rows whose captured positions shifted pick
            // up their current index.
            this.notifyItemRangeChanged(position, this.getItemCount());
        }
    }

    private void reportNonWorkingGame(String romPath){
        // Opens a mail composer whose plain-text body has sections headed by "::": general device
        // details, the ROM path and a prompt for the user's comment.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@emulator.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Handheld Emu] Report Non-Working game");

        // Uses the platform line separator between the fields of the body.
        String lineSeparator = System.getProperty("line.separator");
        String content="";

        //Version
        content +="::GENERAL"+lineSeparator;
        content += "version=" + Utils.getVersionName(context) + lineSeparator;

        //Brand
        content += "Brand=" + Build.BRAND + lineSeparator;
        content += "Device=" + Build.DEVICE + lineSeparator;
        content += "Model=" + Build.MODEL + lineSeparator;
        content += "Product=" + Build.PRODUCT + lineSeparator;
        content += "Android version=" + Build.VERSION.SDK_INT + lineSeparator;
        content += "Cpu arch=" + Build.CPU_ABI + lineSeparator;

        if("GBA".equals("PSX")){
            content += "Cpu neon=" + CpuFeatures.isSupportNeon() + lineSeparator;
        }
        // Reports the number of processors available to the runtime.
        content += "Cores=" + Runtime.getRuntime().availableProcessors() + lineSeparator;
        content +=lineSeparator;

        //ROM
        content += "::GAME"+lineSeparator;
        content += "Path=" + romPath + lineSeparator;
        content += lineSeparator;

        if("GBA".equals("PSX")) {
            //BIOS
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String hleMode = sp.getString("list_bios_hle_key", "auto");
            String path = gameSaveManager.getBiosFile();
            File f = new File(path);
            boolean isBiosAvailable = f.exists();
            content += "::BIOS" + lineSeparator;
            content += "Path=" + path + lineSeparator;

            content += "Mode=" + hleMode + lineSeparator;
            content += "File check=";
            if (isBiosAvailable) {
                content += "Exists";
            } else {
                content += "Not found";
            }
            content += lineSeparator;
            content += lineSeparator;
        }

        //NOTE
        content +="::USER COMMENT"+lineSeparator;
        content += "please comment here"+lineSeparator;

        intent.putExtra(Intent.EXTRA_TEXT, content);
        // startActivity throws ActivityNotFoundException when no app handles the mailto intent.
        context.startActivity(intent);
    }

    public void showContextMenu(View view) {
        GameEntry item = this.items.get(selectedPosition);
        final PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_main_context, popupMenu.getMenu());

        // Menu item 0 is relabeled as removal when art is saved, matching the toggle in
        // handleMenuItem; item 2 is always hidden.
        if(gameSaveManager.getBoxArtPath(item.getTitle())!=null){
            popupMenu.getMenu().getItem(0).setTitle(context.getString(R.string.context_menu_item_remove_box_art));
        }
        popupMenu.getMenu().getItem(2).setVisible(false);

        popupMenu.show();

        // Setting the listener after show still works, since it is only used when an item is
        // chosen.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                return GameListAdapter.this.handleMenuItem(item);
            }
        });
    }

    private void openFileViewer(String path){
        Intent i= new Intent(context, FileDecActivity.class);
        i.putExtra("FILE",path);
        // Request code 456 separates the archive viewer's result from the game activity's 123.
        activity.startActivityForResult(i, 456);
    }
}
