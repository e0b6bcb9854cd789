package com.io.iousd.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

public class FuelAdapter extends RecyclerView.Adapter<FuelAdapter.ViewHolder> {

    private List<FuelPrice> fuelList = new ArrayList<>();

    public void setData(List<FuelPrice> data) {
        // Stores the caller's list without copying it; it must not be null, because getItemCount
        // and onBindViewHolder read it directly.
        this.fuelList = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_fuel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FuelPrice fuel = fuelList.get(position);
        // The next item is the reference for the change indicator.
        // Null for the last item.
        FuelPrice previous = (position + 1) < fuelList.size()
                ? fuelList.get(position + 1) : null;

        // The currency suffix is built once per bind and appended to all four prices.
        String cur = " " + AppLanguage.str(R.string.currency_lbp);
        holder.tv95Price.setText(MoneyFormat.group(fuel.getPrice95()) + cur);
        // The previous price is null only for the last row, so that row's indicators are blank.
        bindDelta(holder.tv95Indicator, fuel.getPrice95(),
                previous != null ? previous.getPrice95() : null);
        holder.tv98Price.setText(MoneyFormat.group(fuel.getPrice98()) + cur);
        bindDelta(holder.tv98Indicator, fuel.getPrice98(),
                previous != null ? previous.getPrice98() : null);
        holder.tvDieselPrice.setText(MoneyFormat.group(fuel.getMazot()) + cur);
        bindDelta(holder.tvDieselIndicator, fuel.getMazot(),
                previous != null ? previous.getMazot() : null);
        holder.tvGasPrice.setText(MoneyFormat.group(fuel.getGaz()) + cur);
        bindDelta(holder.tvGasIndicator, fuel.getGaz(),
                previous != null ? previous.getGaz() : null);
        // The date string goes into the localized last-updated template as it is.
        holder.tvDate.setText(AppLanguage.str(R.string.last_updated, fuel.getFuelDate()));
    }

    @Override
    public int getItemCount() {
        return fuelList.size();
    }

    /**
     * Shows the change of one fuel price against the previous report, or
     * nothing at all when there is no previous report. The values are parsed
     * back to numbers before subtracting.
     */
    private void bindDelta(TextView target, String current, String previous) {
        if (previous == null) {
            // Nothing to compare against, so show no indicator.
            target.setText("");
            return;
        }
        // Math.round turns the double difference into a long. For example, parsed values 1500000.4
        // and 1450000.0 give 50000.4, which rounds to 50000 and shows as a rise.
        long delta = Math.round(MoneyFormat.parseAmount(current)
                - MoneyFormat.parseAmount(previous));
        // formatDelta decides how the sign and grouping of the rounded delta appear.
        target.setText(MoneyFormat.formatDelta(delta));
        target.setTextColor(deltaColor(delta));
    }

    /** Rose = green, fell = red, flat = grey. */
    private int deltaColor(long delta) {
        // A difference smaller than 0.5 in either direction rounds to 0 and falls through to grey.
        if (delta > 0) return Color.parseColor("#2E9E63");
        if (delta < 0) return Color.parseColor("#D8483D");
        return Color.parseColor("#9E9E9E");
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv95Price, tv95Indicator;
        TextView tv98Price, tv98Indicator;
        TextView tvDieselPrice, tvDieselIndicator;
        TextView tvGasPrice, tvGasIndicator;
        TextView tvDate;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv95Price        = itemView.findViewById(R.id.tv95Price);
            tv95Indicator    = itemView.findViewById(R.id.tv95Indicator);
            tv98Price        = itemView.findViewById(R.id.tv98Price);
            tv98Indicator    = itemView.findViewById(R.id.tv98Indicator);
            tvDieselPrice    = itemView.findViewById(R.id.tvDieselPrice);
            tvDieselIndicator = itemView.findViewById(R.id.tvDieselIndicator);
            tvGasPrice       = itemView.findViewById(R.id.tvGasPrice);
            tvGasIndicator   = itemView.findViewById(R.id.tvGasIndicator);
            tvDate           = itemView.findViewById(R.id.tvFuelDate);
        }
    }
}
