/*
 * Shows payment records as list rows using a view holder cached in each row's tag. Each bind
 * formats the date through DateTimeUtil, picks a display name, and builds a price line from the
 * days, currency and price.
 */
package com.wireguard.mega.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wireguard.android.R;
import com.wireguard.mega.model.ModelPayment;
import com.wireguard.mega.util.DateTimeUtil;

import java.util.List;

public class AdapterPayment extends BaseAdapter {

    private Context context;
    private List<ModelPayment> list;

    public AdapterPayment(Context context, List<ModelPayment> list) {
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
        // The row id is the payment's own id, not its position.
        return list.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHold viewHold;
        // Inflation and view lookups happen only for a new row; recycled rows reuse the holder
        // from their tag.
        if (null == convertView) {
            viewHold = new ViewHold();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_payment, null);
            viewHold.tv_pay_name = convertView.findViewById(R.id.tv_pay_name);
            viewHold.tv_pay_date = convertView.findViewById(R.id.tv_pay_date);
            viewHold.tv_pay_price = convertView.findViewById(R.id.tv_pay_price);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        ModelPayment payment = list.get(i);
        viewHold.tv_pay_date.setText(DateTimeUtil.formatMillis(payment.getDate()));
        // The payment method is shown when present; when it is null, the payment's name is used
        // instead.
        viewHold.tv_pay_name.setText(payment.getMethod() == null ? payment.getName() : payment.getMethod());
        // An empty currency is shown as "€". For example, 30 days, currency "" and price 4.5 give
        // "30days / € 4.50". %.2f uses the default locale, so the decimal separator can vary.
        viewHold.tv_pay_price.setText(String.format("%sdays / %s %.2f", payment.getDays(), "".equals(payment.getCurrency()) ? "€" : payment.getCurrency(), payment.getPrice()));

        return convertView;
    }

    class ViewHold {
        public TextView tv_pay_date;
        public TextView tv_pay_name;
        public TextView tv_pay_price;
    }
}
