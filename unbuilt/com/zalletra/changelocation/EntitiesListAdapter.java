/*
 * Binds entity members, wrapped as EntityItem, to grid cells that show a name, an image, a partner
 * badge and the distance from the user's last known location. sortEntities computes the distances
 * and orders the list nearest-first. It runs at construction, again when a late location arrives,
 * and when setEntities replaces the data. getView reuses cell views through a Holder kept in each
 * view's tag and forwards taps to the OnEntityClick listener given to setListener.
 */
package com.zalletra.changelocation;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.carlosefonseca.common.extensions.ScalarExtensions;
import com.carlosefonseca.common.utils.CFLocation;
import com.carlosefonseca.common.utils.ImageUtils;
import com.carlosefonseca.common.utils.Log;
import com.carlosefonseca.common.utils.UIL;
import com.zalletra.R;
import com.zalletra.app.AppObservables;
import com.zalletra.app.BaseApp;
import com.zalletra.common.LocationManager;
import com.zalletra.concierge.utils.Utils;
import com.zalletra.entity.EntityMember;

import java.util.ArrayList;
import java.util.List;

public class EntitiesListAdapter extends ArrayAdapter<EntitiesListAdapter.EntityItem> {

    /**
     * The constructor stores the same list it hands to ArrayAdapter, so sort reorders this list as
     * well; setEntities later swaps it for a copy.
     */
    private List<EntityItem> entities;
    private LayoutInflater inflater;

    private Drawable partnerDrawable;
    private String mFallbackImage;
    /**
     * May start null; the constructor's location task fills it in later, and setDistance hides the
     * distance row while it is null.
     */
    private Location currentLocation;

    private OnEntityClick mListener;

    public void setListener(OnEntityClick listener) {
        mListener = listener;
    }

    public EntitiesListAdapter(Context context, String fallbackImage, ArrayList<EntityItem> entities) {
        super(context, 0, entities);
        this.entities = entities;
        currentLocation = LocationManager.getManager().getLastLocation();
        // With no cached location, wait for the location task; once it succeeds, compute
        // distances, re-sort and redraw.
        if (currentLocation == null)
            LocationManager.getManager().getLastLocationTask().onSuccess(task -> {
                currentLocation = task.getResult();
                sortEntities();
                notifyDataSetChanged();
                return null;
            });

        sortEntities();

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        partnerDrawable = ImageUtils.tint(context, R.drawable.iconpartner, AppObservables.mainColor());

        mFallbackImage = fallbackImage;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return this.entities != null ? this.entities.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup aParent) {
        // This new Holder is kept only when a view is inflated; a recycled view replaces it with
        // the one stored in its tag.
        Holder holder= new Holder();
        EntityItem entityItem = getItem(position);
        if (convertView == null){
            convertView = inflater.inflate(R.layout.entity_grid_item, aParent, false);
            holder.tv = (TextView) convertView.findViewById(R.id.txtNameLocation);
            holder.imgPartner = (ImageView) convertView.findViewById(R.id.imgIcoPartner);
            holder.txtPartner = (TextView) convertView.findViewById(R.id.txtPartner);
            holder.img = (ImageView) convertView.findViewById(R.id.imgLocation);
            holder.gridItem = (FrameLayout) convertView.findViewById(R.id.frmGridItem);
            holder.distance = (TextView) convertView.findViewById(com.xtourmaker.latebirds.R.id.distance_view);

            // Colours and text size are set once at inflation, because recycled views keep them.
            holder.tv.setTextColor(BaseApp.theme().colorOverImage());
            holder.txtPartner.setTextColor(AppObservables.mainColor());
            holder.distance.setTextColor(BaseApp.theme().colorOverImage());
            holder.distance.setTextSize(14);

            convertView.setTag(holder);
        } else {
            holder= (Holder) convertView.getTag();
        }

        holder.tv.setText(entityItem.name);

        // Items without an image URL show the fallback image passed to the constructor.
        String url = entityItem.imageURL != null ? entityItem.imageURL : mFallbackImage;

        UIL.displayImage(url, holder.img);

        if (entityItem.isPartner) {
            holder.imgPartner.setVisibility(View.VISIBLE);
            holder.txtPartner.setVisibility(View.VISIBLE);
            holder.imgPartner.setImageDrawable(partnerDrawable);
            holder.txtPartner.setText("Official Partner".toUpperCase());
        } else {
            holder.imgPartner.setVisibility(View.GONE);
            holder.txtPartner.setVisibility(View.GONE);

        }

        setDistance(holder.distance, entityItem);

        // The listener is set again on every bind, so a recycled view reports the item it now
        // shows, not the one it showed before.
        convertView.setOnClickListener(view -> {

            if (mListener != null) mListener.onEntityClicked(entityItem);

        });

        return convertView;
    }

