/*
 * Shows one highlighted Destacat passed in through the arguments as a slide page. If the item has
 * a URL, the page shows an arrow, and a tap sends a local broadcast with that URL; opening it is
 * left to whoever listens. The image is loaded over the network with Picasso when it matches
 * Patterns.WEB_URL, and otherwise resolved as a local drawable name through
 * PCTUtils.getDrawableResource. A gradient overlay is shown only when there is text to put over
 * the image.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.Destacat;
import es.lannerio.appvisadorcity.utils.PCTUtils;

/**
 * A slide page showing a highlighted item with its image and text
 */
public class ScreenSlidePageFragment extends Fragment {
    /**
     * Bundle key for the parcelled Destacat.
     */
    private static final String ARG_ITEM = "item";

    // Model parameters
    private Destacat item;

    public static ScreenSlidePageFragment newInstance(Destacat destacat) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, destacat);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // item stays null without arguments, and onCreateView dereferences it unconditionally,
            // so the page must be created through newInstance.
            item = getArguments().getParcelable(ARG_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);

        TextView highlightTextView = rootView.findViewById(R.id.txtText);
        ImageView arrowImageView = rootView.findViewById(R.id.imgArrow);
        ImageView imageView = rootView.findViewById(R.id.imgBackground);
        ImageView gradientImageView = rootView.findViewById(R.id.imgContrast);

        // An empty URL counts as none: the arrow is hidden and the page gets no click listener.
        boolean hasUrl = (item.getUrl() != null) && !TextUtils.isEmpty(item.getUrl());

        if (hasUrl) {
            arrowImageView.setVisibility(View.VISIBLE);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() != null) {
                        // The same constant serves as the broadcast action and as the extra key
                        // holding the URL.
                        Intent intent = new Intent(PCTUtils.BROADCAST_OPEN_URL);
                        intent.putExtra(PCTUtils.BROADCAST_OPEN_URL, item.getUrl());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }
            });
        } else {
            arrowImageView.setVisibility(View.GONE);
        }

        // Check if image is an URL
        if (Patterns.WEB_URL.matcher(item.getImage()).matches()) {
            // The header drawable shows as a placeholder until Picasso finishes loading.
            Picasso.get().load(item.getImage()).placeholder(R.drawable.header).into(imageView);
        } else {
            // Check if image is local
            if (getContext() != null) {
                // A non-URL image is taken as a drawable resource name; without a context, the
                // view keeps whatever the layout set.
                imageView.setImageResource(PCTUtils.getDrawableResource(getContext(), item.getImage()));
            }
        }

        highlightTextView.setText(item.getText());

        if ((item.getText() == null) || item.getText().isEmpty()) {
            // INVISIBLE keeps the overlay's space in the layout, so the page layout does not shift
            // between items with and without text.
            gradientImageView.setVisibility(View.INVISIBLE);
        } else {
            gradientImageView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
