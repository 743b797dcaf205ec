/*
 * Lists VMTaxis rows in the item_taxi layout, showing "matricula / marca", the licencia and the
 * ready-made distancia text. It follows the same flow as PlacesAdapter: the given list is held as
 * is, and holders cache their views once. Binding reads mItems by position, and update replaces
 * the list and redraws all rows.
 */
package es.velravik.ctaxi.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import es.velravik.ctaxi.Clases.VMTaxis;
import es.velravik.ctaxi.R;

import java.util.List;

public class TaxisAdapter extends RecyclerView.Adapter<TaxisAdapter.TaxiViewHolder> {
    /*VARIABLES*/
    Context mContext;
    List<VMTaxis> mItems;
    boolean onLongPressReceived = false;

    public TaxisAdapter(Context mContext, List<VMTaxis> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
    }

    /*Visor*/
    public class TaxiViewHolder extends RecyclerView.ViewHolder{
        private CardView cardView;
        private TextView txtMatriculaModelo, txtLicencia, txtDistancia;

        public TaxiViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            txtMatriculaModelo = view.findViewById(R.id.txtMatriculaModelo);
            txtLicencia = view.findViewById(R.id.txtLicencia);
            txtDistancia = view.findViewById(R.id.txtDistancia);
        }
    }

    @Override
    public TaxiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_taxi,parent,false);
        return new TaxiViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TaxiViewHolder holder, final int position) {
        VMTaxis item = mItems.get(position);

        /*MATRICULA/MODELO*/
        String textMatriculaModelo = item.matricula + " / " + item.marca;
        // Example: matricula "1234ABC" and marca "Seat" give "1234ABC / Seat"; a null field is
        // written as the text "null".
        holder.txtMatriculaModelo.setText(textMatriculaModelo);
        /*LICENCIA*/
        holder.txtLicencia.setText(item.licencia);
        /*DISTANCIA*/
        holder.txtDistancia.setText(item.distancia);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound until update supplies a list.
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * Same bounds rule as List.get: a position outside 0..size-1 throws.
     */
    public VMTaxis getItem(int position) {
        return mItems.get(position);
    }

    public void update(List<VMTaxis> items)
    {
        mItems = items;
        notifyDataSetChanged();
    }
}
