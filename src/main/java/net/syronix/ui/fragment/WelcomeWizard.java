/*
 * Runs a paged welcome screen made of a pager, a page indicator, a next arrow and a done button.
 * Both buttons share one click handler that advances the pager, and when no further page remains
 * the host activity, if it implements WizardListener, is told the wizard is finished. Each page
 * change updates the indicator and, on the last page, swaps the arrow for the done button and
 * hides the indicator. Views are found through a lazily filled id cache that is cleared when the
 * view is destroyed.
 */
package net.syronix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.HashMap;

import net.syronix.resources.ViewIds;
import net.syronix.economiccalendar.R;
import net.syronix.ui.controls.PageIndicator;
import net.syronix.ui.controls.ViewPager;

public final class WelcomeWizard extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Set only when the host activity implements WizardListener, and null after detach.
     */
    private WizardListener listener;

    public interface WizardListener {
        void onWizardFinished();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof WizardListener) {
            listener = (WizardListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("Welcome");
        setHomeEnabled(true);
        setNavigationVisible(false);

        View v = inflater.inflate(R.layout.fragment_welcome_wizard, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The indicator's page count is the pager's child count, so each child view of the pager
        // is one page.
        super.onViewCreated(view, savedInstanceState);
        ((Button) getCachedView(ViewIds.done)).setOnClickListener(this);
        ((ImageView) getCachedView(ViewIds.next)).setOnClickListener(this);
        ((PageIndicator) getCachedView(ViewIds.page_indicator)).setPageCount(
            ((ViewPager) getCachedView(ViewIds.page_control)).getChildCount());
        ((ViewPager) getCachedView(ViewIds.page_control)).setOnPageChangeListener(this);
    }

    // Advances to the next page; finishes the wizard once there is none left.
    @Override
    public void onClick(View v) {
        if (v == null) return;
        // A false result from showNextPage ends the wizard; the done button and the next arrow
        // both land here.
        if (!((ViewPager) getCachedView(ViewIds.page_control)).showNextPage()) {
            if (listener != null)
                listener.onWizardFinished();
        }
    }

    @Override
    public void onPageSelected(ViewPager pager, int position) {
        ((PageIndicator) getCachedView(ViewIds.page_indicator)).setActivePage(position);
        // Positions count from 0, so with 3 pages position 2 is the last and shows the done
        // button.
        if (position + 1 == ((ViewPager) getCachedView(ViewIds.page_control)).getChildCount()) {
            ((Button) getCachedView(ViewIds.done)).setVisibility(View.VISIBLE);
            ((ImageView) getCachedView(ViewIds.next)).setVisibility(View.INVISIBLE);
            ((PageIndicator) getCachedView(ViewIds.page_indicator)).setVisibility(View.GONE);
        } else {
            ((Button) getCachedView(ViewIds.done)).setVisibility(View.GONE);
            ((ImageView) getCachedView(ViewIds.next)).setVisibility(View.VISIBLE);
            ((PageIndicator) getCachedView(ViewIds.page_indicator)).setVisibility(View.VISIBLE);
        }
    }



    private HashMap viewCache9;

    /**
     * Returns null while no view exists; a null findViewById result is stored but looked up again
     * next time.
     */
    public View getCachedView(int viewId) {
        View v;
        if (viewCache9 == null) viewCache9 = new HashMap();
        if ((v = (View) viewCache9.get(viewId)) == null) {
            v = getView();
            if (v == null) return null;
            v = v.findViewById(viewId);
            viewCache9.put(viewId, v);
        }
        return v;
    }

    @Override
    public void clearViewCache() {
        if (viewCache9 != null) viewCache9.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing keeps a recreated view from being served views from the destroyed hierarchy.
        clearViewCache();
    }

}
