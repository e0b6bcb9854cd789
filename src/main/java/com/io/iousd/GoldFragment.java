/*
 * Shows gold and silver prices in one list, fetching them one after the other through
 * DataRepository. The silver request starts only after the gold request ends, either way, and both
 * callbacks add into the same list. The adapter gets that list once, after the silver callback, so
 * gold comes first when both requests succeed. A failed request or a null result just leaves that
 * metal out.
 */
package com.io.iousd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.adapter.GoldAdapter;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.data.repository.DataRepository;

import java.util.ArrayList;
import java.util.List;

public class GoldFragment extends Fragment {

    private DataRepository repository;
    private GoldAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gold, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repository = new DataRepository();
        adapter = new GoldAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.rvGold);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Fetch gold first, then silver, then show
        List<GoldPrice> combined = new ArrayList<>();
        repository.getGoldPrice("XAU", new DataRepository.DataCallback<GoldPrice>() {
            @Override
            public void onSuccess(GoldPrice data) {
                if (data != null) combined.add(data);
                loadSilver(combined);
            }

            @Override
            public void onFailure(String error) {
                // A failed gold request still goes on to silver, so the list can end up holding
                // silver only.
                loadSilver(combined);
            }
        });
    }

    private void loadSilver(List<GoldPrice> combined) {
        repository.getGoldPrice("XAG", new DataRepository.DataCallback<GoldPrice>() {
            @Override
            public void onSuccess(GoldPrice data) {
                if (data != null) combined.add(data);
                // The isAdded check is made only here, when the adapter is updated; the adapter is
                // skipped if the fragment has been detached by the time silver returns.
                if (isAdded()) adapter.setData(combined);
            }

            @Override
            public void onFailure(String error) {
                if (isAdded()) adapter.setData(combined);
            }
        });
    }
}
