/*
 * Lists tunnel keys as rows with a flag image loaded from a URL, a country name, a time text, and
 * a selection mark. Tapping a row makes that key the only selected one in the shared list, then
 * redraws. The time text is hidden for keys whose working flag is set.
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
import com.wireguard.mega.model.KeyData;
import com.wireguard.mega.render.NetworkImageView;

import java.util.List;

public class AdapterTunnel extends BaseAdapter {

    private Context context;
    private List<KeyData> list;

    public AdapterTunnel(Context context, List<KeyData> list) {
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
        // Uses getIdd as the row id, so the id belongs to the key rather than its position.
        return list.get(i).getIdd();
    }

    @Override
    public View getView(final int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHold viewHold;
        // New rows are inflated with their views cached in the holder. Recycled rows take the
        // holder back from the tag.
        if (null == convertView) {
            viewHold = new ViewHold();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tunnel, null);
            viewHold.llRow = convertView.findViewById(R.id.llRow);
            viewHold.ivFlag = convertView.findViewById(R.id.ivFlag);
            viewHold.tvRouter = convertView.findViewById(R.id.tvRouter);
            viewHold.tvTime = convertView.findViewById(R.id.tvTime);
            viewHold.ivSelect = convertView.findViewById(R.id.ivSelect);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        // The listener is set again on each bind so a recycled row reports its current position.
        viewHold.llRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClick(currentPosition);
            }
        });

        KeyData model = list.get(currentPosition);
        // The flag image is fetched from the key's flag URL by NetworkImageView.
        viewHold.ivFlag.setImageUrl(model.getFlag());
        viewHold.tvRouter.setText(model.getCountry());
        viewHold.tvTime.setText(model.getTime());
        // INVISIBLE hides the time text but keeps its space, so the row layout does not shift
        // between working and idle keys.
        if (model.working) {
            viewHold.tvTime.setVisibility(View.INVISIBLE);
        } else {
            viewHold.tvTime.setVisibility(View.VISIBLE);
        }
        if (model.isSelected()) {
            viewHold.ivSelect.setImageDrawable(context.getDrawable(R.drawable.rectangle_check_press));
        } else {
            viewHold.ivSelect.setImageDrawable(context.getDrawable(R.drawable.rectangle_check));
        }

        return convertView;
    }

    /**
     * Tapping a key that is already selected returns at once, so no flags change and nothing is
     * redrawn.
     */
    private void doClick(int position) {
        KeyData data = list.get(position);
        if (data.isSelected()) {
            return;
        }

        // Every other key is cleared and the tapped one set, leaving a single selection. For
        // example, tapping row 1 while row 0 is selected leaves only row 1 true.
        for (int i = 0; i < list.size(); i++) {
            if (i != position) {
                list.get(i).setSelected(false);
            } else {
                data.setSelected(true);
            }
        }

        notifyDataSetChanged();
    }

    class ViewHold {
        public LinearLayout llRow;
        public NetworkImageView ivFlag;
        public TextView tvRouter;
        public TextView tvTime;
        public ImageView ivSelect;
    }

}
