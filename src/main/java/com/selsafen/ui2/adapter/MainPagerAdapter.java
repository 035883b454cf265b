/*
 * Feeds the main screen's pager a single Account page. AccountFragment builds its text each time
 * its view is created, so it shows the preferences as they are saved at that moment.
 */
package com.selsafen.ui2.adapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsafen.ui2.generic.AppConfig;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position is ignored because getCount is 1; FragmentPagerAdapter calls this only when it
        // has no fragment for the page yet.
        return new AccountFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Account";
    }

    /** The brand's header, the balance and the footer that provisioning saved. */
    public static class AccountFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            TextView text = new TextView(getActivity());
            text.setPadding(32, 32, 32, 32);
            // Missing keys read as empty strings, so before provisioning the text is an empty
            // line, then "Balance: ", then another empty line. After provisioning, MainTest
            // expects the saved header to start with the welcome line.
            text.setText(prefs.getString(AppConfig.headerKey, "") + "\nBalance: "
                    + prefs.getString(AppConfig.balanceKey, "") + "\n" + prefs.getString(AppConfig.footerKey, ""));
            return text;
        }
    }
}
