/*
 * Adapts a list of Venue objects into rows that show a name, an address and a category icon, with
 * all text in the bundled UnGraphic font. It reads the caller's list directly, so getCount and
 * getView reflect that list at the moment the list view asks.
 */
package com.dalbemex.viss.pictin;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class VenueAdapter extends BaseAdapter {

    private static final String TAG = "VENUE_ADAPTER";
    LayoutInflater inflater;
    Context context;
    List<Venue> venues;
    TextView venueName;
    TextView venueAddress;
    ImageView venueIcon;
    private Typeface custom_font;

    public VenueAdapter(Context context, List<Venue> venues){
        this.context = context;
        this.venues = venues;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is created once here and shared by every row.
        custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/UnGraphic.ttf");
    }

    @Override
    public int getCount() {
        return venues.size();
    }

    @Override
    public Object getItem(int position) {
        return venues.get(position);
    }

    public String getItemName(int position) {
            return venues.get(position).getName();
        }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row without a parent, fills its views from the venue at
        // position, and has Picasso fetch the venue's icon URL into the row's image view.
        View view = this.inflater.inflate(R.layout.venue_item, null);
         venueName = view.findViewById(R.id.venueNameTextView);
         venueAddress = view.findViewById(R.id.venueAddressTextView);
         venueIcon = view.findViewById(R.id.venueIconView);
        venueName.setText(venues.get(position).getName());
        venueAddress.setText(venues.get(position).getAddress());
        venueName.setTypeface(custom_font);
        venueAddress.setTypeface(custom_font);
        Picasso.with(context).load(venues.get(position).getIconUrl()).into(venueIcon);
        return view;
    }
}
