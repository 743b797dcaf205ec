/*
 * Shows Taxistas records as rows of the item_taxista layout: full name, telefonoApp, a rating bar,
 * and a circle-cropped photo whose background depends on libre. All binding runs inside one try
 * block. If a row fails midway, it keeps the values already set, and a recycled holder keeps
 * whatever the earlier row left in the rest. List handling matches the other adapters: the
 * caller's list is held, read by position and replaced through update.
 */
package es.velravik.ctaxi.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import es.velravik.ctaxi.Clases.Taxistas;
import es.velravik.ctaxi.R;
import es.velravik.ctaxi.Utilidades.RatingBar;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.List;

public class TaxistasAdapter extends RecyclerView.Adapter<TaxistasAdapter.TaxistasViewHolder> {
    /*VARIABLES*/
    Context mContext;
    List<Taxistas> mItems;
    boolean onLongPressReceived = false;

    public TaxistasAdapter(Context mContext, List<Taxistas> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
    }

    /*Visor*/
    public class TaxistasViewHolder extends RecyclerView.ViewHolder{
        String idTaxista;
        CardView cardView;
        ImageView imgTaxista;
        TextView txtNombre, txtTelefono;
        RatingBar ratingBar;

        public TaxistasViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            imgTaxista = view.findViewById(R.id.imgTaxista);
            txtNombre = view.findViewById(R.id.txtNombre);
            txtTelefono = view.findViewById(R.id.txtTelefono);
            ratingBar = view.findViewById(R.id.ratingBar);
        }
    }

    @Override
    public TaxistasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_taxista,parent,false);
        return new TaxistasViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TaxistasViewHolder holder, final int position) {
        Taxistas item = mItems.get(position);
        // A missing rating shows as 0 and a missing libre as not free. Any other failure below is
        // only logged; the steps after it are skipped.
        try {
            /*NOMBRE APELLIDO*/
            String nombre = item.nombre + " " + item.apellidos;
            // Joined with one space; a null apellidos appears as the text "null".
            holder.txtNombre.setText(nombre);
            /*TELEFONO*/
            holder.txtTelefono.setText(item.telefonoApp);
            /*VALORACION*/
            holder.ratingBar.setRating(item.valoracion != null ? item.valoracion.floatValue() : 0);
            holder.ratingBar.refreshUI();
            /*FOTO*/
            Glide.with(mContext).load(item.foto).apply(RequestOptions.circleCropTransform()).into(holder.imgTaxista);
            // A driver with no libre value shows as not free.
            if (item.libre != null && item.libre) {
                holder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ok);
            } else {
                holder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ko);
            }
            // The same pxAdp(mContext, 2) value pads all four sides, so the photo is inset and the
            // background drawable set above stays visible around it.
            int pixel2 = Utilidades.pxAdp(mContext, 2);
            holder.imgTaxista.setPadding(pixel2,pixel2,pixel2,pixel2);
        }catch (Exception ex){
            // Logs at debug level under the "CTaxi" tag and does not rethrow, so RecyclerView goes
            // on binding other rows.
            Log.d("CTaxi", "Valoración ID: " + holder.idTaxista + " - " + ex.getMessage());
        }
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
    public Taxistas getItem(int position) {
        return mItems.get(position);
    }

    public void update(List<Taxistas> items)
    {
        mItems = items;
        // Rebinds every visible row, which issues a new Glide load for each photo.
        notifyDataSetChanged();
    }
}
