/*
 * Offers rate and dismiss buttons, records the choice in the app preferences and then hides
 * itself. Rate opens the store page and sets rating_client; dismiss sets cancel_rate_card. The
 * fragment is hidden rather than removed, so the host can show it again.
 */
package free.vpn.unblock.proxy.turbovpn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.vpn.unblock.proxy.turbovpn.R;
import free.vpn.unblock.proxy.turbovpn.application.AppContext;
import free.vpn.unblock.proxy.turbovpn.util.VpnUtils;

/**
 * The rate card: "rate" opens the store page, "dismiss" hides the card until the connect count
 * restarts.
 */
public class RateFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);
        view.findViewById(R.id.rateButton).setOnClickListener(this);
        view.findViewById(R.id.dismissButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other view counts as dismiss; only the rate and dismiss buttons have this listener.
        if (v.getId() == R.id.rateButton) {
            VpnUtils.openRatingPage(getActivity(), getActivity().getPackageName());
            AppContext.getPreferences().edit().putBoolean("rating_client", true).apply();
        } else {
            AppContext.getPreferences().edit().putBoolean("cancel_rate_card", true).apply();
        }
        // commitAllowingStateLoss avoids the exception a plain commit throws once the activity's
        // state has been saved.
        getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
    }
}
