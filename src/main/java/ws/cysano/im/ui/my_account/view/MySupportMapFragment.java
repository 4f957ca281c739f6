/*
 * Hosts a Google map inside a TouchableWrapper: onCreateView wraps the map's own view and returns
 * the wrapper, while getView returns the inner map view saved here, which is null until
 * onCreateView has run.
 */
package ws.cysano.im.ui.my_account.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {
    public View mapView;

    public TouchableWrapper touchWrapper;

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);

        touchWrapper = new TouchableWrapper(getActivity());
        touchWrapper.addView(mapView);

        return touchWrapper;
    }

}
