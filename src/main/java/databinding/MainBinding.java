/*
 * Inflates main.xml, whose root is a DrawerLayout, and binds the toolbar, content frame, progress
 * bar, drawer list and bottom navigation; the root doubles as the drawerLayout field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import net.syronix.economiccalendar.R;

/**
 * View binding of layout main.xml, in the shape of a generated binding.
 */
public final class MainBinding {
    private final DrawerLayout rootView;

    public final BottomNavigationView bottomNav;

    public final FrameLayout contentFrame;

    /**
     * Same object as the root: bind passes the cast root for both, so it is never looked up by id
     * and never null-checked.
     */
    public final DrawerLayout drawerLayout;

    public final ListView drawerList;

    public final ProgressBar progressBar;

    public final Toolbar toolbar;

    /**
     * Takes rootView and drawerLayout separately even though bind gives the same view for both.
     */
    private MainBinding(DrawerLayout rootView, BottomNavigationView bottomNav, FrameLayout contentFrame, DrawerLayout drawerLayout, ListView drawerList, ProgressBar progressBar, Toolbar toolbar) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.contentFrame = contentFrame;
        this.drawerLayout = drawerLayout;
        this.drawerList = drawerList;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent; inflation itself never attaches, so the
     * DrawerLayout root is what bind receives.
     */
    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MainBinding bind(View rootView) {
        BottomNavigationView bottomNav = rootView.findViewById(R.id.bottom_nav);
        FrameLayout contentFrame = rootView.findViewById(R.id.content_frame);
        ListView drawerList = rootView.findViewById(R.id.drawer_list);
        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // drawerLayout is left out of this check because it is the root that was passed in, not a
        // search result.
        for (Object view : new Object[]{bottomNav, contentFrame, drawerList, progressBar, toolbar}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in main.xml");
            }
        }
        // The root is cast twice, once per field; a root that is not a DrawerLayout throws
        // ClassCastException before anything is built.
        return new MainBinding((DrawerLayout) rootView, bottomNav, contentFrame, (DrawerLayout) rootView, drawerList, progressBar, toolbar);
    }
}
