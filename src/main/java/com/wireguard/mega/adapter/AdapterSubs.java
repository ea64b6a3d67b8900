/*
 * Lists subscription options with a single checkbox-style selection. Each row shows the option's
 * base price and id with fixed caption strings, and a checked or unchecked drawable taken from the
 * model's selected flag. Tapping the text area or the check image goes through doClick, which
 * changes the selected flags in the shared list and redraws. The list passed in is modified in
 * place, so its owner sees the chosen option.
 */
package com.wireguard.mega.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wireguard.android.R;
import com.wireguard.mega.model.ModelSubs;

import java.util.List;

public class AdapterSubs extends BaseAdapter {

    private Context context;
    private List<ModelSubs> list;

    public AdapterSubs(Context context, List<ModelSubs> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list != null ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row id comes from the model's getId, not from the position.
        return list.get(i).getId();
    }

    @Override
    public View getView(final int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHold viewHold;
        // A new row is inflated and its views cached in a holder on the tag. A recycled row reuses
        // that holder.
        if (null == convertView) {
            viewHold = new ViewHold();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_subs, null);
            viewHold.ll_Text = convertView.findViewById(R.id.ll_Text);
            viewHold.tvPrice = convertView.findViewById(R.id.tvPrice);
            viewHold.tvAuto = convertView.findViewById(R.id.tvAuto);
            viewHold.tv_Desc = convertView.findViewById(R.id.tv_Desc);
            viewHold.iv_Select = convertView.findViewById(R.id.iv_Select);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        // Listeners are set again on every bind, so a recycled row always reports its current
        // position rather than the one it was first built for.
        viewHold.ll_Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClick(currentPosition);
            }
        });
        viewHold.iv_Select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClick(currentPosition);
            }
        });

        ModelSubs model = list.get(currentPosition);
        // Shows the base price, then the base id, joined by " / ".
        viewHold.tvPrice.setText(String.format("%s / %s", model.getBasepPrice(), model.getBasepId()));
        viewHold.tvAuto.setText(context.getText(R.string.cap_auto));
        viewHold.tv_Desc.setText(context.getText(R.string.cap_desc));
        // The drawable always follows the model flag, so redrawing after doClick is enough to move
        // the check mark.
        if (model.isSelected()) {
            viewHold.iv_Select.setImageDrawable(context.getDrawable(R.drawable.rectangle_check_press));
        } else {
            viewHold.iv_Select.setImageDrawable(context.getDrawable(R.drawable.rectangle_check));
        }

        return convertView;
    }

    /**
     * Clears every flag, then sets the tapped one, leaving exactly one option selected. For
     * example, with three options and the second selected, tapping the third leaves only index 2
     * true. Tapping the already selected option still rebuilds the flags and redraws.
     */
    private void doClick(int position) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(false);
        }

        list.get(position).setSelected(true);
        // Redraws all rows so each check drawable matches the new flags.
        notifyDataSetChanged();
    }

    class ViewHold {
        public LinearLayout ll_Text;
        public TextView tvPrice;
        public TextView tvAuto;
        public TextView tv_Desc;
        public ImageView iv_Select;
    }
}
