package kr.co.teldero.kpopidol.BLACKPINK;

import android.support.v4.app.Fragment;

/**
 * Pairs a fragment with its display title. Both are fixed at construction, and neither is checked
 * for null.
 */
public class TitledFragment {
    private Fragment fragment;
    private String title;

    /**
     * Constructs a new entry.
     *
     * @param title    The title of the entry.
     * @param fragment The fragment of the entry.
     */
    public TitledFragment(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    /**
     * Gets the fragment.
     *
     * @return the fragment.
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Gets the title.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }
}
