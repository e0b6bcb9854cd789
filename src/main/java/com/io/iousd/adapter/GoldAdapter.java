package com.io.iousd.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoldAdapter extends RecyclerView.Adapter<GoldAdapter.ViewHolder> {

    private List<GoldPrice> goldList = new ArrayList<>();

    public void setData(List<GoldPrice> data) {
        // The list is stored without copying and must not be null.
        this.goldList = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_gold, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GoldPrice gold = goldList.get(position);

        String name = gold.getName();
        if (name == null || name.isEmpty()) {
            // Any symbol other than "XAU", including null, gets the silver label.
            name = "XAU".equals(gold.getSymbol())
                    ? AppLanguage.str(R.string.gold) : AppLanguage.str(R.string.silver);
        }

        holder.tvName.setText(name);
        holder.tvSymbol.setText(gold.getSymbol());
        // "$" followed by the price with two decimals, grouped like the other
        // amounts the app shows (see MoneyFormat).
        holder.tvPrice.setText("$" + MoneyFormat.group(
                String.format(Locale.US, "%.2f", gold.getPrice())));

        if (gold.getUpdatedAtReadable() != null && !gold.getUpdatedAtReadable().isEmpty()) {
            holder.tvUpdated.setText(gold.getUpdatedAtReadable());
        } else {
            // The text is cleared explicitly because rows are recycled; otherwise a row without
            // update text would show the previous row's value.
            holder.tvUpdated.setText("");
        }

        // Two-tone tint keyed by symbol so gold/silver feel related
        // without needing different item layouts.
        int tintStart = "XAU".equals(gold.getSymbol()) ? 0xFFB8860B : 0xFF78909C;
        // The same symbol test as the fallback name, so a row labelled silver also gets the silver
        // tones.
        int tintEnd = "XAU".equals(gold.getSymbol()) ? 0xFFFFD700 : 0xFFB0BEC5;
        // A new gradient is built on every bind and replaces the row background, so a recycled row
        // always takes the colours of its current symbol.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{tintStart, tintEnd}
        );
        bg.setCornerRadius(48f);
        holder.itemView.setBackground(bg);
    }

    @Override
    public int getItemCount() {
        return goldList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvSymbol, tvPrice, tvUpdated;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvGoldName);
            tvSymbol = itemView.findViewById(R.id.tvGoldSymbol);
            tvPrice = itemView.findViewById(R.id.tvGoldPrice);
            tvUpdated = itemView.findViewById(R.id.tvGoldUpdated);
        }
    }
}
