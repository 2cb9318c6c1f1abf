/*
 * Inflates fragment_vip without attaching it to the container and returns it as the view; the
 * fragment keeps no state and loads no data.
 */
package com.peldano.yuebo.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldano.yuebo.R;

public class VipFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip ,
                container , false) ;
        return view ;
    }
}
