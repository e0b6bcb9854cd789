/*
 * Binds a list of exchange rates to rows that show an icon, a name, and grouped buy and sell
 * amounts. setData swaps in a new list and redraws every row. onCreateViewHolder inflates one row
 * layout, and onBindViewHolder fills it for a position, filling in a default name and icon when
 * the rate has none.
 */
package com.io.iousd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.model.ExchangeRate;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

public class ExchangeRateAdapter extends RecyclerView.Adapter<ExchangeRateAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before the first setData call.
     */
    private List<ExchangeRate> rateList = new ArrayList<>();

    public void setData(List<ExchangeRate> data) {
        // Keeps the given list as it is, without copying it; it must not be null, because
        // getItemCount calls size on it.
        this.rateList = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_exchange_rate, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ExchangeRate rate = rateList.get(position);
        String rawName = rate.getLName();
        // A null or empty name falls back to the localized USD/LBP label.
        String name = (rawName == null || rawName.isEmpty())
                ? AppLanguage.str(R.string.usd_lbp) : rawName;
        String icon = rate.getLIcon();
        // Every row gets icon text, so a recycled row never keeps the previous row's icon.
        String iconText = (icon == null || icon.isEmpty()) ? "$" : icon;
        holder.tvIcon.setText(iconText);
        holder.tvName.setText(name);
        // The raw amount is grouped by MoneyFormat and then placed into the localized buy
        // template.
        holder.tvBuy.setText(AppLanguage.str(R.string.rate_buy, MoneyFormat.group(rate.getRBuy())));
        holder.tvSell.setText(AppLanguage.str(R.string.rate_sell, MoneyFormat.group(rate.getRSell())));
    }

    @Override
    public int getItemCount() {
        return rateList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIcon, tvName, tvBuy, tvSell;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIcon = itemView.findViewById(R.id.tvRateIcon);
            tvName = itemView.findViewById(R.id.tvRateName);
            tvBuy = itemView.findViewById(R.id.tvRateBuy);
            tvSell = itemView.findViewById(R.id.tvRateSell);
        }
    }
}
