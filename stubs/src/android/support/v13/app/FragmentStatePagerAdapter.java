/*
 * Stand-in for the support-v13 library's FragmentStatePagerAdapter, which no registry serves.
 * Written from its callers in this app: a PagerAdapter whose pages are android.app.Fragments.
 * It creates each page with getItem, adds it to the pager, hands back the same live fragment
 * when asked again for that page (or the one the FragmentManager restored after a recreate),
 * and removes the pages the pager drops.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private FragmentTransaction transaction;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = pages.get(position);
        if (fragment == null) {
            fragment = fragmentManager.findFragmentByTag("page" + position);
        }
        if (fragment == null) {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, "page" + position);
        }
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        transaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
