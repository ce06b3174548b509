/*
 * Inflates web_style.xml, whose FrameLayout root holds a placeholder text and a TradeBannerView
 * bound under the name webView; bind requires both.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import net.syronix.economiccalendar.R;
import net.syronix.ui.TradeBannerView;

/**
 * View binding of layout web_style.xml, in the shape of a generated binding.
 */
public final class WebStyleBinding {
    private final FrameLayout rootView;

    public final TextView placeholder;

    /**
     * Looked up by id web_view and assigned as TradeBannerView, so a view of another class under
     * that id throws ClassCastException inside bind.
     */
    public final TradeBannerView webView;

    private WebStyleBinding(FrameLayout rootView, TextView placeholder, TradeBannerView webView) {
        this.rootView = rootView;
        this.placeholder = placeholder;
        this.webView = webView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static WebStyleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true with a null parent fails at addView; the layout root is returned either
     * way.
     */
    public static WebStyleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.web_style, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WebStyleBinding bind(View rootView) {
        TextView placeholder = rootView.findViewById(R.id.placeholder);
        TradeBannerView webView = rootView.findViewById(R.id.web_view);
        for (Object view : new Object[]{placeholder, webView}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in web_style.xml");
            }
        }
        // The root must be a FrameLayout or this cast throws.
        return new WebStyleBinding((FrameLayout) rootView, placeholder, webView);
    }
}
