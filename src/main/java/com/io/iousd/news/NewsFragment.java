package com.io.iousd.news;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;

/**
 * The News screen (full screen above the tabs): a header with the way into the Pito news-text
 * editor, and the weather with the official bulletin below it.
 */
public class NewsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Opaque and clickable so the tabs underneath neither show nor take touches.
        root.setBackgroundColor(MaterialColors.getColor(ctx, android.R.attr.colorBackground, Color.WHITE));
        root.setClickable(true);

        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DialogStyler.dp(ctx, 16);
        header.setPadding(pad, DialogStyler.dp(ctx, 12), pad, DialogStyler.dp(ctx, 4));
        TextView title = new TextView(ctx);
        title.setText(AppLanguage.str(R.string.news_screen_title));
        title.setTextSize(20f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        MaterialButton editor = new MaterialButton(ctx);
        editor.setText(AppLanguage.str(R.string.news_screen_editor));
        editor.setOnClickListener(v -> ((MainActivity) requireActivity()).openNewsEditor());
        header.addView(editor);
        root.addView(header);

        FrameLayout weather = new FrameLayout(ctx);
        weather.setId(R.id.news_weather_container);
        root.addView(weather, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // After a recreation the child fragment manager restores the weather itself.
        if (savedInstanceState == null) showWeather();
        return root;
    }

    private void showWeather() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.news_weather_container, new WeatherFragment())
                .commit();
    }

    /** Reloads the weather: a fresh WeatherFragment shows the cached forecast and fetches anew. */
    public void refreshNews() {
        if (isAdded() && !isStateSaved()) showWeather();
    }

    /** Folds an expanded weather bulletin; true when there was one to fold. */
    public boolean collapseTransientUiState() {
        Fragment weather = getChildFragmentManager().findFragmentById(R.id.news_weather_container);
        View view = weather != null ? weather.getView() : null;
        ViewGroup holder = view != null ? view.findViewById(R.id.containerWeatherBulletin) : null;
        if (holder == null || holder.getChildCount() == 0) return false;
        // WeatherFragment draws the bulletin as one card that ends in its more/less toggle and
        // folds or unfolds on a tap; "less" is shown only while it is unfolded.
        ViewGroup card = (ViewGroup) holder.getChildAt(0);
        View toggle = card.getChildAt(card.getChildCount() - 1);
        if (!(toggle instanceof TextView) || !AppLanguage.str(R.string.weather_bulletin_less)
                .contentEquals(((TextView) toggle).getText())) return false;
        card.performClick();
        return true;
    }
}