    private void setDistance(TextView distance, EntityItem entityItem) {

        // Shows the distance stored by the last sortEntities pass; if either location is missing,
        // the row is hidden.
        if (currentLocation != null && entityItem.location != null) {
            Log.d("EntitiesAdapter", "Current location: " + currentLocation);
            distance.setVisibility(View.VISIBLE);
            distance.setText(Utils.distanceToText(entityItem.lastCalculatedDistance));
            BitmapDrawable map_pin = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.map_pin);
            if (map_pin != null) {
                // The pin is drawn 10 by 13 dp to the left of the text, with 6 dp of padding.
                map_pin.setBounds(0, 0, ScalarExtensions.dp(10), ScalarExtensions.dp(13));
                distance.setCompoundDrawables(map_pin, null, null, null);
                distance.setCompoundDrawablePadding(ScalarExtensions.dp(6));
            }
        } else {
            distance.setVisibility(View.GONE);
        }

    }

    //---------------------
    //region Distance section

    public void sortEntities() {
        // compute each entity's distance to the current location; if any of them is unknown, skip sorting
        for (EntityItem entityItem : entities) {
            if (currentLocation != null && entityItem.location != null) {
                entityItem.lastCalculatedDistance = entityItem.location.distanceTo(currentLocation);
            } else {
                // A null current location ends the loop at the first item, leaving the order as it
                // was; an empty list falls through to a sort with nothing to do.
                return;
            }
        }

        // Nearest first: items with distances 1200 and 300 end up in the order 300, 1200.
        sort((o1, o2) -> compare(o1.lastCalculatedDistance, o2.lastCalculatedDistance));
    }

    /**
     * Identical references compare as 0, and a null sorts before any non-null value; otherwise
     * natural order decides, which here is the order of boxed floats.
     */
    static private <T extends Comparable<? super T>> int compare(T o1, T o2) {
        if (o1 == o2) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        return o1.compareTo(o2);
    }

    //endregion

    public void setEntities(ArrayList<EntityItem> entities) {
        clear();
        // Copies the incoming list so later changes by the caller don't alter this adapter's
        // items; clear and addAll refill ArrayAdapter's own list with the same items.
        this.entities = new ArrayList<>(entities);
        addAll(this.entities);
        sortEntities();
        notifyDataSetChanged();
    }

    public static class EntityItem {
        public final String name;
        public final String imageURL;
        public final boolean isPartner;
        public final CFLocation location;
        public final EntityMember originalMember;
        /**
         * Written by sortEntities and read by setDistance; it stays 0 until a distance is computed
         * for this item.
         */
        public float lastCalculatedDistance;

        public EntityItem(EntityMember entityMember) {
            name = entityMember.getEntityName();
            imageURL = entityMember.getMultimedia();
            isPartner = false;
            this.location = entityMember.getLocation();
            originalMember = entityMember;
        }

        /**
         * Gives one item per member, in the members' order; an empty list gives an empty result.
         */
        public static ArrayList<EntityItem> convertMembers(List<EntityMember> members) {
            ArrayList<EntityItem> entityItems = new ArrayList<>();
            for (EntityMember member : members) {
                EntityItem item = new EntityItem(member);
                entityItems.add(item);
            }
            return entityItems;
        }

    }

    /**
     * Cached in each cell's tag so getView can skip findViewById on recycled views.
     */
    public class Holder{
        TextView tv;
        FrameLayout gridItem;
        ImageView img;
        ImageView imgPartner;
        TextView txtPartner;
        TextView distance;
    }

    public interface OnEntityClick {
        void onEntityClicked(EntityItem entityItem);
    }
}
