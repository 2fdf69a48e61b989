package seven.emomusic.music.sh;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter showing a playlist's tracks: one row a track with its title and description,
 * the current track's title in bold.
 */
public class PlaylistAdapter extends BaseAdapter {
    /** Inflater for the rows */
    private final LayoutInflater inflater;

    /** The playlist shown (null: an empty list) */
    private Playlist playlist;

    /**
     * Creates the adapter.
     *
     * @param context The context the rows are inflated in
     * @param playlist The playlist to show (may be null)
     */
    public PlaylistAdapter(Context context, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     *
     * @param playlist The playlist to show (may be null)
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * @param position The list position
     * @return The track at this position (an AudioItem), or null
     */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.playlist_item, parent, false);
        }
        TextView titleView = (TextView) view.findViewById(R.id.playlist_item_title);
        TextView descriptionView = (TextView) view.findViewById(R.id.playlist_item_description);
        AudioItem item = (AudioItem) getItem(position);
        if (item != null) {
            titleView.setText(item.getTitle());
            /* Mark the current track */
            titleView.setTypeface(null,
                    playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
            String description = item.getDescription();
            descriptionView.setText(description);
            descriptionView.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
