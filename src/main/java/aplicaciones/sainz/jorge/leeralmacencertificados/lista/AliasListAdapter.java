/*
 * Shows a list of Alias objects, one row per alias, and keeps a separate set of selected row
 * positions that tints those rows. Items are added, removed and cleared on the same list given to
 * the constructor, each change followed by a redraw, while the selection-changing methods alter
 * only the position set and also redraw.
 */
package aplicaciones.sainz.jorge.leeralmacencertificados.lista;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import aplicaciones.sainz.jorge.leeralmacencertificados.R;
import aplicaciones.sainz.jorge.leeralmacencertificados.datos.Alias;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

/**
 * Clase para cargar los datos que se muestran en la lista de alias del almacén
 */public class AliasListAdapter extends ArrayAdapter<Alias> {
  SherlockFragmentActivity context;
  List<Alias> alias;

  /**
   * Keyed by row position; only selected positions are stored, so its size is the number of
   * selected rows.
   */
  private SparseBooleanArray mSelectedItemsIds;

  public AliasListAdapter(SherlockFragmentActivity context, int resourceId, List<Alias> alias) {
    super(context, resourceId, alias);
    mSelectedItemsIds = new SparseBooleanArray();
    this.context = context;
    this.alias = alias;
  }

  private class ViewHolder {
    TextView lblAlias;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    ViewHolder holder = null;

    // With no recycled row, inflate a new one and cache its label in a ViewHolder tag so later
    // reuse skips the lookup.
    if (convertView == null) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = mInflater.inflate(R.layout.lista_alias, null);
        holder = new ViewHolder();

        holder.lblAlias = v.findViewById(R.id.lblAlias);

        v.setTag(holder);
    } else {
        holder = (ViewHolder) v.getTag();
    }

    holder.lblAlias.setText(Html.fromHtml("<i><b>" + alias.get(position).getAlia() + "</i></b>"),
            TextView.BufferType.SPANNABLE);
    // Set every time because a recycled row keeps the previous row's background.
    v.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);

    return v;
  }

  @Override
  public void add(Alias object) {
    try {
      alias.add(object);
      notifyDataSetChanged();
    } catch (Exception e) {
    }
  }

  @Override
  public void remove(Alias object) {
    alias.remove(object);
    notifyDataSetChanged();
  }

  @Override
  public void clear() {
    try {
      alias.clear();
      notifyDataSetChanged();
    } catch (Exception e) {
    }
  }

  public void toggleSelection(int position) {
    // An absent position reads as false, so the first toggle selects it.
    selectView(position, !mSelectedItemsIds.get(position));
  }

  public void removeSelection() {
    mSelectedItemsIds = new SparseBooleanArray();
    notifyDataSetChanged();
  }

  public void selectView(int position, boolean value) {
    if (value) {
      mSelectedItemsIds.put(position, value);
    } else {
      // Deleting rather than storing false keeps getSelectedCount equal to the selected rows.
      mSelectedItemsIds.delete(position);
    }
    notifyDataSetChanged();
  }

  public int getSelectedCount() {
    return mSelectedItemsIds.size();
  }

  public SparseBooleanArray getSelectedIds() {
    return mSelectedItemsIds;
  }
}
