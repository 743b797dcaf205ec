/*
 * Feeds a RecyclerView with VMPlaces rows, each showing direccion and subdireccion in the
 * item_place layout. The adapter holds the caller's list, and each holder looks up its two
 * TextViews once. onBindViewHolder fills those views by position, and update swaps in a new list
 * and rebinds every row.
 */
package es.velravik.ctaxi.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.velravik.ctaxi.Clases.VMPlaces;
import es.velravik.ctaxi.R;

import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlaceViewHolder> {
    /*VARIABLES*/
    Context mContext;
    /**
     * Same list object the caller passed in, not a copy; a null list shows as zero rows.
     */
    List<VMPlaces> mItems;
    boolean onLongPressReceived = false;

    public PlacesAdapter(Context mContext, List<VMPlaces> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
    }
    /*Visor*/
    public class PlaceViewHolder extends RecyclerView.ViewHolder{
        private TextView txtDireccion, txtSubdireccion;

        public PlaceViewHolder(View view) {
            super(view);
            txtDireccion = view.findViewById(R.id.txtDireccion);
            txtSubdireccion = view.findViewById(R.id.txtSubdireccion);
        }
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies the layout's params.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_place,parent,false);
        return new PlaceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, final int position) {
        VMPlaces item = mItems.get(position);

        /*DIRECCION*/
        holder.txtDireccion.setText(item.direccion);
        /*SUBDIRECCION*/
        holder.txtSubdireccion.setText(item.subdireccion);
    }

    @Override
    public int getItemCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * Throws for a position outside the list, or while the list is null.
     */
    public VMPlaces getItem(int position) {
        return mItems.get(position);
    }

    public void update(List<VMPlaces> items)
    {
        // A full change notice, so every visible row is rebound, with no item animations.
        mItems = items;
        notifyDataSetChanged();
    }
}
