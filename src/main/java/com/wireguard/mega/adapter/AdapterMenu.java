/*
 * Binds a list of menu models to list rows, inflating item_menu only when no recycled row is
 * passed in and caching its icon and text views in a holder stored as the row's tag. The icon is
 * chosen by row position, not by model data. The text comes from the model's value.
 */
package com.wireguard.mega.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wireguard.android.R;
import com.wireguard.mega.model.ModelMenu;

import java.util.List;

public class AdapterMenu extends BaseAdapter {

    private Context context;
    private List<ModelMenu> list;

    public AdapterMenu(Context context, List<ModelMenu> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty menu rather than failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list != null ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Uses the model's own id, so the id follows the entry rather than its position.
        return list.get(i).getId();
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHold viewHold;
        // A recycled row already carries its holder in the tag, so the lookups and inflation run
        // once per row view, not once per bind.
        if (null == convertView) {
            viewHold = new ViewHold();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, null);
            viewHold.tvSymbal = convertView.findViewById(R.id.tvSymbal);
            viewHold.tvValue = convertView.findViewById(R.id.tvValue);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        ModelMenu model = list.get(i);
        // Only positions 0 to 3 get an icon, so the order of the list decides which icon each
        // entry shows.
        if (i == 0) {
            viewHold.tvSymbal.setImageDrawable(context.getDrawable(R.drawable.buy_symbol));
        } else if (i == 1) {
            viewHold.tvSymbal.setImageDrawable(context.getDrawable(R.drawable.coupon_symbol));
        } else if (i == 2) {
            viewHold.tvSymbal.setImageDrawable(context.getDrawable(R.drawable.profile_symbol));
        } else if (i == 3) {
            viewHold.tvSymbal.setImageDrawable(context.getDrawable(R.drawable.version_symbol));
        }

        viewHold.tvValue.setText(model.getValue());

        return convertView;
    }

    class ViewHold {
        public ImageView tvSymbal;
        public TextView tvValue;
    }

}
